package com.zalralix.ideait.galdatro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

/**
 * Bound service that pings the connected server every 30 seconds from its first bind until it is
 * destroyed, and sends the local broadcast "serverState" with "value" = "OK" (the server answered)
 * or "KO" (it did not).
 * ELCBaseActivity's receiver shows that as the green or red server_status dot.
 */
public class UpdateServerService extends Service {

    private static final long CHECK_PERIOD = 30000;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Pings, then schedules itself again. A round with no server set yet only waits for the next.
     */
    private final Runnable checkServer = new Runnable() {
        @Override
        public void run() {
            String baseUrl = ApiService.getInstance().getBaseUrl();
            if (baseUrl != null) {
                ApiService.getInstance().pingSilently(baseUrl, new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        sendServerState("OK");
                    }

                    @Override
                    public void onError(String error) {
                        sendServerState("KO");
                    }
                }, null);
            }
            handler.postDelayed(this, CHECK_PERIOD);
        }
    };

    public class LocalBinder extends Binder {
        public UpdateServerService getService() {
            return UpdateServerService.this;
        }
    }

    /**
     * The first check runs at once.
     */
    @Override
    public IBinder onBind(Intent intent) {
        handler.removeCallbacks(checkServer);
        handler.post(checkServer);
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkServer);
        super.onDestroy();
    }

    private void sendServerState(String state) {
        Intent intent = new Intent("serverState");
        intent.putExtra("value", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
