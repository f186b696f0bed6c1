/*
 * A request of three public strings: deviceId, finger and palmAccountId.
 */
package com.transsion.xuanniao.account.model.data;

public class FingerReq {
    public String deviceId;
    public String finger;
    public String palmAccountId;
}
