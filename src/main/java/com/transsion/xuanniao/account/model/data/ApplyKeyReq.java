/*
 * Holds a public key together with its key id and a device id.
 */
package com.transsion.xuanniao.account.model.data;

public class ApplyKeyReq {
    public String publicKey;
    public String keyId;
    public String deviceId;
}
