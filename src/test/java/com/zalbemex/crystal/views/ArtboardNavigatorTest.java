package com.zalbemex.crystal.views;

import static com.zalbemex.crystal.views.ArtboardScreenTest.imageShown;
import static com.zalbemex.crystal.views.ArtboardScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalbemex.crystal.ModelInterfaces.ConnectionListener2;
import com.zalbemex.crystal.ModelInterfaces.ServerListener;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.analytics.ArtboardNavigator;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.models.servers.WebsocketServer;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

// Prototype navigation on the artboard screen: ArtboardNavigator's back stack, its gate for unpaid users,
// and Sketch's selection moving the screen.
@RunWith(RobolectricTestRunner.class)
public class ArtboardNavigatorTest {

    private SketchMirrorStandIn sketch;
    private ActivityController<ArtboardsActivity> controller;
    private ArtboardsActivity screen;

    @Before
    public void connectAndOpenHome() throws Exception {
        ShadowChoreographer.setPaused(true);
        SketchMirrorStandIn.Document document = SketchMirrorStandIn.Document.sample();
        Artboard home = document.findArtboard("AB-1");
        Artboard profile = document.findArtboard("AB-2");
        // The test's taps at (120, 140) land on these flows, as the navigation in the first test
        // shows.
        document.addFlow(home, "to-profile", 20, 100, 200, 80, "AB-2");
        document.addFlow(profile, "to-settings", 20, 100, 200, 80, "AB-3");
        sketch = new SketchMirrorStandIn("Studio Mac", document).start();
        ServerManager.getInstance().connectToServer(new WebsocketServer(sketch.getServiceName(), sketch.getServiceInfo()));
        // The sample document has two pages. Waiting for both makes sure the manifest has arrived
        // before the screen opens.
        assertTrue(waitFor(() -> ServerManager.getInstance().getPages().size() == 2));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtboardsActivity.class);
        intent.putExtra("KEY_ARTBOARD_ID", "AB-1");
        intent.putExtra("KEY_AUTO_SELECTED", false);
        controller = Robolectric.buildActivity(ArtboardsActivity.class, intent).setup();
        screen = controller.get();
        assertTrue(waitFor(() -> imageShown(screen, "AB-1")));
    }

    @After
    public void disconnect() {
        // The controller is null when setup failed before the activity was built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ServerManager.getInstance().disconnect();
        // The result of waitFor is ignored here, so a slow disconnect does not fail a test in
        // teardown.
        waitFor(() -> ServerManager.getInstance().getServer() == null);
        sketch.close();
    }

    @Test
    public void hotspotNavigatesOneLevelThenUpsellsAndBackReturns() {
        ArtboardNavigator navigator = ArtboardNavigator.getInstance();

        tapHotspot("AB-1", 120, 140);
        assertEquals("AB-2", screen.getCurrentArtboardId());
        // One hop puts AB-1 on the back stack.
        assertTrue(navigator.hasBackStack());

        // a second level needs a subscription: the billing stand-in answers unpaid
        assertTrue(waitFor(() -> imageShown(screen, "AB-2")));
        tapHotspot("AB-2", 120, 140);
        Dialog upsell = ShadowDialog.getLatestDialog();
        assertTrue(upsell != null && upsell.isShowing());
        // alertTitle is the title view of appcompat's AlertDialog, which the upsell dialog's title
        // is read from.
        assertEquals(screen.getString(R.string.upsell_prompt_generic_title),
                ((TextView) upsell.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("AB-2", screen.getCurrentArtboardId());
        upsell.dismiss();

        // Back first pops the navigator's stack, returning to AB-1 without finishing the activity.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AB-1", screen.getCurrentArtboardId());
        assertFalse(navigator.hasBackStack());
        assertFalse(screen.isFinishing());

        // With the stack now empty, back finishes the activity.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sketchSelectionMovesTheScreenUnlessLockedAndAGoneArtboardShowsTheError() {
        ArtboardNavigator navigator = ArtboardNavigator.getInstance();

        sketch.pushCurrentArtboard("AB-4");
        assertTrue(waitFor(() -> "AB-4".equals(screen.getCurrentArtboardId())));

        // locked: the selection still arrives from Sketch, but the screen stays
        AtomicReference<String> arrived = new AtomicReference<>();
        // This listener proves that the locked selection really arrived, so the unchanged screen
        // can be blamed on the lock and not on a lost message.
        ServerListener selections = new ConnectionListener2() {
            @Override
            public void onArtboardAutoSelected(String artboardId) {
                arrived.set(artboardId);
            }
        };
        ServerManager.getInstance().addListener(selections);
        navigator.toggleLocked();
        try {
            sketch.pushCurrentArtboard("AB-5");
            assertTrue(waitFor(() -> "AB-5".equals(arrived.get())));
            // Runs anything posted in answer to the selection before checking that the screen did
            // not move.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("AB-4", screen.getCurrentArtboardId());
        } finally {
            // Unlocks again even when an assert fails, because the navigator is shared with later
            // tests.
            navigator.toggleLocked();
            ServerManager.getInstance().removeListener(selections);
        }

        // Sketch deletes the artboard on screen: the screen stays on it and shows the error layout
        SketchMirrorStandIn.Document without = SketchMirrorStandIn.Document.sample();
        // AB-4 sits on the sample document's second page; removing it there and pushing the
        // manifest deletes it.
        Page components = without.pages.get(1);
        components.artboards.remove(without.findArtboard("AB-4"));
        sketch.pushManifest(without);
        assertTrue(waitFor(() -> errorShown("AB-4")));
        assertEquals("AB-4", screen.getCurrentArtboardId());
    }

    private ArtboardFragment fragmentOf(String artboardId) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped. The pager keeps several artboard fragments,
            // and the KEY_ARTBOARD_ID argument picks the right one.
            if (fragment.getView() != null && artboardId.equals(fragment.getArguments().getString("KEY_ARTBOARD_ID"))) {
                return (ArtboardFragment) fragment;
            }
        }
        return null;
    }

    private boolean errorShown(String artboardId) {
        ArtboardFragment fragment = fragmentOf(artboardId);
        return fragment != null && fragment.getView().findViewById(R.id.layout_error).isShown();
    }

    // A single tap on the artboard at the given source (artboard) coordinates.
    private void tapHotspot(String artboardId, float x, float y) {
        FlowView flowView = fragmentOf(artboardId).getView().findViewById(R.id.artboard_imageview);
        // Waits until the view is ready, so that converting coordinates and handling the touch
        // work.
        assertTrue(waitFor(flowView::isReady));
        // Converting from artboard to view coordinates keeps the tap on the same spot at any
        // scale.
        PointF point = flowView.sourceToViewCoord(x, y);
        long now = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at the same point, which makes a single tap rather than a
        // drag or long press.
        flowView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        flowView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // Runs the looper past the double-tap timeout plus 100 ms, so a tap held back while a
        // second tap could still come is delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
