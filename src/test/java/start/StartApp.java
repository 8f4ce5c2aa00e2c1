package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs the app on Robolectric as its host: starts the local server, fires the manifest's launcher intent
 * (ShowApp + the launcher activity), lets the app run, prints each activity it reaches with its visible texts and
 * saves a PNG of each screen under target/screens/. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        server.ShowyuServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity comes from the manifest's launcher entry, not a name written here.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        Activity current = controller.get();
        File dir = new File("target/screens");
        dir.mkdirs();
        int screen = 0;
        show(current, dir, ++screen);
        // Runs 15 s after the first screen. Each new activity moves the end to 5 s after it
        // appears.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Real time passes for work off the main thread. The main looper's clock moves on by
            // the same 100 ms, so its delayed messages run.
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each started intent is built here as a new activity. The activity that started it is
            // neither finished nor watched again.
            Intent next = Shadows.shadowOf(current).getNextStartedActivity();
            if (next != null) {
                current = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                show(current, dir, ++screen);
                end = System.currentTimeMillis() + 5000;
            }
        }
        // A last snapshot catches changes made after the latest new screen appeared.
        show(current, dir, ++screen);
    }

    private static void show(Activity activity, File dir, int screen) throws Exception {
        // Runs pending main-thread work, so texts and views are current before reading them.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen " + screen + ": " + activity.getClass().getName() + texts);
        // A fixed 480 by 800 layout matches the bitmap, so every PNG has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // No frame is drawn here between screens, so the drawing time stands still and view animations (the fragment
        // switch's fades) never move on: the removed splash view would stay on top, fully opaque. The first draw
        // starts them; ending them shows the screen as it is once they are over.
        root.draw(canvas);
        settle(root);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Back to fully transparent, so nothing from the first pass, drawn while animations were
        // in place, shows through.
        bitmap.eraseColor(0);
        root.draw(canvas);
        File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    private static void settle(View view) {
        // Ends running view animations and drops children kept only for a disappearing transition,
        // down the whole tree.
        if (view.getAnimation() != null) view.clearAnimation();
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) settle(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
