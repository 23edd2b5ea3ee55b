/*
 * Background thread that keeps asking the widget provider to redraw. It checks once every
 * sleeptime milliseconds and triggers an update when the wall-clock minute changes or more than 65
 * seconds have passed since the last update. run drives doWorkLoop and clears isActive when the
 * loop ends. Another thread ends it through shouldDie or stopAndWaitUntilDied, and both flags are
 * volatile so each side sees the other's writes.
 */
package beldevel.com.base;

import android.content.Context;

import beldevel.com.uniwidget.UniWidgetWidgetProvider;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ThreadWorkerBase extends Thread {

    protected UniWidgetWidgetProvider widget = null;
    protected volatile boolean isActive = false;
    /**
     * Read by this thread and set from another.
     */
    protected volatile boolean shouldDie = false;
    protected Context context = null;
    protected long sleeptime = 1000;
    /**
     * Starts at -1, which is never a real minute, so the first pass always sees a change and
     * updates at once.
     */
    protected int oldMinute = -1; // no minute
    protected long lastSchedule = 0;

    public ThreadWorkerBase(Context context, UniWidgetWidgetProvider widget) {
        this.widget = widget;
        isActive = true;
        this.context = context;
    }

    @Override
    public void run() {
        isActive = true;
        doWorkLoop();
        isActive = false;
    }

    /**
     * updates the widget whenever the minute changes or 65 seconds have passed,
     * checking every sleeptime milliseconds until told to die
     */
    protected void doWorkLoop() {
        while (!shouldDie) {
            try {
                long currTime = System.currentTimeMillis();
                int minute = getMinute();
                if (minute != oldMinute || currTime - lastSchedule > (65 * 1000)) { // 65 seconds
                    lastSchedule = currTime;
                    oldMinute = minute;
                    // Any failure while drawing is swallowed, so one bad update does not end the
                    // loop and the next check still runs.
                    try {
                        widget.scheduleUpdateRemoteViews(context);
                    } catch (Exception e) {
                    }
                }
                sleep(sleeptime);
            } catch (InterruptedException e) {
            }
        }
        isActive = false;
    }

    public boolean isActive() {
        return isActive;
    }

    public void shouldDie() {
        shouldDie = true;
    }

    public void stopAndWaitUntilDied() {
        shouldDie();
        // Polls every 10 ms until the loop has cleared isActive, so the caller returns only after
        // the thread has left doWorkLoop.
        while (isActive())
            try {
                sleep(10);
            } catch (InterruptedException e) {
            }
    }

    private int getMinute() {
        long timeStarted = System.currentTimeMillis();
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeStarted);
        return cal.get(Calendar.MINUTE);
    }

}
