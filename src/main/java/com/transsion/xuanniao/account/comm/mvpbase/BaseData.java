package com.transsion.xuanniao.account.comm.mvpbase;

/**
 * The server's answer: code 0 is success; errorExtend details some failures.
 */
public class BaseData {
    public int code;
    public String message;
    public ErrorExtend errorExtend;

    public static class ErrorExtend {
        public boolean needCaptcha;
        public long endTime;

        public long getEndTime() {
            return endTime;
        }
    }
}
