/*
 * HOST SIDE (Robolectric stands for Android): the start. It runs the app's real MainActivity under
 * Robolectric, with the reader stand-in plugged into USB from an answer book (the argument: a path,
 * or "none" for no reader; system property standin.log names a log file for the reader's requests),
 * and takes typed commands, one a line:
 *   click <view id name>   back   wait <ms>   show   shot <file.png>   quit
 * Activities that the app starts are brought up here; "back" finishes the current one.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import de.renrator.tc77_demosoft_uhflegic.MainActivity;

/**
 * Runs the app inside one JUnit test so that Robolectric sets up the Android environment: main
 * starts the run method through JUnitCore and exits with 0 only if it passed. The run loop reads
 * one command per input line and hands it to command. Any exception is printed as an error and the
 * loop goes on, then settle keeps the stack of activity controllers in step with the activities
 * started or finished meanwhile. The loop ends on quit, at end of input, or once the stack is
 * empty; any activities still on the stack are then paused, stopped and destroyed, top first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public static void main(String[] args) {
        System.setProperty("standin.book", args.length > 0 ? args[0] : "none");
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String book = System.getProperty("standin.book", "none");
        if (!book.equals("none")) {
            ReaderStandIn reader = ReaderStandIn.fromFile(Paths.get(book));
            String log = System.getProperty("standin.log");
            if (log != null && !log.isEmpty()) reader.setLog(Paths.get(log));
            UsbPlug.plugIn(RuntimeEnvironment.getApplication(), reader);
            System.out.println("reader plugged into USB, answer book " + book);
        } else {
            System.out.println("no reader plugged in");
        }
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            String[] cmd = line.trim().split("\\s+", 2);
            if (cmd[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            if (cmd[0].equals("quit")) break;
            try {
                command(cmd[0], cmd.length > 1 ? cmd[1] : "");
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle();
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }

    private void command(String name, String arg) throws Exception {
        Activity top = stack.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (name) {
            case "click":
                int id = top.getResources().getIdentifier(arg, "id", top.getPackageName());
                View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
                if (view == null) view = top.findViewById(id);
                if (id == 0 || view == null) throw new IllegalArgumentException("no view " + arg);
                view.performClick();
                break;
            case "back":
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                else top.finish();
                break;
            case "wait":
                long end = System.currentTimeMillis() + Long.parseLong(arg);
                while (System.currentTimeMillis() < end && !stack.isEmpty()) {
                    Thread.sleep(10);
                    settle();
                }
                break;
            case "show":
                show(top, dialog);
                break;
            case "shot":
                shot(top, dialog, new File(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
    }

    /** Runs what is due on the main looper, brings up started activities and drops finished ones. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        while (!stack.isEmpty()) {
            Activity top = stack.peek().get();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(cls, next).setup());
                System.out.println("(started " + cls.getSimpleName() + ")");
            } else if (top.isFinishing()) {
                stack.pop().pause().stop().destroy();
                System.out.println("(finished " + top.getClass().getSimpleName() + ")");
                if (!stack.isEmpty()) stack.peek().restart().resume();
            } else {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void show(Activity top, Dialog dialog) {
        System.out.println("activity: " + top.getClass().getSimpleName());
        texts(top.getWindow().getDecorView(), "  ");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            texts(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void texts(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() != View.NO_ID ? "[" + view.getResources().getResourceEntryName(view.getId()) + "] " : "";
            System.out.println(indent + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent);
        }
    }

    private static void shot(Activity top, Dialog dialog, File file) throws Exception {
        View screen = top.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
