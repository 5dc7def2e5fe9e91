package com.zalbemex.crystal.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalbemex.crystal.R;
import com.zalbemex.crystal.analytics.ArtboardNavigator;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

// Job 4: the artboard screen, opened as PagesActivity opens it, shows the artboard with its image from Sketch; a swipe shows the next.
@RunWith(RobolectricTestRunner.class)
public class ArtboardScreenTest {

    private SketchMirrorStandIn sketch;
    private ActivityController<ArtboardsActivity> controller;

    @Before
    public void connect() throws Exception {
        ShadowChoreographer.setPaused(true);
        sketch = new SketchMirrorStandIn("Studio Mac", SketchMirrorStandIn.Document.sample()).start();
        ServerManager.getInstance().connectToServer(new WebsocketServer(sketch.getServiceName(), sketch.getServiceInfo()));
        assertTrue(waitFor(() -> ServerManager.getInstance().getPages().size() == 2));
    }

    @After
    public void disconnect() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ServerManager.getInstance().disconnect();
        waitFor(() -> ServerManager.getInstance().getServer() == null);
        sketch.close();
    }

    @Test
    public void opensOnTheTappedArtboardWithItsImageAndSwipesToTheNext() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtboardsActivity.class);
        intent.putExtra("KEY_ARTBOARD_ID", "AB-2");
        intent.putExtra("KEY_AUTO_SELECTED", false);
        controller = Robolectric.buildActivity(ArtboardsActivity.class, intent).setup();
        ArtboardsActivity screen = controller.get();

        assertEquals("AB-2", screen.getCurrentArtboardId());
        assertTrue(waitFor(() -> imageShown(screen, "AB-2")));
        assertTrue(sketch.getImageRequests().stream().anyMatch(request -> request.contains("AB-2")));

        // Moving the pager by one makes the next artboard current at once, even while the scroll
        // animates.
        screen.pager.setCurrentItem(screen.pager.getCurrentItem() + 1, true);
        assertEquals("AB-3", screen.getCurrentArtboardId());
        assertTrue(waitFor(() -> imageShown(screen, "AB-3")));
    }

    // Sketch selecting an artboard four places away: the pager jumps to it and its page shows fully, not faded out
    @Test
    public void aJumpToAFarArtboardShowsItsPageOpaque() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtboardsActivity.class);
        intent.putExtra("KEY_ARTBOARD_ID", "AB-1");
        controller = Robolectric.buildActivity(ArtboardsActivity.class, intent).setup();
        ArtboardsActivity screen = controller.get();
        assertTrue(waitFor(() -> imageShown(screen, "AB-1")));

        sketch.pushCurrentArtboard("AB-5");
        assertTrue(waitFor(() -> imageShown(screen, "AB-5")));
        View page = flowView(screen, "AB-5");
        // Climbs from the FlowView to the pager's direct child, the page view whose alpha is
        // checked.
        while (page.getParent() != screen.pager) {
            page = (View) page.getParent();
        }
        // An alpha of 1 within 0.001 means the page after the jump is fully opaque.
        assertEquals(1f, page.getAlpha(), 0.001f);
    }

    // Fit: the toolbar's fit item switches between the whole artboard on the screen (the default; for this tall
    // artboard, its height) and its width filling the screen, and keeps the choice.
    // Share: the artboard's share item hands it to a chooser as a PNG of the app's file provider.
    @Test
    public void fitTogglesTheScaleAndPersistsAndShareHandsAPngThroughTheProvider() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the public Pictures directory lies under the external storage root
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtboardsActivity.class);
        intent.putExtra("KEY_ARTBOARD_ID", "AB-2");
        controller = Robolectric.buildActivity(ArtboardsActivity.class, intent).setup();
        ArtboardsActivity screen = controller.get();
        assertTrue(waitFor(() -> imageShown(screen, "AB-2")));
        FlowView flowView = flowView(screen, "AB-2");

        // The scale at which the whole height fits is view height over source height. For example,
        // a 500 × 1000 view with a 400 × 1600 artboard gives 0.625 to fit the height and 1.25 to
        // fill the width, so fit screen uses the smaller 0.625.
        float toHeight = flowView.getHeight() / (float) flowView.getSHeight();
        float toWidth = flowView.getWidth() / (float) flowView.getSWidth();
        assertTrue(ArtboardNavigator.getInstance().isFitScreen() && toHeight < toWidth);
        assertEquals(toHeight, flowView.getMaxScale(), 0.001f);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.fit_screen));
        // A condition that is already true runs the looper one 20 ms step, letting the click's
        // work finish.
        waitFor(() -> true);
        assertFalse(ArtboardNavigator.getInstance().isFitScreen());
        assertEquals(toWidth, flowView.getMaxScale(), 0.001f);
        // The default passed is true, so a missing key would fail; the click must have stored
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("KEY_PREF_ARTBOARD_FIT_SCREEN", true));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // Polls until the share item has started an activity.
        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent, which carries the type and the stream URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalbemex.crystal.provider", uri.getAuthority());
        // the provider's "external" root is the external storage directory (res/xml/file_provider_paths.xml)
        File png = new File(Environment.getExternalStorageDirectory(), uri.getPath().replaceFirst("^/external/", ""));
        assertTrue(png.getName().endsWith(".png") && png.isFile());
        // ImageIO decodes the file, proving it is a real image and not only a file with a .png
        // name.
        assertNotNull(ImageIO.read(png));
    }

    /**
     * Returns the artboard's FlowView from the first fragment that has a view and the matching id
     * argument, or null when there is none.
     */
    static FlowView flowView(ArtboardsActivity screen, String artboardId) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && artboardId.equals(fragment.getArguments().getString("KEY_ARTBOARD_ID"))) {
                return fragment.getView().findViewById(R.id.artboard_imageview);
            }
        }
        return null;
    }

    static boolean imageShown(ArtboardsActivity screen, String artboardId) {
        FlowView flowView = flowView(screen, artboardId);
        // False both when the artboard has no fragment with a view and when its FlowView has no
        // image yet.
        return flowView != null && flowView.hasImage();
    }

    // Runs the main looper (frames included, in 20 ms steps) until the condition holds, for at most five seconds.
    // The choreographer is paused so that an endless animation (the artboard progress bar) cannot hold idle().
    static boolean waitFor(BooleanSupplier condition) {
        ShadowChoreographer.setPaused(true);
        for (int i = 0; i < 100; i++) {
            // Advances the main looper's clock by 20 ms, so delayed posts and frames due in that
            // time run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // A real 50 ms sleep lets the socket threads work; 100 rounds give the five
                // seconds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, reporting false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Callers assert on false, except teardown, which ignores it.
        return false;
    }
}
