package com.mitabex.octobook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitabex.stubs.MediaHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as Android and a user do, for the start command and the job tests: starts the
 * launcher activity, follows the activities the app starts, lets the main looper run, and reads
 * what a screen shows (its texts, a PNG under target/ when printing).
 */
public class Screens {
    private final boolean print;
    private int shot;

    public Screens(boolean print) {
        this.print = print;
        MediaHost.install();
        // The device: Robolectric reports a 16 MB memory class, far below any phone the app is for.
        android.app.ActivityManager am = (android.app.ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryClass(128);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity, started as Android starts it, after its start-up work ran. */
    public Activity startApp() {
        Context context = context();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    public Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (print) System.out.println("-> start " + cls.getSimpleName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            idle(3);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activities that from has started since last asked, oldest first. */
    public static List<Intent> started(Activity from) {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) intents.add(0, intent);
        return intents;
    }

    /** Starts the activity that from started last of the given class, or returns null. */
    public Activity follow(Activity from, Class<? extends Activity> cls) {
        for (Intent intent : started(from)) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return launch(intent);
        }
        return null;
    }

    public static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** The texts of the visible TextViews under view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Prints what the activity's screen shows and saves it as a PNG, when printing. */
    public void show(Activity activity, String what) {
        if (!print) return;
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + (++shot) + ": " + activity.getClass().getSimpleName() + " — " + what);
        for (String text : texts(root)) System.out.println("   " + text);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", String.format("screen%02d-%s.png", shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("   saved " + png.getPath());
    }

    public void say(String line) {
        if (print) System.out.println(line);
    }

    /** Lets the app's background work run in real time, idling the main looper, until done holds or seconds pass. */
    public static boolean waitFor(java.util.function.BooleanSupplier done, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(0.05);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Takes an activity that finished off the screen as Android does: paused, stopped, destroyed. */
    public static void close(Activity activity) {
        ActivityController<?> controller = org.robolectric.util.ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().stop().destroy();
        idle(0.5);
    }
}
