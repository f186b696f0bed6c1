/*
 * A data holder with one public boolean flag, isKeyUploaded, which starts false.
 */
package com.transsion.xuanniao.account.model.data;

public class Config {
    public boolean isKeyUploaded;
}
