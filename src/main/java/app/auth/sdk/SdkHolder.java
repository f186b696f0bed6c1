/*
 * Keeps the SDK's signed-in state in one process-wide instance. The access and refresh tokens and
 * the account live only in memory. The config is read as JSON through the store manager, and the
 * client RSA key pair lives in its own shared-preferences file. newSession mints a random id for
 * each request, and the fields are public and unsynchronized, so callers read and write them
 * directly.
 */
package app.auth.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.UUID;

import hyperion.hap.IStoreManager;
import hyperion.hap.StoreManagerLite;

/**
 * The signed-in state of the SDK: tokens, account, the client key pair and the stored config.
 */
public class SdkHolder {

    /**
     * Holder idiom: INSTANCE is created when Singleton is first touched, and class initialization
     * makes it a single instance.
     */
    public static class Singleton {
        public static final SdkHolder INSTANCE = new SdkHolder();
    }

    /**
     * When set, requests go to the -crypt paths and login first uploads the client key.
     */
    public boolean needCrypt;
    public SdkContextProvider contextProvider;
    public String accessToken;
    public String refreshToken;
    public AccountRes account;

    public AuthSession newSession() {
        return new AuthSession(UUID.randomUUID().toString());
    }

    /**
     * The "config" JSON that the key upload stores; null before anything is stored.
     */
    public Config getConfig() {
        if (contextProvider == null) {
            return null;
        }
        // The cast requires contextProvider to be a ContextHolder; any other SdkContextProvider
        // throws ClassCastException here.
        Context context = ((ContextHolder) contextProvider).context;
        String json = ((IStoreManager) StoreManagerLite.Companion.getInstance(context)).getString("config");
        // A missing "config" entry gives null without parsing.
        return json == null ? null : new Gson().fromJson(json, Config.class);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void saveAccount(AccountRes account) {
        this.account = account;
    }

    public AccountRes getUserInfo() {
        return account;
    }

    public String getPublicKey(Context context) {
        return keys(context).getString("public_key", null);
    }

    public String getKeyId(Context context) {
        return keys(context).getString("key_id", null);
    }

    /**
     * The client's RSA key pair, made once and kept with its id.
     */
    private static synchronized SharedPreferences keys(Context context) {
        // Synchronized on the class, so two first callers cannot each generate and store a
        // different pair and id.
        SharedPreferences prefs = context.getSharedPreferences("xn_sdk_key", Context.MODE_PRIVATE);
        // key_id marks a finished setup: it is written in the same commit as both keys, so its
        // presence means the pair is stored.
        if (!prefs.contains("key_id")) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                KeyPair pair = generator.generateKeyPair();
                // commit writes synchronously, so the keys are on disk before the prefs are
                // returned.
                prefs.edit()
                        .putString("public_key", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP))
                        .putString("private_key", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP))
                        .putString("key_id", UUID.randomUUID().toString())
                        .commit();
            } catch (Exception e) {
                // A generation failure is rethrown unchecked, so getPublicKey and getKeyId throw
                // instead of returning null.
                throw new IllegalStateException(e);
            }
        }
        return prefs;
    }
}
