package de.renrator.tc77_demosoft_uhflegic;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Lets the app's background threads run while the main looper is idled, until a condition holds; reads list rows. */
public final class AppWait {

    private AppWait() {
    }

    public static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of a view in a ConstraintLayout row of a list. */
    public static String rowText(LinearLayout rows, int row, int id) {
        return ((TextView) ((ConstraintLayout) rows.getChildAt(row)).getViewById(id)).getText().toString();
    }

    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        until(() -> System.currentTimeMillis() >= end, ms + 1000);
    }
}
