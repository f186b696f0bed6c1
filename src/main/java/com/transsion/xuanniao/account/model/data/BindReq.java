/*
 * Holds a phone and a verification code; both are set through setters and have no getters.
 */
package com.transsion.xuanniao.account.model.data;

public class BindReq {
    private String phone;
    private String verificationCode;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }
}
