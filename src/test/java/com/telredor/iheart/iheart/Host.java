package com.telredor.iheart.iheart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ServerStandIn;

/**
 * The host's part of a run, as Android would do it: builds each screen the app starts, runs the
 * work posted to the main thread, waits for the app's own threads, and reads, taps and photographs
 * the screen in front (a dialog included).
 */
public final class Host {
    private Host() {}

    /** What the app has started, in order: its screens, system requests and choosers. */
    public static final java.util.List<Intent> started = new java.util.ArrayList<>();

    private static final java.util.List<ActivityController<? extends Activity>> open = new java.util.ArrayList<>();

    private static Object application;

    public static MainActivity launch() {
        started.clear();
        // Each test has a new application; controllers left from the earlier test are dropped, not
        // destroyed.
        if (application != RuntimeEnvironment.getApplication()) open.clear(); // screens of an earlier test
        application = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        open.add(controller);
        MainActivity main = controller.setup().visible().get();
        settle();
        return main;
    }

    /**
     * Runs the app until, for half a second, it has started no screen and waited for no server
     * answer, and it is making no report (60 s at most).
     */
    public static void settle() {
        // quietSince restarts whenever a screen starts or the server is busy; a report in progress
        // also keeps the loop going, all capped by the 60 s deadline.
        long deadline = System.currentTimeMillis() + 60000, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline
                && (System.currentTimeMillis() - quietSince < 500 || AppController.creatingReport)) {
            // Advances the main looper's clock by 50 ms so posted and delayed work runs.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // Finished screens go before new ones start, as Android would do.
            destroyFinished();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(next);
                quietSince = System.currentTimeMillis();
            }
            if (ServerStandIn.busy()) quietSince = System.currentTimeMillis();
            try {
                // Real time must pass for the app's threads and the server to progress; quiet is
                // measured on the wall clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Android destroys a screen that finished. */
    private static void destroyFinished() {
        // Iterates over a copy because controllers are removed inside the loop.
        for (ActivityController<? extends Activity> controller : new java.util.ArrayList<>(open)) {
            if (controller.get().isFinishing()) {
                open.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        started.add(intent);
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            // the system asks the user, who says yes
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
            return;
        }
        if (intent.getComponent() == null) return; // a chooser: the user picks a mail app
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
            open.add(controller);
            controller.setup().visible();
            // Work the new screen posted runs before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until condition holds, for 20 s at most. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        // Each round settles, so the condition is checked after a quiet half second; the 20 s
        // limit is checked between rounds, one of which may take up to 60 s.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            settle();
        }
        return true;
    }

    /** Whether the field wears the error background the screens give a wrong entry. */
    public static boolean marked(int field) {
        android.graphics.drawable.Drawable background = front().findViewById(field).getBackground();
        return background != null && shadowOf(background).getCreatedFromResId() == R.drawable.textbox_error;
    }

    public static Activity front() {
        // The screen that last set AppController.current_activity, not Robolectric's own record of
        // the front activity.
        return AppController.current_activity;
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest, so only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks the shown view with this text, in the dialog when one is showing. */
    public static void tap(String text) {
        // While a dialog shows, taps reach only the dialog.
        View root = dialog() != null ? dialog().getWindow().getDecorView() : front().getWindow().getDecorView();
        View view = find(root, text);
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\" on " + front().getClass().getSimpleName());
        view.performClick();
        settle();
    }

    /** Types text into the shown field whose hint is hint. */
    public static void type(String hint, String text) {
        // find matches a field by its hint in parentheses, the way screen() prints an empty field.
        EditText field = (EditText) find(front().getWindow().getDecorView(), "(" + hint + ")");
        if (field == null) throw new AssertionError("no field \"" + hint + "\" on " + front().getClass().getSimpleName());
        // No settle: typing starts nothing, and the next tap runs the app.
        field.setText(text);
    }

    private static View find(View view, String text) {
        // A hidden view hides everything under it.
        if (!view.isShown()) return null;
        if (view instanceof EditText && text.equals("(" + ((EditText) view).getHint() + ")")) return view;
        // A text matches only when clickable, so a plain label with the same words is passed over;
        // the contents of a field never match.
        if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText()) && view.isClickable()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every shown text of the screen in front, then of the dialog over it, one a line. */
    public static String screen() {
        StringBuilder out = new StringBuilder();
        texts(front().getWindow().getDecorView(), out);
        if (dialog() != null) texts(dialog().getWindow().getDecorView(), out.append("[dialog]\n"));
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses, the form type() looks for.
            if (text.length() > 0) out.append(text.getText()).append('\n');
            else if (text.getHint() != null) out.append('(').append(text.getHint()).append(")\n");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Writes target/screenshots/NAME.png: the screen in front with its dialog drawn over it. */
    public static File shot(String name) throws Exception {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View over = dialog().getWindow().getDecorView();
            // The dialog is drawn centred over the screen, as its window would be.
            canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        File file = new File("target/screenshots/" + name + ".png");
        // The folder is made on first use; an earlier shot of the same name is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
