package com.transsion.xuanniao.account.model.data;

public class LoginRes {
    public AccountRes account;
    public SdkToken token;

    public static class SdkToken {
        public String accessToken;
        public String refreshToken;
        /**
         * 1 when the sign-in made a new account, else 0.
         */
        public int eventType;
    }
}
