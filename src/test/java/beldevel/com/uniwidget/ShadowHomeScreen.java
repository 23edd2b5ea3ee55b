package beldevel.com.uniwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen: Robolectric's AppWidgetManager has no
 * updateAppWidget(ComponentName, RemoteViews), whose views the system hands to every placed
 * widget of the provider. This does that part, and nothing else.
 */
@Implements(AppWidgetManager.class)
public class ShadowHomeScreen extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Updates every widget id placed for this provider through this shadow. A provider with no
        // placed widgets gets an empty id list, so nothing is updated.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
