package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Athena custom event tracker: submit() logs the event and its params.
 */
public class AthenaCust {
    private final String name;
    private final int tid;
    private Bundle params;

    public AthenaCust(String name, int tid) {
        this.name = name;
        this.tid = tid;
    }

    public AthenaCust trackCommon(Bundle params, Bundle extra) {
        this.params = params;
        return this;
    }

    public void submit() {
        Log.d("AthenaCust", tid + " " + name + " " + params);
    }
}
