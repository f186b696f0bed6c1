/*
 * A response holding a list of contacts, each with an id, user name, phone and email.
 */
package com.transsion.xuanniao.account.model.data;

import java.util.List;

public class EmergencyListRes {
    public List<Emergency> contacts;

    public static class Emergency {
        public String id;
        public String userName;
        public String phone;
        public String email;
    }
}
