/*
 * Robolectric tests that drive the Wi-Fi flow end to end against a local SketchMirrorStandIn
 * server. Most tests announce the server, tap its row on the main screen with tap, then replay the
 * started intent into a PagesActivity with pagesOpenedBy, and read the pages list through
 * pageTitles. They check the connection events, thumbnails, search, manifest updates and the quit
 * path, plus refused connections, failed image decoding, recycled page rows and the auto-select
 * prompt. All tests share the ServerManager singleton and the app's default SharedPreferences.
 */
package com.zalbemex.crystal;

import static com.zalbemex.crystal.TestHost.await;
import static com.zalbemex.crystal.TestHost.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdServiceInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbemex.crystal.ModelInterfaces.ServerListener;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn.Document;
import com.zalbemex.crystal.views.MainActivity;
import com.zalbemex.crystal.views.PagesActivity;
import com.zalbemex.crystal.views.SketchesSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionTest {
    /** The page rows shown (the notification panel's rows above them are not pages). */
    private static List<String> pageTitles(RecyclerView pages) {
        // A RecyclerView attaches its rows during layout, so the list is laid out before its
        // children are read. Only attached rows are counted, so titles of pages scrolled out of
        // view are missing.
        layOut(pages);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            TextView title = pages.getChildAt(i).findViewById(R.id.page_title_textview);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The Mac announces itself on the network (discovery finds it, resolving gives its address): its row is tapped. */
    private static MainActivity tap(NsdServiceInfo mac, String name) throws Exception {
        // setup() runs the activity through create, start and resume, so its fragments exist
        // before the server is announced.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.announce(mac);
        // get() throws if no SketchesSearchFragment is attached, which fails the test at this
        // point.
        Fragment wifiTab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SketchesSearchFragment).findFirst().get();
        RecyclerView servers = wifiTab.getView().findViewById(R.id.recycler_view);
        // Discovery and resolving are asynchronous, so the row is awaited and then looked up again
        // for the click.
        assertTrue(await(() -> TestHost.rowNamed(servers, R.id.sketch_server_textview, name) != null));
        TestHost.rowNamed(servers, R.id.sketch_server_textview, name).performClick();
        return main;
    }

    /** The pages screen the main screen opens once connected. */
    private static PagesActivity pagesOpenedBy(MainActivity main) throws Exception {
        // peek leaves the intent queued; the get call below consumes it, so a later call sees only
        // a newer start.
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PagesActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the intent is replayed into a
        // PagesActivity built here.
        return Robolectric.buildActivity(PagesActivity.class, opened).setup().get();
    }

    @Test
    public void choosingTheSketchServerConnectsAndBrowsesItsPages() throws Exception {
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Test Mac", Document.sample()).start();
        try {
            List<String> events = new ArrayList<>();
            // Events are recorded in arrival order. Only the first and the last are checked, so
            // other events may come between "connecting" and "stable".
            ServerManager.getInstance().addListener(new ServerListener() {
                @Override
                public void onConnecting() {
                    events.add("connecting");
                }

                @Override
                public void onStable() {
                    events.add("stable");
                }
            });
            PagesActivity pagesScreen = pagesOpenedBy(tap(sketch.getServiceInfo(), "Test Mac"));
            assertEquals("connecting", events.get(0));
            assertEquals("stable", events.get(events.size() - 1));
            RecyclerView pages = pagesScreen.findViewById(R.id.recycler_view);
            // The sample document has two pages, Screens and Components, so two titled rows means
            // both are bound.
            assertTrue(await(() -> pageTitles(pages).size() == 2));
            assertEquals("Sample Design", pagesScreen.getSupportActionBar().getTitle().toString());
            assertEquals("[Screens, Components]", pageTitles(pages).toString());

            // The first page's artboards show thumbnails downloaded from the server.
            RecyclerView artboards = pages.getChildAt(pages.getChildCount() - 2).findViewById(R.id.recycler_view);
            assertTrue(await(() -> TestHost.thumbnailsShown(artboards) == 3));
            assertTrue(sketch.getImageRequests().stream().anyMatch(path -> path.startsWith("/artboards/AB-1/")));

            // Search: only the matching artboard's page; an empty text shows all again.
            Toolbar toolbar = pagesScreen.findViewById(R.id.toolbar);
            MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
            search.expandActionView();
            SearchView searchView = (SearchView) search.getActionView();
            // The query is only set and not submitted (false); the filtering is awaited below.
            searchView.setQuery("prof", false);
            assertTrue(await(() -> pageTitles(pages).equals(java.util.Collections.singletonList("Screens"))));
            // The remaining row is laid out so that its nested artboard list is bound before its
            // adapter is read.
            layOut(pages.getChildAt(0));
            RecyclerView found = pages.getChildAt(0).findViewById(R.id.recycler_view);
            assertEquals(1, found.getAdapter().getItemCount());
            searchView.setQuery("", false);
            assertTrue(await(() -> pageTitles(pages).size() == 2));
            // The search is collapsed so that the manifest change below is checked against the
            // unfiltered list.
            search.collapseActionView();

            // Sketch sends a new manifest: the pages shown change.
            Document changed = Document.sample();
            // Adds a third page, "Extra", holding one 300 by 300 artboard, on top of the two
            // sample pages.
            changed.addArtboard(changed.addPage("PAGE-3", "Extra"), "AB-9", "Extra board", 300, 300);
            sketch.pushManifest(changed);
            assertTrue(await(() -> pageTitles(pages).size() == 3));
            assertEquals("[Screens, Components, Extra]", pageTitles(pages).toString());

            // Sketch quits: the pages screen leaves.
            sketch.close();
            assertTrue(await(pagesScreen::isFinishing));
            // After Sketch quits, the manager must hold no server.
            assertFalse(ServerManager.getInstance().getServer() != null);
        } finally {
            // On the passing path close has already run above, so here it is called a second time.
            sketch.close();
        }
    }

    // A Mac whose Sketch Mirror does not answer (the connection is refused): the main screen says it cannot connect
    @Test
    public void aMacThatRefusesTheConnectionShowsTheError() throws Exception {
        // start() is never called, so nothing serves this service info.
        NsdServiceInfo mac = new SketchMirrorStandIn("Gone Mac", Document.sample()).getServiceInfo();
        // Port 0 lets the system choose a free port, which is freed again when the socket closes.
        // For example, if 50123 is chosen, the Mac gets 50122 and the websocket is tried on 50123.
        try (ServerSocket closed = new ServerSocket(0)) {
            mac.setPort(closed.getLocalPort() - 1); // the websocket is on port + 1: nothing listens there once closed
        }
        MainActivity main = tap(mac, "Gone Mac");
        String error = main.getString(R.string.connection_error);
        // texts walks the whole view tree of the main window, so the error counts wherever it is
        // shown in that window.
        assertTrue(await(() -> texts(main.getWindow().getDecorView()).contains(error)));
    }

    // An artboard gone from Sketch's side: its image request answers an error page, which is no image. The thumbnail
    // is fetched once more, then shows the error; it is not fetched again and again. (Robolectric's own bitmaps take
    // any bytes for an image: the device's decoder is used.)
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aThumbnailThatFailsToDecodeAgainShowsItsError() throws Exception {
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Test Mac", Document.sample()).start();
        try {
            MainActivity main = tap(sketch.getServiceInfo(), "Test Mac");
            assertTrue(await(() -> ServerManager.getInstance().getPages().size() == 2));
            // The artboard is removed after the pages are loaded, so the manifest the app holds
            // still lists it while the server no longer serves its image.
            sketch.getDocument().pages.get(0).artboards.remove(0);
            RecyclerView pages = pagesOpenedBy(main).findViewById(R.id.recycler_view);
            assertTrue(await(() -> pageTitles(pages).size() == 2));
            RecyclerView artboards = pages.getChildAt(pages.getChildCount() - 2).findViewById(R.id.recycler_view);
            assertTrue(await(() -> layOut(artboards).getChildAt(0).findViewById(R.id.imageview_error).isShown()));
            // Counts the requests made before the error showed. The loop then advances 30 × 100 ms
            // of main-looper time, with short real sleeps so that background fetches can run. The
            // count must stay the same afterwards.
            long asked = sketch.getImageRequests().stream().filter(path -> path.startsWith("/artboards/AB-1/")).count();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertEquals(asked, sketch.getImageRequests().stream().filter(path -> path.startsWith("/artboards/AB-1/")).count());
        } finally {
            sketch.close();
        }
    }

    // A long document scrolled: each page row, shown again for another page, keeps one spacing between its artboards
    @Test
    public void aPageRowShownAgainForAnotherPageKeepsOneSpacing() throws Exception {
        Document document = Document.sample();
        // Adds pages PAGE-3 to PAGE-12 with one artboard each, AB-13 to AB-22, so the document has
        // twelve pages.
        for (int i = 3; i <= 12; i++) {
            document.addArtboard(document.addPage("PAGE-" + i, "Page " + i), "AB-" + (i + 10), "Board " + i, 300, 300);
        }
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Test Mac", document).start();
        try {
            RecyclerView pages = pagesOpenedBy(tap(sketch.getServiceInfo(), "Test Mac")).findViewById(R.id.recycler_view);
            assertTrue(await(() -> pageTitles(pages).contains("Page 3")));
            for (int step = 0; step < 10; step++) {
                // Ten scrolls of 600 px each recycle page rows for other pages. Every attached
                // nested list must still hold exactly one item decoration, so a decoration added
                // again on each bind would show up as 2 or more.
                pages.scrollBy(0, 600);
                for (int i = 0; i < layOut(pages).getChildCount(); i++) {
                    RecyclerView artboards = pages.getChildAt(i).findViewById(R.id.recycler_view);
                    if (artboards != null) {
                        assertEquals(1, artboards.getItemDecorationCount());
                    }
                }
            }
            // Page 12 showing proves the scrolling reached the end of the list.
            assertTrue(pageTitles(pages).contains("Page 12"));
        } finally {
            sketch.close();
        }
    }

    /**
     * Collects text depth-first, each parent before its children. The loop condition checks
     * instanceof, so views that are not groups add only their own text.
     */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void pagesScreenOffersAutoSelectWhileItIsOffUntilAnswered() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With the key never stored, opening the pages screen shows no dialog.
        Robolectric.buildActivity(PagesActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", false).apply();
        Robolectric.buildActivity(PagesActivity.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that the click's handling runs before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", false));

        // turned off again after the answer: not asked again
        prefs.edit().putBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", false).apply();
        // The dialog shown earlier would otherwise still be returned as the latest one and fail
        // the null check below.
        ShadowDialog.reset();
        Robolectric.buildActivity(PagesActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
