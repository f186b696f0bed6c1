package signin;

import android.content.Context;

import app.util.SdkUtils;

/**
 * Stand-in for the third-party (Google) sign-in SDK, which is not rebuilt: it hands back an
 * identity token for this device as if the user had signed in.
 */
public class ThirdPartySignIn {
    public static String getToken(Context context) {
        return "google-" + SdkUtils.getDeviceId(context);
    }
}
