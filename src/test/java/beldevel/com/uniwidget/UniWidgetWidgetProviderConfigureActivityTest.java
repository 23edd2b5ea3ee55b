/*
 * Checks the configure screen's two outcomes. Given widget id 7, pressing Add finishes the
 * activity with RESULT_OK and the same id in the result. Given no id, it finishes already during
 * create with RESULT_CANCELED.
 */
package beldevel.com.uniwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniWidgetWidgetProviderConfigureActivityTest {

    @Test
    public void addReturnsTheWidgetIdAndNoIdCancels() {
        Activity withId = Robolectric.buildActivity(UniWidgetWidgetProviderConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        withId.findViewById(R.id.add_button).performClick();
        assertTrue(withId.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(withId).getResultCode());
        // The default of -1 makes a missing extra fail instead of passing by chance.
        assertEquals(7, shadowOf(withId).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Only create() runs here, since the activity must already be finishing by then.
        Activity withoutId = Robolectric.buildActivity(UniWidgetWidgetProviderConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).create().get();
        assertTrue(withoutId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).getResultCode());
    }
}
