/*
 * A response that carries a single content string.
 */
package com.transsion.xuanniao.account.model.data;

public class PolicyRes {
    public String content;
}
