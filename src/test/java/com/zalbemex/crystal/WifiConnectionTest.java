package com.zalbemex.crystal;

import static com.zalbemex.crystal.TestHost.await;
import static com.zalbemex.crystal.TestHost.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionTest {
    /** The page rows shown (the notification panel's rows above them are not pages). */
    private static List<String> pageTitles(RecyclerView pages) {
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

    @Test
    public void choosingTheSketchServerConnectsAndBrowsesItsPages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Test Mac", Document.sample()).start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            List<String> events = new ArrayList<>();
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

            // The network: the Mac announces Sketch Mirror, discovery finds it and resolves its address.
            TestHost.announce(sketch.getServiceInfo());

            // Its row on the Wi-Fi tab: click it.
            Fragment wifiTab = main.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof SketchesSearchFragment).findFirst().get();
            RecyclerView servers = wifiTab.getView().findViewById(R.id.recycler_view);
            View[] row = new View[1];
            assertTrue(await(() -> {
                layOut(servers);
                for (int i = 0; i < servers.getChildCount(); i++) {
                    TextView name = servers.getChildAt(i).findViewById(R.id.sketch_server_textview);
                    if (name.getText().toString().equals("Test Mac")) {
                        row[0] = servers.getChildAt(i);
                    }
                }
                return row[0] != null;
            }));
            row[0].performClick();

            assertTrue(await(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
            assertEquals("connecting", events.get(0));
            assertEquals("stable", events.get(events.size() - 1));
            Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(PagesActivity.class.getName(), opened.getComponent().getClassName());

            PagesActivity pagesScreen = Robolectric.buildActivity(PagesActivity.class, opened).setup().get();
            RecyclerView pages = pagesScreen.findViewById(R.id.recycler_view);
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
            searchView.setQuery("prof", false);
            assertTrue(await(() -> pageTitles(pages).equals(java.util.Collections.singletonList("Screens"))));
            layOut(pages.getChildAt(0));
            RecyclerView found = pages.getChildAt(0).findViewById(R.id.recycler_view);
            assertEquals(1, found.getAdapter().getItemCount());
            searchView.setQuery("", false);
            assertTrue(await(() -> pageTitles(pages).size() == 2));
            search.collapseActionView();

            // Sketch sends a new manifest: the pages shown change.
            Document changed = Document.sample();
            changed.addArtboard(changed.addPage("PAGE-3", "Extra"), "AB-9", "Extra board", 300, 300);
            sketch.pushManifest(changed);
            assertTrue(await(() -> pageTitles(pages).size() == 3));
            assertEquals("[Screens, Components, Extra]", pageTitles(pages).toString());

            // Sketch quits: the pages screen leaves.
            sketch.close();
            assertTrue(await(pagesScreen::isFinishing));
            assertFalse(ServerManager.getInstance().getServer() != null);
        } finally {
            sketch.close();
        }
    }

    @Test
    public void pagesScreenOffersAutoSelectWhileItIsOffUntilAnswered() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(PagesActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", false).apply();
        Robolectric.buildActivity(PagesActivity.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", false));

        // turned off again after the answer: not asked again
        prefs.edit().putBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", false).apply();
        ShadowDialog.reset();
        Robolectric.buildActivity(PagesActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
