/*
 * Holds one lazily created Volley RequestQueue for the whole process, reached through a
 * synchronized singleton; ApiRequester takes its queue from here.
 */
package com.zalralix.ideait.galdatro.helper.client;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class RequestQueueManager {

    private static RequestQueueManager instance;
    private RequestQueue requestQueue;
    /**
     * Only the context from the first getInstance call is kept; once the instance exists, later
     * calls' contexts are ignored.
     */
    private static Context appContext;


    private RequestQueueManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (null == instance)
            instance = new RequestQueueManager(context);
        return instance;
    }


    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // 10 * 1024 * 1024 = 10,485,760 bytes of response cache in the app cache directory.
            Cache cache = new DiskBasedCache(appContext.getCacheDir(), 10 * 1024 * 1024);
            Network network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            // The queue must be started before added requests are dispatched.
            requestQueue.start();
        }
        return requestQueue;
    }
}
