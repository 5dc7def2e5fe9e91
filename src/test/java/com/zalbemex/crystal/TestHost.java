package com.zalbemex.crystal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalbemex.crystal.connections.UsbStreamerService;
import com.zalbemex.crystal.services.ArtboardDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Plays the part of the Android host that Robolectric leaves out: binding UsbStreamerService hands back the
// binder of the real service, as the system would.
public final class TestHost {

    /**
     * Set by bindUsbService. Tests call the service's own callbacks (onDestroy, onStreamError) on
     * this instance, the one whose binder the app gets.
     */
    public static UsbStreamerService usbService;
    public static ArtboardDownloadService downloadService;
    /**
     * Never reset, so each onStartCommand gets a new start id across all runs: 1, 2, 3 and on.
     */
    private static int startId;
    static final List<Intent> started = new ArrayList<>();

    private TestHost() {
    }

    static void bindUsbService(Application app) {
        usbService = Robolectric.buildService(UsbStreamerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UsbStreamerService.class),
                new ComponentName(app, UsbStreamerService.class), usbService.onBind(new Intent(app, UsbStreamerService.class)));
    }

    // ArtboardDownloadService as the system runs it: binding it hands back the real service's binder...
    static void hostDownloadService(Application app) {
        downloadService = Robolectric.buildService(ArtboardDownloadService.class).create().get();
        // Starts noted before this service existed, or left in this static list by an earlier
        // host, would otherwise run on the new service.
        started.clear();
        Intent intent = new Intent(app, ArtboardDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ArtboardDownloadService.class), downloadService.onBind(intent));
    }

    // ...and starting it runs its onStartCommand (Robolectric only records a start, and records binds among the starts,
    // so TestApp notes the starts): runs the starts asked for so far.
    public static void runStartedServices() {
        // Idled first so starts the app posts to the main looper are noted before the list is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        // A start made from within onStartCommand lands in the list and runs in this same loop,
        // oldest first.
        while (!started.isEmpty()) {
            Intent intent = started.remove(0);
            if (ArtboardDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                // Flags 0: a first delivery, not a redelivery or retry.
                downloadService.onStartCommand(intent, 0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plays the network: the app's NSD discovery finds the service, and resolving it gives its host and port.
    public static void announce(NsdServiceInfo resolved) {
        // The found service carries only name and type, as discovery reports it. Host and port
        // reach the app only through onServiceResolved.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(resolved.getServiceName());
        found.setServiceType(resolved.getServiceType());
        ShadowNsdManager nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        // Lets the app's discovery register its listener for this type first. With none
        // registered, nothing is found.
        shadowOf(Looper.getMainLooper()).idle();
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(resolved.getServiceType())) {
            listener.onServiceFound(found);
        }
        // Lets the app answer onServiceFound by asking to resolve, which registers the resolve
        // listeners looked up next.
        shadowOf(Looper.getMainLooper()).idle();
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
            // the system ends a resolve request before it answers it
            try {
                // The method is private to the shadow, so it is found by name. If it is absent,
                // the call fails with IllegalStateException.
                Method end = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
                end.setAccessible(true);
                end.invoke(nsd, listener);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            listener.onServiceResolved(resolved);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time (the stand-ins answer on their own threads, and
     * the app's timers are delayed tasks), until the condition holds; at most 10 s.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms: 10 s on the looper clock, and at least as much real time from the
        // sleeps.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Lays a list out on a phone-sized screen, so that it binds its rows. */
    public static <T extends View> T layOut(T view) {
        // Exactly 1080 × 1920 px. A RecyclerView binds only the rows that fit, so rows further
        // down are not children.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The list's row whose text view textId shows name, as laid out; null if none does. */
    public static View rowNamed(RecyclerView list, int textId, String name) {
        // Laid out on each call, so rows bound since the last call are seen. A row scrolled out of
        // view gives null.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** How many of a page's artboard thumbnails show their image. */
    public static int thumbnailsShown(RecyclerView artboards) {
        layOut(artboards);
        int shown = 0;
        for (int i = 0; i < artboards.getChildCount(); i++) {
            // Every child of the list must have this view; a row without it throws
            // NullPointerException.
            ImageView thumbnail = artboards.getChildAt(i).findViewById(R.id.artboard_imageview_scrollable);
            if (thumbnail.getDrawable() != null) {
                shown++;
            }
        }
        return shown;
    }
}
