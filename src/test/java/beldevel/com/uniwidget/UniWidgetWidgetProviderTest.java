/*
 * Tests the widget provider, its service and the dial drawer against a simulated home screen.
 * Before each test, a sticky battery broadcast of 87 is posted, one widget is placed and the
 * service is started from the request the provider issued. Tests read the drawn dial from the
 * widget's image view, waiting where the worker thread draws it. The service is destroyed after
 * each test unless the test has already done so.
 */
package beldevel.com.uniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowService;

import beldevel.com.base.ThreadWorkerBase;
import beldevel.com.base.UpdateWidgetService;

@RunWith(RobolectricTestRunner.class)
public class UniWidgetWidgetProviderTest {

    /**
     * The disc colours expected per level band: 76 and above is green, 51 to 75 yellow, 26 to 50
     * orange, and 25 and below red.
     */
    private static final int GREEN = Color.rgb(34, 177, 76);
    private static final int YELLOW = Color.rgb(255, 242, 0);
    private static final int ORANGE = Color.rgb(255, 127, 39);
    private static final int RED = Color.rgb(237, 28, 36);

    private Application app;
    private ShadowAppWidgetManager home;
    private int widgetId;
    private Intent startRequest;
    /**
     * Set to null by a test that destroys it itself, so stopService skips a second destroy.
     */
    private ServiceController<UpdateWidgetService> service;

    /** Places a widget at 87% as a home screen does; the system then starts the service. */
    @Before
    public void placeWidget() {
        app = RuntimeEnvironment.getApplication();
        setBattery(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100));
        home = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = home.createWidget(UniWidgetWidgetProvider.class, R.layout.uni_widget_widget_provider);
        startRequest = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(UpdateWidgetService.class, startRequest).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void placingWidgetStartsForegroundServiceWhoseWorkerDrawsTheDial() throws Exception {
        assertEquals(UpdateWidgetService.class.getName(), startRequest.getComponent().getClassName());
        ShadowService shadow = shadowOf(service.get());
        // The foreground notification must use id 1001 and carry this title.
        assertEquals(1001, shadow.getLastForegroundNotificationId());
        assertEquals("Akku Widget Service",
                shadow.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        Bitmap dial = awaitDial(GREEN);
        assertEquals(GREEN, discColor(dial));
        // The pixel at half width and one twentieth of the height, (100, 10) in a 200 by 200 dial,
        // must be black.
        assertEquals(Color.BLACK, dial.getPixel(dial.getWidth() / 2, dial.getHeight() / 20));
    }

    @Test
    public void updateBroadcastRedrawsWithTheNewLevel() throws Exception {
        awaitDial(GREEN);
        // 42 lies in the 26 to 50 band, so the redrawn disc must be orange.
        setBattery(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(ORANGE, discColor(broadcastUpdate()));
    }

    @Test
    public void removingWidgetsDropsTitlesAndStopsTheService() {
        // This id belongs to no placed widget. It only shows that deleting one id leaves another
        // id's title in place.
        int otherId = widgetId + 1;
        UniWidgetWidgetProviderConfigureActivity.saveTitlePref(app, widgetId, "mine");
        UniWidgetWidgetProviderConfigureActivity.saveTitlePref(app, otherId, "other");

        new UniWidgetWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Once its title is dropped, loading the deleted id falls back to the appwidget_text
        // string.
        assertEquals(app.getString(R.string.appwidget_text),
                UniWidgetWidgetProviderConfigureActivity.loadTitlePref(app, widgetId));
        assertEquals("other", UniWidgetWidgetProviderConfigureActivity.loadTitlePref(app, otherId));

        new UniWidgetWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(UpdateWidgetService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // DISABLED only records a stop request, so the worker stays active until the service is
        // actually destroyed.
        assertTrue(workerActive());
        service.destroy();
        service = null;
        assertFalse(workerActive());
    }

    /** The system kills the process and recreates the sticky service without a provider. */
    @Test
    public void recreatedServiceRedrawsAndStopsWithTheLastWidget() throws Exception {
        service.destroy();
        setBattery(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Built without an intent, as a sticky service is when the system recreates it. It must
        // still draw the placed widget at the new level, 42, which is orange.
        service = Robolectric.buildService(UpdateWidgetService.class).create().startCommand(0, 1);
        assertEquals(ORANGE, discColor(awaitDial(ORANGE)));

        new UniWidgetWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(UpdateWidgetService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The disc's colour bands at their edges, and a battery broadcast without level and scale. */
    @Test
    public void discColourBands() throws Exception {
        // Each pair is a level and its expected colour, taken at both edges of each band. The
        // drawer is used directly on a 200 by 200 bitmap without the service.
        int[][] bands = {{76, GREEN}, {75, YELLOW}, {51, YELLOW}, {50, ORANGE}, {26, ORANGE}, {25, RED}, {0, RED}};
        for (int[] band : bands) {
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            new UniWidgetDrawer(0, 0, 200, 200).doDraw(new Canvas(bitmap), band[0], bitmap);
            assertEquals("level " + band[0], band[1], discColor(bitmap));
        }

        awaitDial(GREEN);
        // This broadcast has no level and no scale, yet the dial must stay green as at 87.
        setBattery(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Bitmap dial = broadcastUpdate();
        assertEquals(GREEN, discColor(dial));
    }

    private void setBattery(Intent batteryChanged) {
        // Idling runs the main-thread receivers, so the new level is handled before the test goes
        // on.
        app.sendStickyBroadcast(batteryChanged);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap broadcastUpdate() {
        // The update broadcast is handled on the main thread, so the dial is read right after
        // idling without polling.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, UniWidgetWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        shadowOf(Looper.getMainLooper()).idle();
        return ((BitmapDrawable) imageView().getDrawable()).getBitmap();
    }

    /** Waits for the worker to draw a dial of the given colour, or returns the last one drawn. */
    private Bitmap awaitDial(int colour) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        Drawable drawn = imageView().getDrawable();
        while (!(drawn instanceof BitmapDrawable && discColor(((BitmapDrawable) drawn).getBitmap()) == colour)
                && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            drawn = imageView().getDrawable();
        }
        assertTrue("no dial drawn", drawn instanceof BitmapDrawable);
        return ((BitmapDrawable) drawn).getBitmap();
    }

    private ImageView imageView() {
        return home.getViewFor(widgetId).findViewById(R.id.imageView);
    }

    /** A point inside the disc, above the percentage. */
    private static int discColor(Bitmap dial) {
        // Samples at half width and 15% of the height, for example (100, 30) in a 200 by 200
        // bitmap.
        return dial.getPixel(dial.getWidth() / 2, dial.getHeight() * 15 / 100);
    }

    private static boolean workerActive() {
        // Scans every live thread for a ThreadWorkerBase that reports itself active.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ThreadWorkerBase && ((ThreadWorkerBase) thread).isActive()) {
                return true;
            }
        }
        return false;
    }
}
