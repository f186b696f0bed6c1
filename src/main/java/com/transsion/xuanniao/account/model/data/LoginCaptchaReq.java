/*
 * A sign-in request whose public fields hold a captcha code and ticket, contact details,
 * credentials, extraInfo and a client id.
 */
package com.transsion.xuanniao.account.model.data;

public class LoginCaptchaReq {
    public String captchaCode;
    public String captchaTicket;
    public int extraInfo;
    public String phone;
    public String email;
    public String username;
    public String password;
    public String clientId;
}
