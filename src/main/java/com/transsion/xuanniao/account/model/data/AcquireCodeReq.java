/*
 * Request body for a verification code: the scene, the client, the captcha answer and ticket, plus
 * a phone and an email. Its fields are filled only through setters, and nothing in this class
 * reads them back.
 */
package com.transsion.xuanniao.account.model.data;

public class AcquireCodeReq {
    private String sceneCode;
    private String clientId;
    private String captchaCode;
    private String captchaTicket;
    private String phone;
    private String email;

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCaptchaCode(String captchaCode) {
        this.captchaCode = captchaCode;
    }

    public void setCaptchaTicket(String captchaTicket) {
        this.captchaTicket = captchaTicket;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
