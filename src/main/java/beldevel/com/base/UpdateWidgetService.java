/*
 * Keeps a foreground service alive that owns one ThreadWorkerBase driving the widget's periodic
 * redraws. startup stores the first provider handed in and starts the service through
 * startForegroundService. onStartCommand then creates the worker once, reusing that provider, and
 * moves the service to the foreground with a low-importance notification. teardown stops the
 * service; onDestroy stops the worker, waits for its loop to exit, and resets the static started
 * flag and provider so a later startup begins fresh. All of this state is static, shared by the
 * provider callbacks and the service instance.
 */
package beldevel.com.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import beldevel.com.uniwidget.UniWidgetWidgetProvider;

public class UpdateWidgetService extends Service {

    public static void startup(Context context, UniWidgetWidgetProvider widget) {
        // Only the first provider is kept; later calls while one is stored leave it in place and
        // just make sure the service is running.
        if (UpdateWidgetService.widget == null) {
            UpdateWidgetService.widget = widget;
        }
        startupService(context);
    }

    public static void teardown(Context context) {
        teardownService(context);
    }

//*********************************************************************************
// static definitions
//*********************************************************************************

    private static boolean started = false;

    private static ThreadWorkerBase worker = null;
    private static UniWidgetWidgetProvider widget = null;

//*********************************************************************************
// static methods
//*********************************************************************************

    private static void startupService(Context context) {
        log("Service", "startupService() start");
        // The started flag keeps repeated startup calls from sending another start request while
        // the service is up; teardown and onDestroy both clear it.
        if (!started) {
            started = true;
            Log.w("Service", "startupService() starting Service");
            // Uses the application context so the start request does not depend on the lifetime of
            // the caller's context.
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(appContext, UpdateWidgetService.class);
            ContextCompat.startForegroundService(appContext, intent);
        }
        log("Service", "startupService() end");
    }

    private static void teardownService(Context context) {
        Log.w("Service", "teardownService() start");
        if (started) {
            started = false;
            Log.w("Service", "teardownService() stopping Service");
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(appContext, UpdateWidgetService.class);
            appContext.stopService(intent);
        }
        log("Service", "teardownService() end");
    }

//*********************************************************************************
// service methods
//*********************************************************************************

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        log("Service", "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        log("Service", "onDestroy start");
        if (worker != null) {
            // Blocks until the worker's loop has exited, so no redraw is still running when the
            // provider reference is cleared below.
            worker.stopAndWaitUntilDied();
            worker = null;
        }
        super.onDestroy();
        started = false;
        widget = null;
        log("Service", "onDestroy end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("Service", "onStartCommand start");

        super.onStartCommand(intent, flags, startId);

        // onStartCommand runs on every start request, so the worker is created only on the first
        // one and later requests just refresh the foreground notification.
        if (worker == null) {
            Log.w("Service", "onStartCommand starting Worker");
            // A service recreated by the system in a new process has no provider handed in yet,
            // and teardown must still stop it.
            if (widget == null) {
                widget = new UniWidgetWidgetProvider();
            }
            started = true;
            worker = new ThreadWorkerBase(getApplicationContext(), widget);
            worker.start();
        }

        // A service started via startForegroundService must call startForeground promptly or the
        // system stops it; 1001 is the id this notification is posted under.
        startForeground(1001, getNotification());
        log("Service", "onStartCommand end");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

//*********************************************************************************
// notification methods
//*********************************************************************************

    private Notification getNotification() {
        String NOTIFICATION_CHANNEL_ID = "";
        // Notification channels exist only from API 26 (Android O), so on older versions no
        // channel is created before building.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createChannel();
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        return notificationBuilder.setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setContentTitle("Akku Widget Service")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setWhen(System.currentTimeMillis())
                .setContentText("Battery capacity request")
                .build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "Akku Widget Service";

        NotificationChannel mChannel;
        // The channel id is the same string as its visible name, so createChannel returns that
        // name for the builder. Creating a channel again with an existing id does not add a second
        // channel.
        String channelId = name;
        int importance = NotificationManager.IMPORTANCE_LOW;

        mChannel = new NotificationChannel(channelId, name, importance);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            // Without a NotificationManager no channel can be registered, so the service stops
            // itself; the id is still returned to the caller.
            stopSelf();
        }
        return channelId;
    }

//*********************************************************************************
// helper methods
//*********************************************************************************

    private static void log(String tag, String message) {
        Log.d(tag, message);
    }

}
