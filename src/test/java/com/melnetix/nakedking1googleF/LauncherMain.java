/*
 * Runs the game under Robolectric against a GameServerStub and holds the helpers that tests use to
 * step it. run plays the steps given in the "steps" property and writes a PNG after each one. The
 * static helpers keep the test thread in step with the game's own threads: they read every
 * thread's stack trace and the private fields MMain.waiting and GameView.drawDone. Touches and
 * frames are handed over only when mayDraw finds the game's loop waiting for a frame. run rethrows
 * any exception that ended the timer thread, which the default handler set here records.
 */
package com.melnetix.nakedking1googleF;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melnetix.nakedking1googleF.stub.GameServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the game under Robolectric (a 1280x720 landscape display) against the server stand-in and
 * plays the steps in the system property "steps": "tap X Y", "key CODE", "text WORD", "wait MS". After each step
 * it writes target/screens/stepNN.png and prints the step and the scene on screen. Not a test (the
 * name keeps it out of the normal test run):
 * mvn -q test -Dtest=LauncherMain -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="wait 2000 wait 5000 wait 15000 wait 3000 tap 640 360 wait 1500"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherMain {

    /**
     * Lets the steps be given as program arguments. The exit code is 0 only when the JUnit run
     * succeeds.
     */
    public static void main(String[] args) {
        System.setProperty("steps", String.join(" ", args));
        System.exit(JUnitCore.runClasses(LauncherMain.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        GameServerStub server = GameServerStub.start();
        // The game reads its server address from this property, so it is set before the activity
        // is built.
        System.setProperty("game.serverUrl", server.baseUrl());
        // the app's data folder (records, settings) is read from the folder that "data" names and written back at
        // the end, as a device keeps it from one start to the next
        String kept = System.getProperty("data");
        File data = RuntimeEnvironment.getApplication().getDataDir();
        // Copied in before setup, so that this start reads the kept records.
        if (kept != null) copy(new File(kept), data);
        ActivityController<MyGame> controller = Robolectric.buildActivity(MyGame.class).setup();
        MyGame game = controller.get();
        // Steps are whitespace-separated words, and with no property the run only waits 8 s. A
        // step missing its argument fails with an index or parse exception.
        String[] words = System.getProperty("steps", "wait 8000").trim().split("\\s+");
        File dir = new File("target/screens");
        dir.mkdirs();
        int step = 0;
        for (int i = 0; i < words.length; ) {
            String text;
            if (words[i].equals("tap")) {
                text = "tap " + words[i + 1] + " " + words[i + 2];
                tap(game, Float.parseFloat(words[i + 1]), Float.parseFloat(words[i + 2]));
                run(game, 500);
                i += 3;
            } else if (words[i].equals("key")) {
                text = "key " + words[i + 1];
                int code = Integer.parseInt(words[i + 1]);
                // Game time passes between the down and up events, so the key is seen as held.
                game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                run(game, 200);
                game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                run(game, 300);
                i += 2;
            } else if (words[i].equals("text")) {
                // types into the text dialog on screen (ranking name, transfer code, coupon) and presses OK
                text = "text " + words[i + 1];
                // Expects the latest AlertDialog to have an EditText as its view. The positive
                // button is clicked before dismiss so that the dialog's OK handler runs with the
                // text.
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) shadowOf(dialog).getView()).setText(words[i + 1]);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                dialog.dismiss();
                run(game, 500);
                i += 2;
            } else if (words[i].equals("wait")) {
                text = "wait " + words[i + 1];
                run(game, Long.parseLong(words[i + 1]));
                i += 2;
            } else {
                throw new IllegalArgumentException("unknown step: " + words[i]);
            }
            step++;
            // Steps are numbered from 1 with two digits, so the third step writes step03.png.
            String name = String.format("step%02d.png", step);
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                draw(game).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            View scene = contentView(game);
            System.out.println(String.format("step%02d %s -> %s", step, text,
                    scene == null ? "none" : scene.getClass().getSimpleName()));
        }
        if (kept != null) {
            // Destroying the activity first lets the game close its records, so the copy back
            // holds what it wrote.
            controller.pause().stop().destroy();  // the game's end closes the records
            copy(data, new File(kept));
        }
        server.stop();
    }

    /**
     * Copies recursively and overwrites existing files. A missing source is skipped, and files
     * found only in the target are left in place.
     */
    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) copy(new File(from, name), new File(to, name));
        } else if (from.exists()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The view the activity shows (the current scene). */
    static View contentView(MyGame game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        // Returns null when no view has been set yet.
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    /** The content view drawn into a 1280x720 bitmap, as the display would show it. */
    static Bitmap draw(MyGame game) throws InterruptedException {
        return draw(game, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
    }

    /** The exception of the frames dropped since the last frame drawn, and when it first came. */
    static String failure;
    /**
     * The time at which the current repeated failure was first seen, in wall-clock milliseconds.
     */
    static long failingSince;

    static Bitmap draw(MyGame game, Bitmap bitmap) throws InterruptedException {
        awaitFrame(game);
        View view = contentView(game);
        try {
            if (view != null) view.draw(new Canvas(bitmap));
            // A frame that draws resets the failure, so only consecutive failures count toward the
            // one second.
            failure = null;
        } catch (RuntimeException e) {
            // The game changes scenes and pages on its timer thread (MMain.swapScene, onIdle/onEnter, page
            // image loads) while the display draws; a frame that meets images half-loaded is dropped.
            // A draw that keeps failing the same way for more than a second would end the game: it stops here.
            long now = System.currentTimeMillis();
            // A new message restarts the clock, and the same message repeating for over 1000 ms is
            // rethrown. For example, the same exception at 0 ms and again at 1200 ms throws at
            // 1200.
            if (!e.toString().equals(failure)) {
                failure = e.toString();
                failingSince = now;
            } else if (now - failingSince > 1000) {
                throw e;
            }
            System.err.println("frame dropped: " + e);
        }
        return bitmap;
    }

    /** Waits (up to 30 s) until the game's loop asks for a frame: see mayDraw. */
    static void awaitFrame(MyGame game) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!mayDraw(game)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game's loop asked for no frame in 30 s");
            }
            // Runs the main looper's pending work, which may be what the game's loop waits on
            // before it asks for a frame.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
    }

    /**
     * Stops the scene's timer, so that the caller alone runs the scene, and waits out a tick that was under way:
     * the timer's cancel lets a running tick finish, which may still be spawning units into the scene.
     */
    static void stopTimer(MyGame game, GameView scene) throws InterruptedException {
        scene.stopTimer();
        // 50 ms of running, then settle, lets a tick that was already running finish.
        run(game, 50);
        settle(game);
    }

    /**
     * Waits out a scene update under way on the timer thread (for up to 30 s): a state that a test has seen may be
     * the first thing that the update sets (startBattle sets the battle's mode, then loads the stage), and a test
     * reads the rest.
     */
    static void settle(MyGame game) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Checks every thread in the JVM once per 10 ms. Unlike waitFor, reaching 30 s just
        // returns rather than failing.
        while (Thread.getAllStackTraces().values().stream().anyMatch(LauncherMain::updating)
                && System.currentTimeMillis() < end) {
            run(game, 10);
        }
    }

    /**
     * A thread of the game's loop (a scene's timer tick, or MMain's scene swap) in an update: its innermost game frame
     * is neither runFrame, where a tick waits for a frame, nor MMain.run, where the swap waits for a scene.
     */
    static boolean updating(StackTraceElement[] stack) {
        // A thread counts when any of its frames is in GameTimerTask or MMain.run, and its
        // innermost game frame is neither runFrame nor MMain.run, where it would be waiting.
        return Arrays.stream(stack).anyMatch(e -> e.getClassName().endsWith(".GameTimerTask") || swapping(e))
                && !inner(stack).getMethodName().equals("runFrame") && !swapping(inner(stack));
    }

    /** A frame of MMain.run, the thread that swaps the scenes. */
    static boolean swapping(StackTraceElement e) {
        return e.getClassName().endsWith(".MMain") && e.getMethodName().equals("run");
    }

    /** The innermost frame of the game's own code. */
    static StackTraceElement inner(StackTraceElement[] stack) {
        // Stack traces list the innermost frame first, so findFirst gives the deepest frame in
        // this package. With no such frame, the outermost frame is used.
        return Arrays.stream(stack).filter(e -> e.getClassName().startsWith(GameView.class.getPackage().getName() + "."))
                .findFirst().orElse(stack[stack.length - 1]);
    }

    /**
     * Whether the display may draw now, as a device's draws when the game's loop asks for a frame: no thread is in an
     * update, no scene swap is about to start (one is queued and the swap's thread is not in runFrame), and a running
     * timer's tick waits in runFrame for this frame (one between two ticks may start the next at any moment); with the
     * timer stopped nothing else updates the scene.
     */
    static boolean mayDraw(MyGame game) {
        try {
            // Private fields read reflectively; a missing field fails the caller with an
            // AssertionError.
            Field waiting = MMain.class.getDeclaredField("waiting");
            Field drawDone = GameView.class.getDeclaredField("drawDone");
            waiting.setAccessible(true);
            drawDone.setAccessible(true);
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            // this game's swap thread is the newest (an earlier activity's, never destroyed, waits on)
            Thread swap = threads.keySet().stream().filter(t -> Arrays.stream(threads.get(t)).anyMatch(LauncherMain::swapping))
                    .max(Comparator.comparingLong(Thread::getId)).orElse(null);
            GameView scene = MMain.currentScene;
            // All three must hold: no thread is updating; either no swap thread exists,
            // MMain.waiting is set, or the swap thread is parked in MMain.run; and either no timer
            // runs, drawPending is set, or drawDone is false.
            return threads.values().stream().noneMatch(LauncherMain::updating)
                    && (swap == null || waiting.getBoolean(game) || !swapping(inner(threads.get(swap))))
                    && (scene == null || scene.timer == null || scene.drawPending || !drawDone.getBoolean(scene));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An exception that ended the game's timer thread, as it would end the game on a device; run() throws it. */
    static volatile Throwable timerFailure;

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            // Only exceptions whose stack passes through GameTimerTask are kept for run to
            // rethrow; all others are only printed.
            if (Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().endsWith(".GameTimerTask"))) {
                timerFailure = e;
            }
        });
    }

    /** Lets the game run for ms: idles the main looper and refreshes the display. */
    static void run(MyGame game, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // One bitmap is reused for every frame drawn in this call.
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        do {
            // Read and then cleared before throwing, so each failure is reported once.
            Throwable e = timerFailure;
            if (e != null) {
                timerFailure = null;
                throw new AssertionError("the game's timer thread ended: " + e, e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (mayDraw(game)) {
                draw(game, frame);
            }
            // Sleeps 10 ms between rounds, and the body runs at least once even when ms is 0.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Hands each touch to the scene on a frame, as a device's display takes input before it draws: the game's loop
     * waits for that frame, so no update is under way. The scene's touch handler changes what an update reads (a map
     * entered releases the stage's arrays), and an update here takes far longer than on a device.
     */
    static void tap(MyGame game, float x, float y) throws InterruptedException {
        // The down event waits for a frame, 100 ms of game time pass, and the up event waits for
        // another frame, so each event arrives while no update is running.
        awaitFrame(game);
        View view = contentView(game);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        run(game, 100);
        awaitFrame(game);
        // The up event is dated 100 ms after the down event, with the same point, so the scene
        // sees a tap rather than a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
