/*
 * Holds an emergency contact's name, phone and email.
 */
package com.transsion.xuanniao.account.model.data;

public class AddContactReq {
    public String userName;
    public String phone;
    public String email;
}
