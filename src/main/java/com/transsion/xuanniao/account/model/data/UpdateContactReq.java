/*
 * A contact update request with id, user name, phone and email strings.
 */
package com.transsion.xuanniao.account.model.data;

public class UpdateContactReq {
    public String id;
    public String userName;
    public String phone;
    public String email;
}
