/*
 * Drives MainActivity with Robolectric and feeds it service announcements by hand. find passes a
 * name-only service to the single discovery listener, and resolve ends the matching pending
 * resolve and answers it with the address and port. idle advances the main looper in small steps
 * after each event so posted work runs before the screen is read. shownState and rows then read
 * the view flipper's child and the row names in adapter order. Tests that need a real connection
 * start a local server object and close it in finally.
 */
package com.zalbemex.crystal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn;
import com.zalbemex.crystal.views.DownloadedDocumentsFragment;
import com.zalbemex.crystal.views.MainActivity;
import com.zalbemex.crystal.views.SketchesSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

// The main screen (job 1) and finding Sketch on the Wi-Fi (job 2). The test plays the network through
// Robolectric's NsdManager: discovery finds a service, resolving it gives its address and port.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The same type the local server object announces, so discovery listeners are looked up under
     * it.
     */
    private static final String TYPE = SketchMirrorStandIn.SERVICE_TYPE;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsTheWifiListWithTheAnnouncedSketch() throws Exception {
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Studio Mac", SketchMirrorStandIn.Document.sample());
        sketch.start();
        try {
            // setup takes the activity through to resumed, so discovery is already running by the
            // first find.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.pager);
            assertTrue(activity.getSupportFragmentManager().getFragments().get(pager.getCurrentItem())
                    instanceof SketchesSearchFragment);
            // Child 0 means nothing is listed yet; once the service resolves, it switches to child
            // 1, the list.
            assertEquals(0, shownState(activity));

            find(sketch.getServiceInfo());
            resolve(sketch.getServiceInfo());

            assertEquals(1, shownState(activity));
            assertEquals(Collections.singletonList("Studio Mac"), rows(activity));

            View root = activity.getWindow().getDecorView();
            // The window is drawn into a bitmap with native graphics. More than two sampled
            // colours shows that content was rendered, not a blank fill.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            assertTrue(colours(bitmap) > 2);
        } finally {
            sketch.close();
        }
    }

    @Test
    public void discoveryListsSketchServicesByUseIgnoresOthersAndDropsLostOnes() throws Exception {
        // Stored use counts are Beta 3 and Alpha 1, so Beta is listed first although Alpha
        // resolves first. Rows show only the name inside the parentheses.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(ServerManager.buildServerCountKey(new BaseServer("Beta", "")), 3)
                .putInt(ServerManager.buildServerCountKey(new BaseServer("Alpha", "")), 1)
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NsdServiceInfo alpha = service("Sketch Mirror (Alpha)", "127.0.0.1", 4001);
        NsdServiceInfo beta = service("Sketch Mirror (Beta)", "127.0.0.1", 4003);

        // Both found before either resolves: the second waits its turn
        find(alpha);
        find(beta);
        resolve(alpha);
        // endResolve expects exactly one pending resolve for beta here, so beta's resolve must
        // have been started once alpha's was answered.
        resolve(beta);
        assertEquals(Arrays.asList("Beta", "Alpha"), rows(activity));

        NsdServiceInfo printer = service("Office Printer", "127.0.0.1", 631);
        // A name outside the expected form is never resolved, so no resolve listener is registered
        // for it.
        find(printer);
        assertTrue(nsd().getResolveListeners(printer) == null || nsd().getResolveListeners(printer).isEmpty());
        // An IPv6-only address resolves but adds no row, so the list stays the same.
        NsdServiceInfo ipv6 = service("Sketch Mirror (Gamma)", "::1", 4005);
        find(ipv6);
        resolve(ipv6);
        assertEquals(Arrays.asList("Beta", "Alpha"), rows(activity));

        for (NsdManager.DiscoveryListener listener : nsd().getDiscoveryListeners(TYPE)) {
            // Loss arrives with a name only and no host; matching by name is enough to drop
            // Alpha's row.
            listener.onServiceLost(service("Sketch Mirror (Alpha)", null, 0));
        }
        assertEquals(Collections.singletonList("Beta"), rows(activity));
    }

    @Test
    public void aSketchFoundAfterAnIpv6OnlyOneIsStillListed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NsdServiceInfo ipv6 = service("Sketch Mirror (A)", "::1", 4001);
        NsdServiceInfo ipv4 = service("Sketch Mirror (B)", "127.0.0.1", 4003);

        find(ipv6);
        find(ipv4);
        resolve(ipv6);
        resolve(ipv4);
        // The skipped IPv6 service must not stall the queue: B, found second, still resolves and
        // becomes the only row.
        assertEquals(Collections.singletonList("B"), rows(activity));
    }

    // A resolve the system gives up (too many at once, or another error) does not keep the next Sketch from the list
    @Test
    public void aSketchFoundAfterAFailedResolveIsStillListed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NsdServiceInfo failed = service("Sketch Mirror (A)", "127.0.0.1", 4001);
        NsdServiceInfo next = service("Sketch Mirror (B)", "127.0.0.1", 4003);

        find(failed);
        find(next);
        // The first resolve is removed and then failed with FAILURE_MAX_LIMIT, after which B's
        // resolve must still be requested.
        endResolve(failed).onResolveFailed(failed, NsdManager.FAILURE_MAX_LIMIT);
        resolve(next);
        assertEquals(Collections.singletonList("B"), rows(activity));
    }

    // Discovery that failed to start (the system drops its listener and says so) starts with the next main screen
    @Test
    public void discoveryThatFailedToStartStartsAgainWithTheNextMainScreen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        NsdManager.DiscoveryListener listener = nsd().getDiscoveryListeners(TYPE).get(0);
        ((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(listener);
        // With the old listener already removed, find below sees exactly one listener only if the
        // new main screen registers its own.
        listener.onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        NsdServiceInfo sketch = service("Sketch Mirror (A)", "127.0.0.1", 4001);
        find(sketch);
        resolve(sketch);
        assertEquals(Collections.singletonList("A"), rows(again));
    }

    @Test
    public void theDownloadedTabTappedFromTheWifiTabShowsItsListFully() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);

        // Tab 2 holds the downloaded documents. Tapping it straight from the first tab skips the
        // middle one, and its list must still end at full alpha.
        tabs.getTabAt(2).view.performClick();
        idle();
        Fragment downloaded = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DownloadedDocumentsFragment).findFirst().get();
        assertEquals(1f, downloaded.getView().findViewById(R.id.recycler_view).getAlpha(), 0.001f);
    }

    // Asked once on the first connection to a Mac: after a yes, the Mac's next announcement alone opens its pages
    @Test
    public void afterAYesToAutoConnectTheMacsNextAnnouncementOpensItsPages() throws Exception {
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Studio Mac", SketchMirrorStandIn.Document.sample()).start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            find(sketch.getServiceInfo());
            resolve(sketch.getServiceInfo());
            // rows idles and lays out the list so the first row exists to be clicked.
            rows(activity);
            ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
            // TestHost.await polls until the pages screen is started for result, which does not
            // happen in the same step as the click.
            assertTrue(TestHost.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
            Intent pages = shadowOf(activity).getNextStartedActivityForResult().intent;
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            // The pages intent was captured first so its result can be delivered after the prompt
            // is accepted.
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // back from the pages screen: the connection ends
            ServerManager.getInstance().disconnect();
            shadowOf(activity).receiveResult(pages, Activity.RESULT_CANCELED, null);
            // Waits for the server to be cleared so the next announcement counts as a fresh one.
            assertTrue(TestHost.await(() -> ServerManager.getInstance().getServer() == null));

            find(sketch.getServiceInfo());
            resolve(sketch.getServiceInfo());
            assertTrue(TestHost.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
            // The same dialog is still the latest, so no second prompt was shown; the announcement
            // alone started the pages screen.
            assertSame(prompt, ShadowDialog.getLatestDialog());
        } finally {
            sketch.close();
        }
    }

    @Test
    public void wifiOffShowsItsStateAndItsButtonTurnsWifiOn() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off before the activity is built, so the screen opens on child 2.
        wifi.setWifiEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, shownState(activity));
        View button = activity.findViewById(R.id.turn_on_wifi_button);
        assertTrue(button.isShown());

        assertTrue(button.performClick());
        assertTrue(wifi.isWifiEnabled());
        // the system then announces the new state
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Only after the state-changed broadcast does the screen go back to child 0 and hide the
        // button.
        assertEquals(0, shownState(activity));
        assertFalse(button.isShown());
    }

    // --- the network, played through ShadowNsdManager ---

    private static ShadowNsdManager nsd() {
        // Shadow of the application's NsdManager, where the activity's discovery and resolve
        // listeners are recorded.
        return shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
    }

    private static NsdServiceInfo service(String name, String host, int port) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        // A null host gives a name-only info, as used for lost services; the port is set only
        // together with a host.
        if (host != null) {
            info.setHost(InetAddress.getByName(host));
            info.setPort(port);
        }
        return info;
    }

    private static void find(NsdServiceInfo service) {
        // Discovery reports only the name and type, so the found info has no host or port, and the
        // app must resolve it to get them.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(service.getServiceName());
        found.setServiceType(service.getServiceType());
        idle();
        List<NsdManager.DiscoveryListener> listeners = nsd().getDiscoveryListeners(TYPE);
        // Exactly one discovery listener must be registered for the type; finding through any
        // other count fails here.
        assertEquals(1, listeners.size());
        listeners.get(0).onServiceFound(found);
        // Idles after the call so the app can react, for example by starting a resolve.
        idle();
    }

    // Ends the app's pending resolve of this service, as NsdManager does before it answers; returns its listener
    private static NsdManager.ResolveListener endResolve(NsdServiceInfo service) throws Exception {
        List<NsdManager.ResolveListener> listeners = nsd().getResolveListeners(service);
        assertEquals(1, listeners.size());
        NsdManager.ResolveListener listener = listeners.get(0);
        // removeResolveListener is not public on the shadow, so it is reached through reflection.
        Method end = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
        end.setAccessible(true);
        end.invoke(nsd(), listener);
        return listener;
    }

    // Answers the app's pending resolve of this service
    private static void resolve(NsdServiceInfo resolved) throws Exception {
        // Answers with the full info built by service, host and port included.
        endResolve(resolved).onServiceResolved(resolved);
        idle();
    }

    // --- the screen ---

    private static void idle() {
        // Five 20 ms steps move the main looper 100 ms forward in total, so delayed posts within
        // that time run in order.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static int shownState(MainActivity activity) {
        idle();
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        // 0 means nothing listed, 1 is the list and 2 is Wi-Fi off, as the tests above assert.
        return flipper.getDisplayedChild();
    }

    // The names on the list's rows as laid out, in list order
    private static List<String> rows(MainActivity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Rows are keyed by adapter position because child order need not follow list order; views
        // with no position are skipped.
        TreeMap<Integer, String> rows = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            if (position != RecyclerView.NO_POSITION) {
                rows.put(position, ((TextView) row.findViewById(R.id.sketch_server_textview)).getText().toString());
            }
        }
        // Every adapter item must be laid out as a row, so an item off screen fails the check
        // instead of going unseen.
        assertEquals(list.getAdapter().getItemCount(), rows.size());
        return new ArrayList<>(rows.values());
    }

    private static int colours(Bitmap bitmap) {
        Set<Integer> seen = new HashSet<>();
        // Samples every seventh pixel in each direction; for example, a 1080 by 1920 bitmap gives
        // 155 by 275 samples.
        for (int y = 0; y < bitmap.getHeight(); y += 7) {
            for (int x = 0; x < bitmap.getWidth(); x += 7) {
                seen.add(bitmap.getPixel(x, y));
            }
        }
        return seen.size();
    }
}
