/*
 * A third-party sign-in request: clientId is public, while thirdType, extraInfo and thirdToken are
 * private and can only be set through their setters.
 */
package com.transsion.xuanniao.account.model.data;

public class LoginThirdReq {
    public String clientId;
    private int thirdType;
    private int extraInfo;
    private String thirdToken;

    public void setThirdType(int thirdType) {
        this.thirdType = thirdType;
    }

    public void setExtraInfo(int extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setThirdToken(String thirdToken) {
        this.thirdToken = thirdToken;
    }
}
