/*
 * App widget provider that renders the battery gauge into a bitmap and pushes it to every placed
 * instance of this widget. Enabling the first widget starts UpdateWidgetService with this
 * provider, and its worker thread then calls scheduleUpdateRemoteViews periodically; an
 * APPWIDGET_UPDATE broadcast triggers the same redraw. Each redraw reads the battery level from
 * the sticky battery-changed broadcast and draws through UniWidgetDrawer onto a bitmap that is
 * reused across calls on the same instance. The result is set on the layout's image view.
 * Disabling the last widget stops the service and recycles the bitmap.
 */
package beldevel.com.uniwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import beldevel.com.base.UpdateWidgetService;

/**
 * Implementation of App Widget functionality.
 */
public class UniWidgetWidgetProvider extends AppWidgetProvider {

    private IntentFilter iFilter = null;
    private Intent batteryStatus = null;
    private Bitmap bitmap = null;

    /**
     * Sets the plain layout with no drawn image; the gauge image appears once
     * scheduleUpdateRemoteViews runs.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.uni_widget_widget_provider);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            UniWidgetWidgetProviderConfigureActivity.deleteTitlePref(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        log("Widget", "onEnabled");
        // Enter relevant functionality for when the first widget is created
        startupService(context);
    }

    @Override
    public void onDisabled(Context context) {
        log("Widget", "onDisabled");
        // Enter relevant functionality for when the last widget is disabled
        teardownService(context);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only update broadcasts trigger a redraw here; super.onReceive has already dispatched the
        // broadcast to the matching callback, such as onUpdate or onEnabled.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            log("Widget", "onReceive APPWIDGET_UPDATE");
            scheduleUpdateRemoteViews(context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Receives a broadcast, if the AppWidgetHostView has been resized.
    }


    public void scheduleUpdateRemoteViews(Context context) {
        RemoteViews rv_self_update =
                new RemoteViews(context.getPackageName(), R.layout.uni_widget_widget_provider);
        updateRemoteViews(rv_self_update, context);

        // Updating by ComponentName applies the same views to every widget instance of this
        // provider, not to a single id.
        AppWidgetManager.getInstance(context).updateAppWidget(
                new ComponentName(context, UniWidgetWidgetProvider.class), rv_self_update);
    }

    private void updateRemoteViews(RemoteViews rv, Context context) {
        // The bitmap is created once per provider instance and redrawn in place on each later
        // update.
        if (bitmap == null) {
            bitmap = createBitmap(context);
        }
        int batteryPercent = getBatteryPercent(context);

        Canvas canvas = new Canvas(bitmap);
        UniWidgetDrawer readingsDrawer = new UniWidgetDrawer(0, 0, bitmap.getWidth(), bitmap.getHeight());
        readingsDrawer.doDraw(canvas, batteryPercent, bitmap);

        rv.setImageViewBitmap(R.id.imageView, bitmap);
    }

    private Bitmap createBitmap(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Both sides come from the display width, so the bitmap is square, for example 1080 by
        // 1080 on a screen 1080 pixels wide.
        int height = metrics.widthPixels;
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private int getBatteryPercent(Context context) {
        if (iFilter == null) {
            iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        }
        if (batteryStatus == null) {
            // Registering a null receiver registers nothing and just returns the last sticky
            // battery-changed intent, which carries the current level and scale.
            batteryStatus = context.registerReceiver(null, iFilter);
        }
        int batteryStatusLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int batteryStatusScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scaling by 10000, truncating to int and then dividing by 100 yields a whole percent.
        // Level 57 of scale 100 gives 5700, then 57; level 199 of scale 200 gives 9950, then 99.
        float batteryPct = batteryStatusLevel / (float) batteryStatusScale * (100 * 100);
        int batteryPctInt = (int) batteryPct;
        // drop the sticky intent so the next call reads a fresh one
        batteryStatus = null;
        return batteryPctInt / 100;
    }

    private static void log(String tag, String message) {
        Log.d(tag, message);
    }

    private void startupService(Context context) {
        UpdateWidgetService.startup(context, this);
    }

    private void teardownService(Context context) {
        UpdateWidgetService.teardown(context);
    }
}
