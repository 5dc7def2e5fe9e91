package com.zalbemex.crystal.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zalbemex.crystal.R;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.models.servers.WebsocketServer;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

// Job 4: the artboard screen, opened as PagesActivity opens it, shows the artboard with its image from Sketch; a swipe shows the next.
@RunWith(RobolectricTestRunner.class)
public class ArtboardScreenTest {

    private SketchMirrorStandIn sketch;

    @Before
    public void connect() throws Exception {
        sketch = new SketchMirrorStandIn("Studio Mac", SketchMirrorStandIn.Document.sample()).start();
        ServerManager.getInstance().connectToServer(new WebsocketServer(sketch.getServiceName(), sketch.getServiceInfo()));
        assertTrue(waitFor(() -> ServerManager.getInstance().getPages().size() == 2));
    }

    @After
    public void disconnect() {
        ServerManager.getInstance().disconnect();
        waitFor(() -> ServerManager.getInstance().getServer() == null);
        sketch.close();
    }

    @Test
    public void opensOnTheTappedArtboardWithItsImageAndSwipesToTheNext() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtboardsActivity.class);
        intent.putExtra("KEY_ARTBOARD_ID", "AB-2");
        intent.putExtra("KEY_AUTO_SELECTED", false);
        ArtboardsActivity screen = Robolectric.buildActivity(ArtboardsActivity.class, intent).setup().get();

        assertEquals("AB-2", screen.getCurrentArtboardId());
        assertTrue(waitFor(() -> imageShown(screen, "AB-2")));
        assertTrue(sketch.getImageRequests().stream().anyMatch(request -> request.contains("AB-2")));

        screen.pager.setCurrentItem(screen.pager.getCurrentItem() + 1, true);
        assertEquals("AB-3", screen.getCurrentArtboardId());
        assertTrue(waitFor(() -> imageShown(screen, "AB-3")));
    }

    static boolean imageShown(ArtboardsActivity screen, String artboardId) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && artboardId.equals(fragment.getArguments().getString("KEY_ARTBOARD_ID"))) {
                FlowView flowView = fragment.getView().findViewById(R.id.artboard_imageview);
                return flowView.hasImage();
            }
        }
        return false;
    }

    // Runs the main looper until the condition holds, for at most five seconds.
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
