/*
 * Plays the home screen and the system around the widget with Robolectric, printing each step to
 * standard output. It posts a sticky battery broadcast, places one widget, then starts the service
 * that placement asked for. Once the service's worker has drawn the dial, it saves the dial as a
 * PNG. It then opens the configure screen, saves a screenshot of it and presses Add. Finally it
 * removes the widget and destroys the service.
 */
package beldevel.com.uniwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import beldevel.com.base.UpdateWidgetService;

/**
 * The start: does the home screen's and Android's part, with Robolectric as the host, and no more.
 * Run it as: mvn -q test -Dtest=UniWidgetHost -Dbattery=42
 */
@RunWith(RobolectricTestRunner.class)
public class UniWidgetHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The level comes from the battery system property and defaults to 42; a value that is not
        // a number makes parseInt throw. With the scale fixed at 100, -Dbattery=42 reads as 42 of
        // 100.
        int level = Integer.parseInt(System.getProperty("battery", "42"));
        // A sticky broadcast stays on record, so a battery receiver registered later still gets
        // this level at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        System.out.println("battery broadcast: level " + level + " of 100");

        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        int id = home.createWidget(UniWidgetWidgetProvider.class, R.layout.uni_widget_widget_provider);
        System.out.println("widget placed: id " + id);

        // Robolectric records start requests instead of running them, so the intent the provider
        // issued on placement is taken here and the service is built from it by hand.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<UpdateWidgetService> service =
                Robolectric.buildService(UpdateWidgetService.class, start).create().startCommand(0, 1);
        System.out.println("service started: " + start.getComponent().getClassName() + ", notification \""
                + shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE) + "\"");

        // The worker draws on its own thread, so the image view is polled every 100 ms for up to
        // 10 s. If no BitmapDrawable arrives in time, the lines below throw and the run fails.
        long until = System.currentTimeMillis() + 10000;
        while (!(((ImageView) home.getViewFor(id).findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable)
                && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        ImageView image = home.getViewFor(id).findViewById(R.id.imageView);
        writePng(((BitmapDrawable) image.getDrawable()).getBitmap(), "target/uniwidget.png");
        System.out.println("dial drawn: target/uniwidget.png");

        // setup() takes the activity through create to visible, so the decor view has a size.
        // createBitmap rejects a width or height of zero.
        Activity configure = Robolectric.buildActivity(UniWidgetWidgetProviderConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        View screen = configure.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        writePng(shot, "target/configure.png");
        System.out.println("configure screen: target/configure.png");
        configure.findViewById(R.id.add_button).performClick();
        System.out.println("Add pressed: result " + shadowOf(configure).getResultCode() + ", widget id "
                + shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The last widget's removal is replayed as the system sends it: DELETED for the id, then
        // DISABLED.
        new UniWidgetWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        new UniWidgetWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Idling the main looper runs anything those calls posted before the stop request is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("widget removed: stop asked for " + shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop is only recorded, so the service is destroyed explicitly.
        service.destroy();
        System.out.println("service destroyed");
    }

    /**
     * Overwrites the file at path. The directory must already exist, or FileOutputStream throws.
     */
    private static void writePng(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
