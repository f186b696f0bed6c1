/*
 * A sign-in request holding a client id, an int extraInfo, a phone, an email and a verification
 * code; it is filled only through setters, since no getters are declared.
 */
package com.transsion.xuanniao.account.model.data;

public class LoginByCodeReq {
    private String clientId;
    /**
     * Stays 0 unless setExtraInfo is called.
     */
    private int extraInfo;
    private String phone;
    private String email;
    private String verificationCode;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setExtraInfo(int extraInfo) {
        this.extraInfo = extraInfo;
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
}
