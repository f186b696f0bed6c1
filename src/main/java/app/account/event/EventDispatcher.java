package app.account.event;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Tells the app's other parts of an account event with a broadcast inside this app.
 */
public class EventDispatcher {

    public static void post(Context context, String type, Parcelable obj) {
        Intent intent = new Intent(type).setPackage(context.getPackageName());
        if (obj != null) {
            intent.putExtra("data", obj);
        }
        context.sendBroadcast(intent);
    }
}
