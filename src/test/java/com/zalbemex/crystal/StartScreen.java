/*
 * Builds the launcher Activity named in the app's manifest under Robolectric with native graphics,
 * after starting a SketchMirrorStandIn that serves the sample document, and has TestHost.announce
 * hand that sketch's service info to the app's NSD listeners. The main looper is then run for
 * about a second of real time, after which the decor view's visible texts are printed and the view
 * is drawn into a PNG. The sketch is closed in the finally block whether the run succeeds or
 * throws.
 */
package com.zalbemex.crystal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbemex.crystal.stubs.SketchMirrorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The README's start command: launches the manifest's launcher Activity with a stand-in Sketch on the Wi-Fi,
// prints the texts on its screen and saves a picture of it to target/screen.png. Not part of the test run.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolved through the package manager; if no launcher Activity is declared this is null
        // and the next line throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Studio Mac", SketchMirrorStandIn.Document.sample());
        sketch.start();
        try {
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Announced only after setup, because announce delivers to the discovery listeners
            // registered at that moment, and a listener registered later would miss it.
            TestHost.announce(sketch.getServiceInfo());
            // idle() runs queued tasks without moving the clock; the 50 ms sleeps give the
            // sketch's own threads time to answer, and 20 rounds come to about 1 s.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Uses the size the decor view got when setup made it visible; a zero width or height
            // makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved to " + file.getAbsolutePath());
        } finally {
            sketch.close();
        }
    }

    /**
     * Walks depth first in child order; an invisible or gone view hides its whole subtree, and
     * empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
