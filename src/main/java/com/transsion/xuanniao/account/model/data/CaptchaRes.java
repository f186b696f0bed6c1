package com.transsion.xuanniao.account.model.data;

public class CaptchaRes {
    private String captchaTicket;
    private String captchaCode;
    private String captchaBase64;

    public String getCaptchaTicket() {
        return captchaTicket;
    }

    /**
     * The answer, when the server solves the captcha itself; empty when the user must type it.
     */
    public String getCaptchaCode() {
        return captchaCode;
    }

    public String getCaptchaBase64() {
        return captchaBase64;
    }
}
