/*
 * Pairs an int option type with a name string.
 */
package com.transsion.xuanniao.account.model.data;

public class OptionItem {
    public int optionType;
    public String optionName;
}
