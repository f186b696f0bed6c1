/*
 * Static helpers for the account SDK: server URLs, RSA encryption of text, the device's language
 * tag and id, Base64 image decoding, and a sign-out wipe of in-memory tokens and stored
 * preferences.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

import app.auth.sdk.SdkHolder;
import app.storage.PreferencesManager;

public class SdkUtils {

    /**
     * Where the account server runs: the system property "xn.server", by default this machine.
     */
    public static String buildUrl(String path) {
        // The path is appended with no separator, so callers pass it with a leading '/', e.g.
        // "/sdk/login/refresh-token" after the default host.
        return System.getProperty("xn.server", "http://localhost:8290") + path;
    }

    /**
     * RSA with PKCS#1 padding under the given X.509 public key (Base64), the result in Base64.
     */
    public static String rsaEncrypt(String text, String publicKey) throws Exception {
        // The key is Base64 of an X.509 encoding, the format getEncoded gives an RSA public key.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 padding limits the input to the key size minus 11 bytes, which is 117 UTF-8 bytes
        // for a 1024-bit key; longer text makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String getLanguage(Context context) {
        // Only the first locale in the configuration's list is used, e.g. "en-US".
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.toLanguageTag();
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? "unknown" : id;
    }

    public static Bitmap base64ToBitmap(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Forgets the signed-in account: its tokens, its profile and the stored preferences.
     */
    public static void clearLocalData(Context context) {
        SdkHolder holder = SdkHolder.Singleton.INSTANCE;
        holder.setAccessToken(null);
        holder.setRefreshToken(null);
        holder.saveAccount(null);
        // commit is synchronous, so the cleared file is on disk before returning; SdkHolder's key
        // pair, kept in a separate file, is left in place.
        PreferencesManager.getInstance(context).prefs.edit().clear().commit();
    }
}
