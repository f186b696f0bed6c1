/*
 * Holds a user's profile fields and whether the account has a password set.
 */
package com.transsion.xuanniao.account.model.data;

public class AccountRes {
    public String xuanniaoId;
    public String username;
    public String nickname;
    public String avatarUrl;
    public String phone;
    public String email;
    public boolean existPassword;
}
