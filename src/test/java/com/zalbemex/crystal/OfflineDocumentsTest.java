/*
 * Robolectric tests of offline downloads, from a subscribed download on the pages screen of a
 * SketchMirrorStandIn to opening the stored document from the Downloaded tab. They also cover a
 * missing file, a failed image and its retry, the unpaid upsell, DownloadStore's metadata and
 * image files with ExportTally's count, and image moves from many threads at once. Control moves
 * through openPages (connect, build PagesActivity, wait for five thumbnails), download (menu
 * action, then run started services), and row or rowView to read the panel's first row. The panel
 * is one object shared by the app and every test. The static pagesScreens list holds the
 * controllers that destroyFinishedPagesScreens later tears down.
 */
package com.zalbemex.crystal;

import static com.zalbemex.crystal.TestHost.await;
import static com.zalbemex.crystal.TestHost.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.gson.Gson;
import com.zalbemex.crystal.NotificationPanel.DownloadState;
import com.zalbemex.crystal.analytics.DocumentDownloadManager;
import com.zalbemex.crystal.analytics.DocumentStatusManager;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.analytics.SubscriptionManager;
import com.zalbemex.crystal.connections.ConnectionMessages.AdaptiveKeyProvider;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.DownloadMetadata;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.models.servers.LocalServer;
import com.zalbemex.crystal.models.servers.WebsocketServer;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn.Document;
import com.zalbemex.crystal.views.DownloadedDocumentsFragment;
import com.zalbemex.crystal.views.MainActivity;
import com.zalbemex.crystal.views.PagesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class OfflineDocumentsTest {

    /**
     * Id under which the downloaded Document.sample() is stored, used for DownloadStore lookups;
     * its hashCode is also the id used to find the download service's notification.
     */
    private static final String DOC = "A1B2C3D4-0000-4000-8000-000000000001";

    /**
     * Static because the static openPages adds to it; destroyFinishedPagesScreens empties it after
     * each use.
     */
    private static final List<ActivityController<PagesActivity>> pagesScreens = new ArrayList<>();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Comes from the DocumentStatusManager singleton, so assertions read the same panel the
     * screens and the download service update.
     */
    private final NotificationPanel panel = DocumentStatusManager.getInstance().getNotificationPanel();

    @After
    public void clearPurchases() {
        // Drops subscriptions recorded by recordTestSubscription, so the unpaid test finds no
        // purchase whatever order the tests run in.
        BillingProcessor.clearTestPurchases();
    }

    @Test
    public void downloadFromPagesScreenIsListedAfterRestartAndOpensOffline() throws Exception {
        // A yearly subscription unlocks downloading; without one the download action shows the
        // upsell instead, as unpaidDownloadShowsTheOfflineUpsell checks.
        BillingProcessor.recordTestSubscription(SubscriptionManager.SubscriptionView.YEARLY.product.sku.id);
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Test Mac", Document.sample()).start();
        try {
            PagesActivity pagesScreen = openPages(sketch);
            List<String> rows = new ArrayList<>();
            // Added before the download starts so the recorder sees every progress step, not only
            // the final state.
            panel.addListener(new RowRecorder(pagesScreen, rows));

            download(pagesScreen);
            assertTrue(await(() -> panel.getDownloadState() == DownloadState.DOWNLOAD_SUCCESS));
            // the row's bar and the service's notification move together, image by image
            for (int done = 1; done < 5; done++) {
                // Each step adds 20 percent of five images; after two images, for example, the
                // entry reads "Downloading Sample Design 40% | 2/5". Steps 1 to 4 are checked, and
                // the failing message lists every recorded row.
                assertTrue(rows.toString(), rows.contains("Downloading Sample Design " + done * 20 + "% | " + done + "/5"));
            }
            assertEquals("Downloaded | Sample Design is available offline. Tap to open it.", row(pagesScreen));
            // Every artboard AB-1 to AB-5 needs at least one image request whose path starts with
            // its prefix.
            for (int i = 1; i <= 5; i++) {
                String artboard = "/artboards/AB-" + i + "/";
                assertTrue(sketch.getImageRequests().stream().anyMatch(path -> path.startsWith(artboard)));
            }
            // Once the download has succeeded, no service notification remains under the
            // document's id.
            assertNull(notification());
        } finally {
            sketch.close();
        }
        // Closing the Mirror makes ServerManager drop its server, which finishes the pages screen
        // that was using it.
        assertTrue(await(() -> ServerManager.getInstance().getServer() == null));
        // Finished screens are destroyed before the restart so that they stop listening to the
        // app.
        destroyFinishedPagesScreens();

        // a restart: the list is read back from storage; Sketch is gone, the document opens from the files
        restartDownloadManager();
        PagesActivity offline = openFromDownloadedTab("Sample Design");
        // With the Mirror closed, the document can only be served from stored files, so the server
        // has to be a LocalServer.
        assertTrue(ServerManager.getInstance().getServer() instanceof LocalServer);
        assertEquals("Sample Design", offline.getSupportActionBar().getTitle().toString());
        RecyclerView pages = offline.findViewById(R.id.recycler_view);
        assertTrue(await(() -> thumbnailsShown(pages) == 5));
    }

    @Test
    public void missingFileIsCountedOfflineAndDeleteRemovesTheDocument() throws Exception {
        BillingProcessor.recordTestSubscription(SubscriptionManager.SubscriptionView.YEARLY.product.sku.id);
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Test Mac", Document.sample()).start();
        try {
            download(openPages(sketch));
            assertTrue(await(() -> panel.getDownloadState() == DownloadState.DOWNLOAD_SUCCESS));
        } finally {
            sketch.close();
        }
        assertTrue(await(() -> ServerManager.getInstance().getServer() == null));
        destroyFinishedPagesScreens();
        // getImageFile is called with any name only to reach the document's image folder through
        // getParentFile.
        File images = DownloadStore.getImageFile(app, DOC, "x").getParentFile();
        // Five files, one per artboard of the sample; deleting one leaves 1 of 5 missing.
        assertEquals(5, images.list().length);
        assertTrue(new File(images, images.list()[0]).delete());

        PagesActivity offline = openFromDownloadedTab("Sample Design");
        // Opened from storage, the state is DOCUMENT_ERROR_MISSING_FILES rather than the
        // download's error state, so the row asks to connect instead of to tap.
        assertTrue(await(() -> panel.getDownloadState() == DownloadState.DOCUMENT_ERROR_MISSING_FILES));
        assertEquals("Missing files | 1 of 5 files are missing. Connect to Sketch to download them again.", row(offline));

        Menu menu = ((Toolbar) offline.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        menu.performIdentifierAction(R.id.action_delete, 0);
        // Idling the main looper lets the menu action show its confirmation dialog before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming finishes the screen and removes the download from storage and from the
        // download manager's server list.
        assertTrue(await(offline::isFinishing));
        assertEquals(0, DownloadStore.loadAllMetadata(app).size());
        assertFalse(DownloadStore.hasMetadata(app, DOC));
        assertEquals(0, DocumentDownloadManager.getInstance().getServers().size());
    }

    @Test
    public void failedImageShowsErrorAndItsRowRetries() throws Exception {
        BillingProcessor.recordTestSubscription(SubscriptionManager.SubscriptionView.YEARLY.product.sku.id);
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Test Mac", Document.sample()).start();
        try {
            PagesActivity pagesScreen = openPages(sketch);
            // the Mac's image server breaks off its answers
            sketch.failImages(true);
            download(pagesScreen);
            assertTrue(await(() -> panel.getDownloadState() == DownloadState.DOWNLOAD_ERROR_MISSING_FILES));
            // Any count from 1 to 5 is accepted because the number of failed images is not fixed;
            // the row text is the failure message.
            assertTrue(row(pagesScreen), row(pagesScreen).matches(
                    "Missing files \\| [1-5] of 5 files are missing\\. Tap to download them again\\."));

            sketch.failImages(false);
            // Clicking the error row starts a retry; the images now succeed once the started
            // service runs.
            rowView(pagesScreen).performClick();
            TestHost.runStartedServices();
            assertTrue(await(() -> panel.getDownloadState() == DownloadState.DOWNLOAD_SUCCESS));
        } finally {
            sketch.close();
        }
    }

    @Test
    public void unpaidDownloadShowsTheOfflineUpsell() throws Exception {
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Test Mac", Document.sample()).start();
        try {
            PagesActivity pagesScreen = openPages(sketch);
            download(pagesScreen);
            // With no subscription recorded, the download action shows the offline upsell and
            // starts no service, leaving the state at NONE and nothing stored.
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            assertTrue(texts(prompt.getWindow().getDecorView()).contains(app.getString(R.string.upsell_prompt_offline_title)));
            assertTrue(TestHost.started.isEmpty());
            assertEquals(DownloadState.NONE, panel.getDownloadState());
            assertFalse(DownloadStore.hasMetadata(app, DOC));
        } finally {
            sketch.close();
        }
    }

    @Test
    public void storeWritesReadsAndDeletesDownloadsAndTallyCountsTheirFiles() throws Exception {
        // A1 lists the files full and fixed, and A2 lists none; the tally below expects three
        // images from this.
        ManifestContent manifest = new Gson().fromJson("{\"id\":\"DOC-1\",\"name\":\"Doc\",\"fileID\":7,\"contents\":"
                + "{\"pages\":[{\"id\":\"P1\",\"name\":\"Page\",\"artboards\":["
                + "{\"id\":\"A1\",\"name\":\"One\",\"width\":100,\"height\":100,\"files\":[\"full\",\"fixed\"]},"
                + "{\"id\":\"A2\",\"name\":\"Two\",\"width\":50,\"height\":80}]}]}}", ManifestContent.class);
        assertTrue(DownloadStore.writeMetadata(app, "DOC-1", manifest));
        // an older version's download: a manifest only
        File legacy = new File(DownloadStore.getDownloadDir(app, "DOC-0"), "manifest.json");
        try (FileWriter out = new FileWriter(legacy)) {
            out.write("{\"id\":\"DOC-0\",\"name\":\"Old\",\"contents\":{\"pages\":[]}}");
        }

        DownloadMetadata read = DownloadStore.loadMetadata(app, "DOC-1");
        assertEquals(75, read.appVersion);
        assertEquals("Doc", read.manifest.name);
        assertEquals("Two", read.manifest.contents.pages.get(0).artboards.get(1).name);
        // The manifest-only folder reads back with appVersion 1, and loadAllMetadata lists both
        // downloads.
        assertEquals(1, DownloadStore.loadMetadata(app, "DOC-0").appVersion);
        assertEquals(2, DownloadStore.loadAllMetadata(app).size());
        assertTrue(DownloadStore.hasMetadata(app, "DOC-0"));
        // each read closes its file: listing the downloads again and again leaves no more files open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 200; i++) {
            DownloadStore.loadAllMetadata(app);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 50);

        // A1 has a full and a fixed image, A2 (no files listed) a full one
        AdaptiveKeyProvider keys = new AdaptiveKeyProvider(read);
        // A1 gives two images and A2 one full image, so 3 in total; no image file exists yet, so
        // all 3 are missing.
        ExportTally tally = ExportTally.count(read.manifest, keys);
        assertEquals(3, tally.total);
        assertEquals(3, tally.missing);
        Artboard a1 = read.manifest.contents.pages.get(0).artboards.get(0);
        for (String file : new String[] {"full", "fixed"}) {
            // Names come from ImageRequest with the same key provider, so they match the files
            // that ExportTally looks for.
            File image = DownloadStore.getImageFile(app, "DOC-1",
                    ImageRequest.create(a1, ImageRequest.fromFileName(file), keys).getFileName());
            // mkdirs returns false when the folder already exists, so either result is accepted.
            assertTrue(image.getParentFile().mkdirs() || image.getParentFile().isDirectory());
            assertTrue(image.createNewFile());
        }
        tally = ExportTally.count(read.manifest, keys);
        assertEquals(3, tally.total);
        // Only A2's full image is still absent after A1's two files are created.
        assertEquals(1, tally.missing);
        assertTrue(tally.hasMissing());

        // Deleting removes the images too, so all 3 count as missing again and only DOC-0 is still
        // listed.
        assertTrue(DownloadStore.deleteDownload(app, "DOC-1"));
        assertFalse(DownloadStore.hasMetadata(app, "DOC-1"));
        assertEquals(3, ExportTally.count(read.manifest, keys).missing);
        assertEquals(1, DownloadStore.loadAllMetadata(app).size());
    }

    @Test
    public void imagesSavedAtOnceAllReachANewDocumentFolder() throws Exception {
        // the download saves its images on several threads; the first ones create the document's image folder
        for (int round = 0; round < 10; round++) {
            // A new id each round means the image folder does not exist yet, so every round races
            // to create it.
            String document = "DOC-R" + round;
            // All eight tasks wait on this latch and start together, which makes their folder
            // creation overlap.
            CountDownLatch start = new CountDownLatch(1);
            List<Future<Boolean>> moves = new ArrayList<>();
            ExecutorService savers = Executors.newFixedThreadPool(8);
            for (int i = 0; i < 8; i++) {
                // Each task moves its own temporary file out of the cache folder.
                File cached = File.createTempFile("image", null, app.getCacheDir());
                moves.add(savers.submit(() -> {
                    start.await();
                    return DownloadStore.moveImage(app, document, cached.getName(), cached.getPath());
                }));
            }
            start.countDown();
            for (Future<Boolean> move : moves) {
                // Every move has to report success; get also rethrows any exception from a task,
                // wrapped in an ExecutionException.
                assertTrue(move.get());
            }
            savers.shutdown();
        }
    }

    // --- the screens ---

    /** Main screen up, the app connects to the stand-in (as choosing its row does) and opens the pages screen. */
    private static PagesActivity openPages(SketchMirrorStandIn sketch) throws Exception {
        // setup() runs the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerManager.getInstance().connectToServer(new WebsocketServer(sketch.getServiceName(), sketch.getServiceInfo()));
        // MainActivity opens the pages screen with startActivityForResult; its intent is then used
        // to build the PagesActivity directly.
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        ActivityController<PagesActivity> controller = Robolectric.buildActivity(PagesActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        pagesScreens.add(controller);
        PagesActivity pagesScreen = controller.get();
        RecyclerView pages = pagesScreen.findViewById(R.id.recycler_view);
        // Returns only once all five artboard thumbnails have drawables.
        assertTrue(await(() -> thumbnailsShown(pages) == 5));
        return pagesScreen;
    }

    /** The system destroys a pages screen that finished (its server closed): it stops listening to the app. */
    private static void destroyFinishedPagesScreens() {
        for (ActivityController<PagesActivity> controller : pagesScreens) {
            // Only screens whose server has closed are destroyed; the rest are simply dropped from
            // the list.
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
        pagesScreens.clear();
    }

    /** The download action of the pages screen's menu; the host runs the service it starts. */
    private static void download(PagesActivity pagesScreen) {
        Menu menu = ((Toolbar) pagesScreen.findViewById(R.id.toolbar)).getMenu();
        // Checks that the action is offered before the test triggers it.
        assertTrue(menu.findItem(R.id.action_download).isVisible());
        menu.performIdentifierAction(R.id.action_download, 0);
        TestHost.runStartedServices();
    }

    /** A new start of the app's download list: it reads the downloads back from storage. */
    private static void restartDownloadManager() throws ReflectiveOperationException {
        // The field is private and static, so it is made accessible and set with a null receiver.
        Field instance = DocumentDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A new main screen, its Downloaded tab: clicks the document's row and opens the pages screen it asks for. */
    private static PagesActivity openFromDownloadedTab(String name) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadedDocumentsFragment tab = (DownloadedDocumentsFragment) main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof DownloadedDocumentsFragment).findFirst().get();
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // Waits until the list has loaded the stored download and shows a row whose server text
        // matches the name.
        assertTrue(await(() -> TestHost.rowNamed(list, R.id.sketch_server_textview, name) != null));
        TestHost.rowNamed(list, R.id.sketch_server_textview, name).performClick();
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        return Robolectric.buildActivity(PagesActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .setup().get();
    }

    /**
     * Counts artboard image views that have a drawable across the laid-out page rows; rows that
     * are not laid out are not counted.
     */
    private static int thumbnailsShown(RecyclerView pages) {
        // Lists are laid out first so their child views exist before they are counted.
        layOut(pages);
        int shown = 0;
        for (int i = 0; i < pages.getChildCount(); i++) {
            RecyclerView artboards = pages.getChildAt(i).findViewById(R.id.recycler_view);
            // Rows without an inner artboard list are skipped.
            if (artboards == null) {
                continue;
            }
            layOut(artboards);
            for (int j = 0; j < artboards.getChildCount(); j++) {
                ImageView thumbnail = artboards.getChildAt(j).findViewById(R.id.artboard_imageview_scrollable);
                if (thumbnail != null && thumbnail.getDrawable() != null) {
                    shown++;
                }
            }
        }
        return shown;
    }

    // --- the notification row and the service's notification ---

    /** The panel's download row as the pages screen binds it. */
    private View rowView(Activity host) {
        // Builds and binds a new holder for position 0 inside a FrameLayout parent, so it shows
        // the panel's current state each time it is called.
        RecyclerView.ViewHolder holder = panel.onCreateViewHolder(new FrameLayout(host), panel.getItemViewType(0));
        panel.onBindViewHolder(host, holder, 0);
        return holder.itemView;
    }

    /**
     * Joins the title, then " N%" when the row has a progress bar, then " | subtitle" when the
     * subtitle is not empty; a finished download gives "Downloaded | Sample Design is available
     * offline. Tap to open it.".
     */
    private String row(Activity host) {
        View view = rowView(host);
        ProgressBar bar = view.findViewById(R.id.progress_bar);
        TextView subtitle = view.findViewById(R.id.textview_subtitle);
        return ((TextView) view.findViewById(R.id.textview_title)).getText()
                + (bar != null ? " " + bar.getProgress() + "%" : "")
                + (subtitle != null && subtitle.length() > 0 ? " | " + subtitle.getText() : "");
    }

    /** The download service's notification, or null when there is none. */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id DOC.hashCode(); null means none is posted under
        // it.
        return shadowOf(manager).getNotification(DOC.hashCode());
    }

    /** Notes the download row and the notification's progress each time the panel changes. */
    private class RowRecorder implements NotificationPanel.NotificationListener {
        private final Activity host;
        private final List<String> rows;

        RowRecorder(Activity host, List<String> rows) {
            this.host = host;
            this.rows = rows;
        }

        private void note() {
            // Only progress states are recorded, so the list holds download steps alone.
            if (panel.getDownloadState() == DownloadState.DOWNLOAD_PROGRESS) {
                Notification shown = notification();
                // Adds the notification's progress as "done/max", or "-" when there is none, after
                // the row text.
                rows.add(row(host) + " | " + (shown == null ? "-" : shown.extras.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
            }
        }

        @Override
        public void onDownloadStarted() {
            note();
        }

        @Override
        public void onDismissed() {
        }

        @Override
        public void onRetryRequested() {
        }

        @Override
        public void onDocumentRequested(String documentId) {
        }

        @Override
        public void onStateChanged(boolean stateChanged, boolean animate, int position) {
            note();
        }
    }

    /**
     * Collects the text of every TextView under the view, depth first, whether or not it is shown.
     */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
