/*
 * Gives every screen a shared setup. The first screen created hands the SDK holder a ContextHolder
 * over the application context, and later screens leave it in place. The loading dialog is created
 * lazily, reused, and cannot be cancelled by the user. hideLoading copes with a dialog that was
 * never made, which lets onDestroy and onNetworkUnavailable call it unconditionally.
 */
package com.transsion.xuanniao.account.comm.mvpbase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.transsion.xuanniao.account.R;

import app.auth.sdk.ContextHolder;
import app.auth.sdk.SdkHolder;

/**
 * The screens' base: loading indicator and toasts; it hands the SDK the application context.
 */
public class BaseActivity extends Activity {
    public ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkHolder holder = SdkHolder.Singleton.INSTANCE;
        // The null check means the holder is set only once for the whole process.
        if (holder.contextProvider == null) {
            holder.contextProvider = new ContextHolder(getApplicationContext());
        }
    }

    public void showLoading(String message) {
        if (loading == null) {
            loading = new ProgressDialog(this);
            loading.setCancelable(false);
        }
        loading.setMessage(message);
        loading.show();
    }

    public void hideLoading() {
        if (loading != null) {
            loading.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A send button waits out a countdown disabled, showing the seconds left.
     */
    public void showCountdown(Button button, boolean running, long millisUntilFinished) {
        button.setEnabled(!running);
        // Seconds are cut, not rounded: 59,999 ms left shows 59, and 999 ms shows 0.
        button.setText(running ? getString(R.string.xn_seconds, (int) (millisUntilFinished / 1000)) : getString(R.string.xn_send_code));
    }

    public void onNetworkUnavailable() {
        hideLoading();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
