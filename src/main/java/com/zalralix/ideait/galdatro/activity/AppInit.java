package com.zalralix.ideait.galdatro.activity;

import android.content.Context;

import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.client.ApiService;

/**
 * Set-up for screens that send requests before any other screen has connected: the API service
 * is pointed at the stored server the same way ELCBaseActivity.connectToServer does it.
 */
public class AppInit {

    /**
     * Does nothing when the service already has a server, or when no server is stored.
     */
    public static void init(Context context) {
        if (ApiService.getInstance().getBaseUrl() == null) {
            String serverName = new SharedPrefsStore().getValue(context, "serverName");
            if (serverName != null) {
                String apiUrl = "https://" + serverName + "/SharelocKeyWebAPIMobile/";
                ApiService.getInstance().initialize(apiUrl, apiUrl, context);
            }
        }
    }
}
