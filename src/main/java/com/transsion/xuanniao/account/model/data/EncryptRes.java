/*
 * A data type that declares no fields or methods of its own.
 */
package com.transsion.xuanniao.account.model.data;

public class EncryptRes {
}
