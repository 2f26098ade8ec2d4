/*
 * Drives the badge screen against readers on USB that answer from books. start plugs the reader in
 * and takes the activity through a stop and a restart before resuming it, and keeps the reader and
 * the controller in fields for the tests and teardown. showsBadgeThenTagThenClears waits for a
 * badge's UID and data, then for a second tag's UID and data, then pauses and clears. The two book
 * tests run it with different reader info and data. The last test uses an inline book whose badge
 * has type byte A5 and checks that its contents are never requested.
 */
package de.renrator.tc77_demosoft_uhflegic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.Arrays;

import standin.ReaderStandIn;
import standin.UsbPlug;

/** Job 4: the LEGIC screen shows a badge's UID and contents, through OS40 and OS50 readers on USB. */
@RunWith(RobolectricTestRunner.class)
public class LegicActivityTest {

    /**
     * Set by start, so a test can read the requests the screen sent.
     */
    private ReaderStandIn reader;
    /**
     * Kept so each test can end the lifecycle with pause, stop and destroy.
     */
    private ActivityController<LegicActivity> controller;

    private LegicActivity start(ReaderStandIn standIn) {
        reader = standIn;
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), reader);
        // the user leaves the screen and returns to it while the reader is still connecting
        controller = Robolectric.buildActivity(LegicActivity.class).create().start().stop();
        // restart must follow the stop above, and postCreate(null) is called by hand because the
        // chain above skipped it.
        controller.restart().postCreate(null).resume().visible();
        return controller.get();
    }

    private static String text(LegicActivity activity, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void showsBadgeThenTagThenClears(String book, String readerInfo, String badgeData) throws Exception {
        LegicActivity activity = start(ReaderStandIn.fromFile(Paths.get(book)));
        // The UID with its type and the data must match together, so a UID shown with stale data
        // does not count.
        AppWait.until(() -> text(activity, R.id.legic_textViewUid).equals("11 22 33 44 (LEGIC_RF - 25)")
                && text(activity, R.id.legic_textViewResult).equals(badgeData), 20000);
        assertEquals(readerInfo, text(activity, R.id.legic_textViewReaderInfo));
        // The second tag replaces the badge in the same views; its data ends with a space after
        // the last byte.
        AppWait.until(() -> text(activity, R.id.legic_textViewUid).equals("E0 04 01 01 12 34 56 78 (ISO15693)")
                && text(activity, R.id.legic_textViewResult).equals("11 22 33 44 55 66 77 88 "), 20000);

        // Pausing before clearing keeps the next scan from refilling the views before both are
        // checked empty.
        activity.findViewById(R.id.legic_buttonPauseResume).performClick();
        activity.findViewById(R.id.legic_buttonClear).performClick();
        AppWait.until(() -> text(activity, R.id.legic_textViewUid).isEmpty()
                && text(activity, R.id.legic_textViewResult).isEmpty(), 5000);
        controller.pause().stop().destroy();
    }

    @Test
    public void os40ReaderShowsBadgeAndTagContents() throws Exception {
        showsBadgeThenTagThenClears("stubs/books/legic-os40.book", "4660 - HW: 12.34 - FW: 01.02", "258 | 0A0B0C");
    }

    @Test
    public void os50ReaderShowsBadgeAndTagContents() throws Exception {
        showsBadgeThenTagThenClears("stubs/books/legic-os50.book", "22136 - HW: 12.34 - FW: 05.06", "513 | 0D0E0F");
    }

    @Test
    public void transponderTypeFromA0OnIsNotRead() throws Exception {
        LegicActivity activity = start(new ReaderStandIn(Arrays.asList(
                "3000 F6 -> 00 34 12 00 12 34 01 02 00",
                "legic 0A 00 -> 00 00 00 00 00",
                "legic 0A 02 -> 00 00 00 34 12 00 12 34 01 02 00",
                "legic 00 02 -> 00",
                "legic 01 00 -> 00 01 04 11 22 33 44",
                "legic 02 00 00 00 00 -> 00 00 03 A5",
                "legic 01 01 -> 00 00", "legic 01 02 -> 00 00", "legic 01 03 -> 00 00")));
        // The type byte A5 from the answer to the 02 request appears in the UID line.
        AppWait.until(() -> text(activity, R.id.legic_textViewUid).equals("11 22 33 44 (LEGIC_RF - A5)"), 20000);
        // More than two 02 requests show that the screen has polled several times, each a chance
        // to read the contents.
        AppWait.until(() -> reader.requests().stream().filter(r -> r.startsWith("legic 02")).count() > 2, 5000);
        // The result stays empty, unlike the type 25 badges in the book tests.
        assertEquals("", text(activity, R.id.legic_textViewResult));
        // No request with command 03 or 05 went out, so the contents were never read.
        assertFalse(reader.requests().stream().anyMatch(r -> r.startsWith("legic 03") || r.startsWith("legic 05")));
        controller.pause().stop().destroy();
    }
}
