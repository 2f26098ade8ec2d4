/*
 * Checks the start screen: the info button opens a dialog whose title is the app name and whose
 * message ends with the app and library versions, and each of the three start buttons launches its
 * own screen.
 */
package de.renrator.tc77_demosoft_uhflegic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the start screen opens the three screens and shows the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsOpenScreensAndInfoShowsVersions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.buttonInfo).performClick();
        // Idling the main looper lets posted work finish before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is looked up by the AppCompat id, so the dialog must be an AppCompat alert
        // dialog.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The version line follows the resource text after a newline.
        assertEquals(activity.getString(R.string.infoWindowMessage) + "\nVersion: 1.6 (lib: 6.5)", message);

        int[] buttons = {R.id.buttonStartHf, R.id.buttonStartUhf, R.id.buttonStartLegic};
        Class<?>[] screens = {HfActivity.class, UhfActivity.class, LegicActivity.class};
        // buttons and screens pair up by index.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass checks only the
            // intent that its own click fired.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
