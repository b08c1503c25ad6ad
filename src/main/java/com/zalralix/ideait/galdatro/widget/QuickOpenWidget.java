package com.zalralix.ideait.galdatro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.activity.ELCBLEActivity;
import com.zalralix.ideait.galdatro.activity.ELCNFCActivity;
import com.zalralix.ideait.galdatro.activity.ELCQrcodeActivity;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;

/**
 * Home-screen widget with one button that opens the door screen of the stored "selectedMode".
 * It is enabled and disabled by WidgetLockManager.
 */
public class QuickOpenWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context));
        }
    }

    /**
     * The BLE and NFC labels pick their screens; any other mode opens the QR code screen, as in the
     * settings dialog. The "pushNotificationName" extra marks the launch as a widget launch: the
     * screen then connects to the stored server and fills Session from the stored
     * pushNotificationName, pushNotificationPhone and pushNotificationId.
     */
    static RemoteViews buildViews(Context context) {
        SharedPrefsStore store = new SharedPrefsStore();
        String selectedMode = store.getValue(context, "selectedMode");
        Class<?> screen;
        String label;
        if (context.getString(R.string.ble_menu).equals(selectedMode)) {
            screen = ELCBLEActivity.class;
            label = context.getString(R.string.ble_menu);
        } else if (context.getString(R.string.nfc_menu).equals(selectedMode)) {
            screen = ELCNFCActivity.class;
            label = context.getString(R.string.nfc_menu);
        } else {
            screen = ELCQrcodeActivity.class;
            label = context.getString(R.string.qrcode_menu);
        }

        // ELCNFCActivity needs this extra to be non-null, so a missing name is sent as "".
        String pushNotificationName = store.getValue(context, "pushNotificationName");
        Intent intent = new Intent(context, screen);
        intent.putExtra("pushNotificationName", pushNotificationName == null ? "" : pushNotificationName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_open);
        views.setTextViewText(R.id.widget_button, label);
        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
        return views;
    }
}
