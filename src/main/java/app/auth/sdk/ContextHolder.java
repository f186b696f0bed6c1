/*
 * Wraps a Context so that SdkHolder can cast its provider back and reach storage.
 */
package app.auth.sdk;

import android.content.Context;

public class ContextHolder implements SdkContextProvider {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
