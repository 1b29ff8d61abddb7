package com.belrazo.binder.ui.splash;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start command (README), not part of the test run: {@code mvn -B test -Dtest=StartScreenshot}.
 * Launches the manifest's MAIN/LAUNCHER activity in its host (Robolectric, native graphics),
 * follows the screens it hands on to until one stays, saves that first screen to
 * target/start-screen.png and prints its path and which activity is showing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreenshot {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        assertTrue("the manifest has a MAIN/LAUNCHER activity", !launchers.isEmpty());
        Intent intent = new Intent(main).setClassName(context.getPackageName(),
                launchers.get(0).activityInfo.name);

        Activity showing = null;
        for (int hops = 0; intent != null && hops < 10; hops++) {
            Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(clazz, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            System.out.println("Started: " + clazz.getName()
                    + (activity.isFinishing() ? " (finished, handed on)" : ""));
            intent = shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing()) {
                showing = activity;
                if (intent == null) {
                    break;
                }
            }
        }
        assertNotNull("a screen stays up", showing);

        View root = showing.getWindow().getDecorView().getRootView();
        assertTrue("the screen is laid out", root.getWidth() > 0 && root.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-screen.png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Showing: " + showing.getClass().getName());
        System.out.println("Screenshot: " + out.getPath());

        // something other than a single colour was drawn
        int first = bitmap.getPixel(0, 0);
        boolean drawn = false;
        for (int y = 0; y < bitmap.getHeight() && !drawn; y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) != first) {
                    drawn = true;
                    break;
                }
            }
        }
        assertTrue("the first screen is drawn (not blank)", drawn);
    }
}
