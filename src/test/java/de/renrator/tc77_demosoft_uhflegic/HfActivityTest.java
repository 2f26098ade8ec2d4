/*
 * Drives the HF screen with a reader on USB that answers from stubs/books/hf.book. The first test
 * waits until the list shows two tags with growing counts. It then checks that pausing freezes the
 * counts, that resuming lets them grow, and that clearing empties the list and the counter, after
 * which each tag again gets a single row. The second test starts the screen without any reader and
 * expects it to finish after a toast.
 */
package de.renrator.tc77_demosoft_uhflegic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import standin.ReaderStandIn;
import standin.UsbPlug;

/** Job 2: the HF screen identifies tags through a LEGIC reader on USB. */
@RunWith(RobolectricTestRunner.class)
public class HfActivityTest {

    /**
     * Reads a row's count column as an int; a non-number there throws NumberFormatException.
     */
    private static int count(LinearLayout rows, int row) {
        return Integer.parseInt(AppWait.rowText(rows, row, R.id.hfitem_count));
    }

    @Test
    public void listsTagsWithCountsPausesAndClears() throws Exception {
        // The path is relative to the working directory of the test run.
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), ReaderStandIn.fromFile(Paths.get("stubs/books/hf.book")));
        // setup takes the activity through create, start and resume.
        ActivityController<HfActivity> controller = Robolectric.buildActivity(HfActivity.class).setup();
        HfActivity activity = controller.get();
        LinearLayout rows = activity.findViewById(R.id.hf_linear_layoutScanRoot);

        // Counts above 2 show that repeat sightings raise a row's count instead of adding rows.
        AppWait.until(() -> rows.getChildCount() == 2 && count(rows, 0) > 2 && count(rows, 1) > 2, 10000);
        assertEquals("4660 - HW: 12.34 - FW: 01.02",
                ((TextView) activity.findViewById(R.id.hf_textViewReaderInfo)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.hf_textViewCount)).getText().toString());
        // Compared as sets, since the row order depends on which tag is seen first.
        assertEquals(new HashSet<>(Arrays.asList("11 22 33 44", "E0 04 01 01 12 34 56 78")),
                new HashSet<>(Arrays.asList(AppWait.rowText(rows, 0, R.id.hfitem_name), AppWait.rowText(rows, 1, R.id.hfitem_name))));

        Button pause = activity.findViewById(R.id.hf_buttonPauseResume);
        pause.performClick();
        assertEquals("RESUME", pause.getText().toString());
        // The first wait lets a scan already under way land before the count is taken; the second
        // shows that no scan runs while paused.
        AppWait.idleFor(700);
        int paused = count(rows, 0);
        AppWait.idleFor(700);
        assertEquals(paused, count(rows, 0));

        pause.performClick();
        assertEquals("PAUSE", pause.getText().toString());
        // Resuming must raise the count again within five seconds.
        AppWait.until(() -> count(rows, 0) > paused, 5000);

        // Paused first, so no scan adds rows while the clear is checked.
        pause.performClick();
        activity.findViewById(R.id.hf_buttonClear).performClick();
        AppWait.idleFor(700);
        assertEquals(0, rows.getChildCount());
        assertEquals("0", ((TextView) activity.findViewById(R.id.hf_textViewCount)).getText().toString());
        // scanning again, each tag has one row again
        pause.performClick();
        AppWait.until(() -> rows.getChildCount() == 2, 5000);
        // Two rows after a longer wait show that repeat sightings add no duplicates after a clear.
        AppWait.idleFor(300);
        assertEquals(2, rows.getChildCount());
        assertEquals("2", ((TextView) activity.findViewById(R.id.hf_textViewCount)).getText().toString());
        // Winding the lifecycle down ends the activity before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutReaderShowsToastAndCloses() throws Exception {
        HfActivity activity = Robolectric.buildActivity(HfActivity.class).setup().get();
        // No reader is plugged in, so the screen must finish within five seconds.
        AppWait.until(activity::isFinishing, 5000);
        assertEquals("Could not connect to RFID Reader!", ShadowToast.getTextOfLatestToast());
    }
}
