package de.renrator.tc77_demosoft_uhflegic;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

import standin.ReaderStandIn;
import standin.UsbPlug;

/** Job 3: the UHF screen lists each UII with its RSSI and count, through a v4 reader on USB. */
@RunWith(RobolectricTestRunner.class)
public class UhfActivityTest {

    private static int count(LinearLayout rows, int row) {
        // Reads a row's count label as an int, so the wait below can require repeated reads of the
        // same tag.
        return Integer.parseInt(AppWait.rowText(rows, row, R.id.uhfitem_count));
    }

    @Test
    public void listsUiisWithRssiAndCounts() throws Exception {
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), ReaderStandIn.fromFile(Paths.get("stubs/books/uhf.book")));
        ActivityController<UhfActivity> controller = Robolectric.buildActivity(UhfActivity.class).setup();
        UhfActivity activity = controller.get();
        LinearLayout rows = activity.findViewById(R.id.uhf_linear_layoutScanRoot);

        // Requires both rows and more than two reads of the second tag, so the later asserts see a
        // steady list rather than the first answer; the wait gives up after 10 s.
        AppWait.until(() -> rows.getChildCount() == 2 && count(rows, 1) > 2, 10000);
        assertEquals("4660 - HW: 01.02 - FW: 05.06.07",
                ((TextView) activity.findViewById(R.id.uhf_textViewReaderInfo)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.uhf_textViewCount)).getText().toString());
        // Row 0 shows the EPC as hex bytes, each with a leading space, while row 1 shows the UII
        // decoded to text.
        assertEquals(" E2 00 00 00 00 00 00 00 00 00 00 01", AppWait.rowText(rows, 0, R.id.uhfitem_name));
        assertEquals("25SUN12345ABC", AppWait.rowText(rows, 1, R.id.uhfitem_name));
        assertEquals("RSSI: -48.0dBm", AppWait.rowText(rows, 1, R.id.uhfitem_rssi));
        // the EPC is read at -40.0 and -41.5 dBm in turn, twice as often as the UII
        AppWait.until(() -> AppWait.rowText(rows, 0, R.id.uhfitem_rssi).equals("RSSI: -41.5dBm"), 5000);
        // Seeing -41.5 and then -40.0 proves the row's RSSI follows each new read instead of
        // keeping the first value.
        AppWait.until(() -> AppWait.rowText(rows, 0, R.id.uhfitem_rssi).equals("RSSI: -40.0dBm"), 5000);

        Button pause = activity.findViewById(R.id.uhf_buttonPauseResume);
        pause.performClick();
        assertEquals("RESUME", pause.getText().toString());
        activity.findViewById(R.id.uhf_buttonClear).performClick();
        // While paused, clearing must leave the list empty even after 700 ms of idling, so no
        // reads arrive during the pause.
        AppWait.idleFor(700);
        assertEquals(0, rows.getChildCount());
        assertEquals("0", ((TextView) activity.findViewById(R.id.uhf_textViewCount)).getText().toString());

        // A second click resumes scanning, and both tags must come back within 5 s.
        pause.performClick();
        AppWait.until(() -> rows.getChildCount() == 2, 5000);
        controller.pause().stop().destroy();
    }
}
