/*
 * Robolectric tests of opening a shared document from the SketchCloudFragment's link dialog,
 * served by SketchCloudStandIn. startCloud records a monthly subscription and registers the cloud
 * as the service; openCloudDialog taps the tab and submits a link; opened checks whether
 * MainActivity has started a PagesActivity for a result. For private shares, askedToSignIn waits
 * for the sign-in prompt and signIn fills it, both reading dialogs through
 * ShadowDialog.getLatestDialog. tearDown clears purchases and stops the cloud so that the next
 * test starts its own.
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
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.analytics.SubscriptionManager;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.models.app.DataList;
import com.zalbemex.crystal.stubs.SketchCloudStandIn;
import com.zalbemex.crystal.stubs.SketchCloudStandIn.Document;
import com.zalbemex.crystal.views.MainActivity;
import com.zalbemex.crystal.views.PagesActivity;
import com.zalbemex.crystal.views.SketchCloudFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Sketch Cloud (job 5): a share link entered in the Sketch Cloud tab's dialog opens the document from the stand-in
// service; sign-in for a private share; errors; the subscription gate.
@RunWith(RobolectricTestRunner.class)
public class SketchCloudTest {

    /**
     * Set by startCloud and stopped in tearDown; it stays null in the unpaid test, which starts no
     * cloud.
     */
    private SketchCloudStandIn cloud;

    @After
    public void tearDown() {
        BillingProcessor.clearTestPurchases();
        if (cloud != null) {
            cloud.stop();
        }
    }

    private SketchCloudStandIn startCloud(Document document) throws Exception {
        // A monthly subscription unlocks the Sketch Cloud dialog; without one the upsell replaces
        // it.
        BillingProcessor.recordTestSubscription(SubscriptionManager.SubscriptionView.MONTHLY.product.sku.id);
        cloud = new SketchCloudStandIn(document).start().useAsService();
        return cloud;
    }

    /** Taps the Sketch Cloud tab's area; answers the dialog with the link when one is given. */
    private static Dialog openCloudDialog(MainActivity main, String link) {
        SketchCloudFragment tab = (SketchCloudFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SketchCloudFragment).findFirst().get();
        // Tapping the tab's container opens the dialog, which is then the latest dialog.
        tab.getView().findViewById(R.id.container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null link leaves the dialog open and unanswered so the caller can inspect it, as the
        // unpaid test does.
        if (link != null) {
            ((EditText) dialog.findViewById(R.id.edittext_url)).setText(link);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return dialog;
    }

    /**
     * Depth-first search that keeps only views of the given type that are shown; EditText extends
     * TextView, so the same helper finds input fields.
     */
    private static void collect(View view, Class<? extends TextView> type, List<TextView> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static boolean opened(MainActivity main) {
        // Peeking does not use up the intent, so a later getNextStartedActivityForResult can still
        // take it.
        Intent next = shadowOf(main).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main).peekNextStartedActivityForResult().intent;
        // Only an intent aimed at PagesActivity counts as opened.
        return next != null && next.getComponent().getClassName().equals(PagesActivity.class.getName());
    }

    /** A private share of ann@example.com (password "secret") on the stand-in. */
    private Document startPrivateShare(String id) throws Exception {
        // One page with two artboards, marked private with a fixed sign-in.
        Document document = Document.sample(id, 1, 2);
        document.isPrivate = true;
        document.email = "ann@example.com";
        document.password = "secret";
        startCloud(document);
        return document;
    }

    /** Enters the share's link; Sketch Cloud answers UNAUTHORIZED and the sign-in prompt shows. */
    private static void askedToSignIn(MainActivity main, Document document) throws InterruptedException {
        Dialog linkDialog = openCloudDialog(main, SketchCloudStandIn.shareLink(document));
        // The link dialog is still the latest dialog until the sign-in prompt replaces it, so this
        // waits for a different dialog to show.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != linkDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Fills the sign-in prompt shown now and presses its sign-in button. */
    private static Dialog signIn(String email, String password) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        List<TextView> fields = new ArrayList<>();
        collect(prompt.getWindow().getDecorView(), EditText.class, fields);
        // Fields are taken in view-tree order: the first gets the email, the second the password.
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return prompt;
    }

    @Test
    public void shareLinkOpensTheDocumentsPagesWithThumbnails() throws Exception {
        Document document = Document.sample("abc12", 12, 2);
        startCloud(document);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        openCloudDialog(main, SketchCloudStandIn.shareLink(document));

        assertTrue(await(() -> opened(main)));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PagesActivity pagesScreen = Robolectric.buildActivity(PagesActivity.class, intent).setup().get();
        assertEquals("Sample abc12", pagesScreen.getSupportActionBar().getTitle().toString());
        RecyclerView pages = pagesScreen.findViewById(R.id.recycler_view);
        assertTrue(await(() -> texts(layOut(pages)).contains("Page 1")));
        // Document.sample with 12 gives 12 pages.
        assertEquals(12, ServerManager.getInstance().getPages().size());

        // the first page's two artboards show thumbnails downloaded from the stand-in
        RecyclerView[] artboards = new RecyclerView[1];
        assertTrue(await(() -> {
            layOut(pages);
            // Stops searching once the row titled Page 1 has been found.
            for (int i = 0; artboards[0] == null && i < pages.getChildCount(); i++) {
                TextView title = pages.getChildAt(i).findViewById(R.id.page_title_textview);
                if (title != null && title.getText().toString().equals("Page 1")) {
                    artboards[0] = pages.getChildAt(i).findViewById(R.id.recycler_view);
                }
            }
            // Both artboard rows must be laid out before their thumbnails are checked.
            if (artboards[0] == null || layOut(artboards[0]).getChildCount() != 2) {
                return false;
            }
            for (int i = 0; i < 2; i++) {
                ImageView thumbnail = artboards[0].getChildAt(i).findViewById(R.id.artboard_imageview_scrollable);
                if (thumbnail.getDrawable() == null) {
                    return false;
                }
            }
            return true;
        }));
    }

    @Test
    public void pagingFollowsTheCursorsAndPutsEachArtboardOnItsPage() throws Exception {
        // 4 pages and 12 artboards, 4 to a result: the last results end exactly at the counts
        Document document = Document.sample("pg4", 4, 3);
        // With a page size of 4, the 4 pages fit in one result, while 12 artboards take three
        // results starting at offsets 0, 4 and 8; no fourth request follows because 8 + 4 reaches
        // 12.
        startCloud(document).pageSize = 4;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        openCloudDialog(main, SketchCloudStandIn.shareLink(document));

        assertTrue(await(() -> opened(main)));
        // Every request sends the cursor just after the last one received: null first, then
        // cursor(4) and cursor(8).
        assertEquals(Arrays.asList("getPages after=null", "getDocumentPages after=null",
                "getDocumentArtboards after=null", "getDocumentArtboards after=" + cursor(4),
                "getDocumentArtboards after=" + cursor(8)), cloud.operations);
        DataList<Page> pages = ServerManager.getInstance().getPages();
        assertTrue(await(() -> pages.size() == 4));
        for (int p = 0; p < 4; p++) {
            assertEquals("Page " + (p + 1), pages.get(p).name);
            List<String> names = new ArrayList<>();
            pages.get(p).artboards.forEach(artboard -> names.add(artboard.name));
            // Page 2, for example, must hold Artboard 2.1, 2.2 and 2.3 in that order.
            assertEquals(Arrays.asList("Artboard " + (p + 1) + ".1", "Artboard " + (p + 1) + ".2",
                    "Artboard " + (p + 1) + ".3"), names);
        }
    }

    private static String cursor(int offset) {
        // Base64 of "arrayconnection:" plus the offset, so cursor(4) encodes "arrayconnection:4",
        // matching the cursors in the cloud's operation log.
        return java.util.Base64.getEncoder().encodeToString(("arrayconnection:" + offset).getBytes());
    }

    @Test
    public void privateShareAsksForSignInRefusesAWrongPasswordAndOpensWithTheRightOne() throws Exception {
        Document document = startPrivateShare("priv1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        askedToSignIn(main, document);
        // Wrong password for the private share.
        Dialog wrong = signIn("ann@example.com", "guess");

        // refused: the error shows and the prompt returns
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != wrong && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.connection_error)));
        assertFalse(opened(main));

        signIn("ann@example.com", "secret");
        assertTrue(await(() -> opened(main)));
        assertEquals("Sample priv1", ServerManager.getInstance().getManifestName());
        // the sign-in is kept for the next connection
        assertTrue(ServerManager.getInstance().hasStoredCredentials());
    }

    @Test
    public void aRevokedSignInIsForgottenAndAskedForAgain() throws Exception {
        Document document = startPrivateShare("priv2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        askedToSignIn(main, document);
        signIn("ann@example.com", "secret");
        assertTrue(await(() -> opened(main)));
        // Takes the pending intent, so opened(main) is false again before the revoked sign-in is
        // tried.
        shadowOf(main).getNextStartedActivityForResult();
        ServerManager.getInstance().disconnect();
        assertTrue(await(() -> ServerManager.getInstance().getServer() == null));

        // the session ends on Sketch Cloud's side: the stored sign-in is refused, forgotten, and asked for again
        cloud.revokeTokens();
        // Clears the recorded dialogs so getLatestDialog only sees the dialogs of this second
        // attempt.
        ShadowDialog.reset();
        askedToSignIn(main, document);
        // The refused sign-in has been dropped, and nothing opens until a new one is given.
        assertFalse(ServerManager.getInstance().hasStoredCredentials());
        assertFalse(opened(main));
    }

    @Test
    public void invalidLinkFailsWithTheErrorShown() throws Exception {
        startCloud(Document.sample("real1", 1, 1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A share id the cloud does not know, which makes the connection fail.
        openCloudDialog(main, "https://www.sketch.com/s/nosuchshare");

        String error = main.getString(R.string.connection_error);
        assertTrue(await(() -> texts(main.getWindow().getDecorView()).contains(error)));
        // A failed connection leaves ServerManager with no server.
        assertTrue(await(() -> ServerManager.getInstance().getServer() == null));
        assertFalse(opened(main));
    }

    @Test
    public void anEmptyLinkAfterAnEndedConnectionShowsTheErrorAndTheRightLinkStillOpens() throws Exception {
        Document document = Document.sample("again1", 1, 1);
        startCloud(document);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openCloudDialog(main, SketchCloudStandIn.shareLink(document));
        assertTrue(await(() -> opened(main)));
        // Takes the pages screen's intent, disconnects, and hands MainActivity a cancelled result,
        // as when that screen is closed.
        Intent pagesScreen = shadowOf(main).getNextStartedActivityForResult().intent;
        ServerManager.getInstance().disconnect();
        shadowOf(main).receiveResult(pagesScreen, Activity.RESULT_CANCELED, null);
        assertTrue(await(() -> ServerManager.getInstance().getServer() == null));

        // An empty link fails with the connection error but must not prevent the next link from
        // working.
        openCloudDialog(main, "");
        String error = main.getString(R.string.connection_error);
        assertTrue(await(() -> texts(main.getWindow().getDecorView()).contains(error)));
        openCloudDialog(main, SketchCloudStandIn.shareLink(document));
        assertTrue(await(() -> opened(main)));
    }

    @Test
    public void unpaidTheDialogIsReplacedByTheCloudUpsell() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No subscription recorded, so the tab shows the upsell, which the test inspects without
        // answering.
        Dialog dialog = openCloudDialog(main, null);

        // The upsell has no link field, which shows that the link dialog was replaced.
        assertNull(dialog.findViewById(R.id.edittext_url));
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.upsell_prompt_cloud_title)));
    }
}
