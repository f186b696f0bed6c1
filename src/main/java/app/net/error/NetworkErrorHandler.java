package app.net.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.transsion.xuanniao.account.R;

/**
 * Tells the user that the network is unavailable: a dialog on a screen, with a retry button when
 * a retry is given, else a toast. A null context shows nothing.
 */
public class NetworkErrorHandler {

    public static void handle(Context context) {
        handle(context, null);
    }

    public static void handle(Context context, Runnable retry) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            if (context != null) {
                Toast.makeText(context, R.string.xn_net_unavailable, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(R.string.xn_net_unavailable);
        if (retry != null) {
            builder.setPositiveButton(R.string.xn_retry, (dialog, which) -> retry.run());
        }
        builder.show();
    }
}
