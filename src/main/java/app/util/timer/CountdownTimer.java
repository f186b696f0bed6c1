/*
 * Counts down against elapsedRealtime instead of summing delays, so late ticks do not build up
 * drift. duration must be set before start().
 */
package app.util.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts duration milliseconds down on the main looper, ticking each second.
 */
public class CountdownTimer {

    public interface CountdownListener {
        void onTick(long millisUntilFinished);

        void onFinish();
    }

    public long duration;
    public boolean isRunning;
    private final CountdownListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long endTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                isRunning = false;
                listener.onFinish();
            } else {
                listener.onTick(left);
                // Waits a second, or less when less remains, so the last tick lands on the end:
                // with 2500 ms it ticks at 2500, 1500 and 500, then calls onFinish.
                handler.postDelayed(this, Math.min(1000L, left));
            }
        }
    };

    public CountdownTimer(CountdownListener listener) {
        this.listener = listener;
    }

    public void start() {
        endTime = SystemClock.elapsedRealtime() + duration;
        isRunning = true;
        // The first tick is posted rather than run, so onTick first fires after start returns.
        handler.post(tick);
    }

    public void cancel() {
        isRunning = false;
        // Stops without calling onFinish.
        handler.removeCallbacks(tick);
    }
}
