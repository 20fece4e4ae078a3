package com.gardarex.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Base of the background services: runs doWork on a repeating timer on the main looper, keeps
 * its latest result, and lets a bound caller read and change the configuration.
 */
public abstract class BackgroundService extends Service {

    /** Time between two runs of doWork, in milliseconds. */
    public static final long INTERVAL = 60000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceBinder binder = new ServiceBinder();
    private boolean timerRunning = false;
    private JSONObject latestResult;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            latestResult = doWork();
            handler.postDelayed(this, INTERVAL);
        }
    };

    /** What a bound caller gets from onBind. */
    public class ServiceBinder extends Binder {
        public JSONObject getConfig() {
            return BackgroundService.this.getConfig();
        }

        public void setConfig(JSONObject config) {
            BackgroundService.this.setConfig(config);
        }

        public JSONObject getLatestResult() {
            return latestResult;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        latestResult = initialiseLatestResult();
    }

    /** The intent is not read, so the null intent of a sticky restart works too. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!timerRunning) {
            timerRunning = true;
            handler.postDelayed(tick, INTERVAL);
            onTimerEnabled();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        if (timerRunning) {
            timerRunning = false;
            onTimerDisabled();
        }
        super.onDestroy();
    }

    protected abstract JSONObject doWork();

    protected abstract JSONObject initialiseLatestResult();

    protected abstract void onTimerEnabled();

    protected abstract void onTimerDisabled();

    protected abstract JSONObject getConfig();

    protected abstract void setConfig(JSONObject config);
}
