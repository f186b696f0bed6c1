package tech.palm.lib.athena;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Athena analytics SDK: logs each event it is given.
 */
public class AthenaImpl {
    private static final AthenaImpl INSTANCE = new AthenaImpl();

    public static AthenaImpl getInstance(Context context) {
        return INSTANCE;
    }

    private void log(String event, Object... values) {
        Log.d("Athena", event + " " + java.util.Arrays.toString(values));
    }

    public void networkInvalidShow() {
        log("network_invalid_show");
    }

    public void loginStart(String type, int captchaCount, int phoneSends, int emailSends) {
        log("login_start", type, captchaCount, phoneSends, emailSends);
    }

    public void loginEnd(String type, int result, String code, long time) {
        log("login_end", type, result, code, time);
    }

    public void getSmsCl(String type, int count) {
        log("get_sms_cl", type, count);
    }

    public void getSmsResult(int result, String code, String type, int count) {
        log("get_sms_result", result, code, type, count);
    }

    public void smsSentShow(String type) {
        log("sms_sent_show", type);
    }

    public void smsExceedShow(String type) {
        log("sms_exceed_show", type);
    }

    public void picVerifyWrongShow() {
        log("pic_verify_wrong_show");
    }
}
