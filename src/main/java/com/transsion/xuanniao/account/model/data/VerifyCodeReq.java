/*
 * A request to check a verification code, filled through six setters; verifyId is the only field
 * that can be read back, through getVerifyId.
 */
package com.transsion.xuanniao.account.model.data;

public class VerifyCodeReq {
    /**
     * ApiTest's verify helper sets only phone and code, so this field, clientId and verifyId stay
     * null in that request.
     */
    private String sceneCode;
    private String clientId;
    private String verifyId;
    private String phone;
    private String email;
    private String verificationCode;

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setVerifyId(String verifyId) {
        this.verifyId = verifyId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Returns null until setVerifyId has been called.
     */
    public String getVerifyId() {
        return verifyId;
    }
}
