package com.zalralix.ideait.galdatro.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns the quick-open home-screen widget (QuickOpenWidget) on and off. The widget's receiver is
 * off in the manifest until enable is called. enableWidget and disableWidget are the same calls
 * under the names HomeActivity uses.
 */
public class WidgetLockManager {

    /**
     * Enables the widget and brings widgets already on the home screen to the stored mode.
     */
    public void enable(Context context) {
        ComponentName widget = new ComponentName(context, QuickOpenWidget.class);
        context.getPackageManager().setComponentEnabledSetting(widget,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(widget), QuickOpenWidget.buildViews(context));
    }

    public void disable(Context context) {
        ComponentName widget = new ComponentName(context, QuickOpenWidget.class);
        context.getPackageManager().setComponentEnabledSetting(widget,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public void enableWidget(Context context) {
        enable(context);
    }

    public void disableWidget(Context context) {
        disable(context);
    }
}
