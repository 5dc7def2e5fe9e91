/*
 * Shows the open document's pages and artboards in a searchable list whose first row is a
 * notification panel, and opens ArtboardsActivity when an artboard is tapped or auto-selected.
 * Three listeners feed it: the document callback updates the title, list and snackbar, the
 * download callback updates the menu, and the panel listener updates the first row. All three are
 * added in onResume and removed in onPause, so updates arrive only while the screen is in front.
 * The menu is rebuilt from download-manager state in onPrepareOptionsMenu, which the listeners
 * trigger through invalidateOptionsMenu. Every exit path closes the document on the page manager
 * first: back, up, deletion and a document picked from the panel.
 */
package com.zalbemex.crystal.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.zalbemex.crystal.AnalyticsEvent;
import com.zalbemex.crystal.FeedbackUtils;
import com.zalbemex.crystal.ModelInterfaces.DocumentCallback;
import com.zalbemex.crystal.ModelInterfaces.SessionCallback;
import com.zalbemex.crystal.ModelInterfaces.SessionCallbackAdapter;
import com.zalbemex.crystal.NotificationPanel;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.SnackbarUtils;
import com.zalbemex.crystal.UpsellPrompts;
import com.zalbemex.crystal.analytics.Analytics;
import com.zalbemex.crystal.analytics.DocumentDownloadManager;
import com.zalbemex.crystal.analytics.DocumentStatusManager;
import com.zalbemex.crystal.analytics.PageManager;
import com.zalbemex.crystal.analytics.SubscriptionManager;
import com.zalbemex.crystal.connections.ConnectionState;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.views.adapters.PageListAdapter;

import timber.log.Timber;

public class PagesActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /** Result extra: the offline document the user chose to open from the notification panel. */
    public static final String PAGES_ACTIVITY_RESPONSE_EXTRA_DOCUMENT_ID = "PAGES_ACTIVITY_RESPONSE_EXTRA_DOCUMENT_ID";

    /**
     * Download-manager callback. A state change only rebuilds the menu. A deleted document leaves
     * nothing to show, so the session is closed and the screen ends.
     */
    private final SessionCallback sessionCallback = new SessionCallbackAdapter() {
        @Override
        public void onDownloadStateChanged() {
            invalidateOptionsMenu();
        }


        @Override
        public void onDocumentDeleted() {
            sessionManager.closeDocument();
            finish();
        }
    };

    private NotificationPanel notificationPanel;
    /**
     * The panel is the adapter's row 0, which is why each event here notifies item 0 or scrolls to
     * position 0.
     */
    private NotificationPanel.NotificationListener notificationListener = new NotificationPanel.NotificationListener() {
        @Override
        public void onDownloadStarted() {
            adapter.refreshNotificationPanel();
            recyclerView.scrollToPosition(0);
            invalidateOptionsMenu();
        }

        @Override
        public void onStateChanged(boolean expansionChanged, boolean isOpen, int height) {
            // An expansion change can alter the row's size, so it gets a full item change and a
            // menu rebuild. Any other change notifies the same row with the PAYLOAD_VIEW_UPDATE
            // payload instead.
            if (expansionChanged) {
                adapter.notifyItemChanged(0);
                invalidateOptionsMenu();
            } else {
                adapter.notifyItemChanged(0, NotificationPanel.PAYLOAD_VIEW_UPDATE);
            }
            if (isOpen) {
                recyclerView.scrollToPosition(0);
            }
        }

        @Override
        public void onRetryRequested() {
            startDownload();
        }

        @Override
        public void onDismissed() {
            adapter.refreshNotificationPanel();
            invalidateOptionsMenu();
        }

        @Override
        public void onDocumentRequested(String documentId) {
            // The document is closed before the chosen id is handed back as RESULT_OK to the
            // activity that started this one for a result.
            sessionManager.closeDocument();
            Intent intentResult = new Intent();
            intentResult.putExtra(PAGES_ACTIVITY_RESPONSE_EXTRA_DOCUMENT_ID, documentId);
            setResult(Activity.RESULT_OK, intentResult);
            finish();
        }
    };

    private SearchView searchView;
    private RecyclerView recyclerView;
    private SubscriptionManager connectionSettings;
    private PageListAdapter adapter;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private PageManager sessionManager;
    private DocumentDownloadManager downloadManager;
    /**
     * True from onPause until the next onResume. It stops an auto-selected artboard from launching
     * ArtboardsActivity while this screen is not in front.
     */
    private boolean paused;

    private final DocumentCallback documentCallback = new DocumentCallback() {
        @Override
        public void onSessionUpdated() {
            // A DISCONNECTED state on a session update means no session remains, for example after
            // resuming, so the screen exits. Otherwise the title is the document name, or "Pages"
            // when the name is null.
            if (sessionManager.getConnectionState() == ConnectionState.DISCONNECTED) {
                Timber.w("Exiting PagesActivity after resuming and finding no session present.");
                finish();
            } else {
                if (sessionManager.getDocumentName() != null && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(sessionManager.getDocumentName());
                } else if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle("Pages");
                }
            }
        }

        @Override
        public void onPagesChanged() {
            Timber.d("notifyPagesChanged");
            adapter.refreshPages();
        }

        @Override
        public void onDocumentChanged() {
            recyclerView.scrollToPosition(0);
            invalidateOptionsMenu();
        }

        @Override
        public void onArtboardUpdated(String artboardId, String pageId) {
            adapter.updateArtboard(pageId, artboardId);
        }

        @Override
        public void onConnectionStatusChanged() {
            // The previous snackbar is passed in and the returned one replaces the field, so later
            // status changes work on the latest reference.
            snackbar = SnackbarUtils.showConnectionSnackbar(sessionManager.getConnectionStatus(), snackbar, coordinatorLayout);
        }

        @Override
        public void onArtboardAutoSelected(String artboardId) {
            if (!paused) openArtboard(artboardId, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("TIMING onCreate");

        setContentView(R.layout.activity_pages);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        sessionManager = PageManager.getInstance();
        downloadManager = DocumentDownloadManager.getInstance();
        connectionSettings = SubscriptionManager.getInstance();
        notificationPanel = DocumentStatusManager.getInstance().getNotificationPanel();

        // The adapter receives the panel and the current page list. Taps route to openArtboard
        // with autoSelected false, so they are told apart from automatic selections.
        adapter = new PageListAdapter(this, notificationPanel, sessionManager.getPages());
        adapter.setOnArtboardClickListener((page, artboard) -> onArtboardSelected(page, artboard));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(true);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Runs once per creation, not on every resume.
        showAutoSelectPrompt();
    }

    private void onArtboardSelected(Page page, Artboard artboard) {
        openArtboard(artboard.id, false);
    }

    @Override
    public void onBackPressed() {
        // Back closes the document before the default handling finishes the activity.
        sessionManager.closeDocument();
        super.onBackPressed();
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Filtering happens on every keystroke, so submitting only hides the keyboard and logs a
        // SEARCH event.
        adapter.filter(s);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        FeedbackUtils.hideKeyboard(this, searchView);
        Analytics.getInstance().logEvent(AnalyticsEvent.SEARCH);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pages_activity, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint("Search Artboards");
        searchView.setOnQueryTextListener(this);
        // Expanding or collapsing the search item toggles the adapter's search-active flag,
        // keeping it in step with whether the search field is open.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                adapter.setSearchActive(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                adapter.setSearchActive(false);
                return true;
            }
        });
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                sessionManager.closeDocument();
                finish();
                return true;
            case R.id.action_download:
                startDownload();
                return true;
            case R.id.action_delete:
                showDeleteDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogDestructive);
        builder.setTitle("Delete Document");
        builder.setMessage(String.format("Are you sure you want to delete %s from your device?", sessionManager.getDocumentName()));
        builder.setCancelable(true);
        builder.setPositiveButton("Delete", (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        downloadManager.deleteDocument();
    }

    private void startDownload() {
        // Non-subscribers get the upsell prompt instead of a download. This path is shared by the
        // menu action and the panel's retry.
        if (connectionSettings.isSubscribed()) {
            downloadManager.startDownload();
        } else {
            UpsellPrompts.showUpsellPrompt(this, 2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sessionManager.removeListener(documentCallback);
        downloadManager.removeListener(sessionCallback);
        notificationPanel.removeListener(notificationListener);
        paused = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean syncing = downloadManager.isSyncing();
        boolean downloaded = downloadManager.isDownloaded();
        // True only when the document is neither syncing nor downloaded, which selects the plain
        // download icon.
        boolean skipDownload = !syncing && !downloaded;
        boolean connected = downloadManager.isConnected();
        boolean syncError = downloadManager.hasSyncError();
        boolean hasOfflineFiles = downloadManager.hasOfflineFiles();

        MenuItem menuDownload = menu.findItem(R.id.action_download);
        MenuItem menuSync = menu.findItem(R.id.action_sync);
        MenuItem menuDelete = menu.findItem(R.id.action_delete);

        // The download item needs a connection and no sync running, while the sync item shows only
        // during a sync, so the two are never visible together.
        menuDownload.setVisible(connected && !syncing);
        menuSync.setVisible(syncing);
        menuDelete.setVisible(hasOfflineFiles);

        // Icon priority is error, then not downloaded, then downloaded. For example, syncError
        // true with downloaded true shows the error icon. If none match, the icon is left as it
        // was.
        if (syncError) {
            menuDownload.setIcon(R.drawable.ic_sync_error);
        } else if (skipDownload) {
            menuDownload.setIcon(R.drawable.ic_download);
        } else if (downloaded) {
            menuDownload.setIcon(R.drawable.ic_downloaded);
        }

        // The sync item's icon must be an Animatable drawable, or this cast throws. It is started
        // only when not already running, so repeated menu rebuilds do not restart it.
        Animatable syncDrawable = (Animatable) menuSync.getIcon();

        if (syncing) {
            if (!syncDrawable.isRunning()) {
                syncDrawable.start();
            }
        } else {
            syncDrawable.stop();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("TIMING onResume");
        // The lists are refreshed after re-registering because events fired while paused were
        // missed, since the listeners were removed in onPause.
        sessionManager.addListener(documentCallback);
        downloadManager.addListener(sessionCallback);
        notificationPanel.addListener(notificationListener);
        adapter.refreshNotificationPanel();
        adapter.refreshPages();
        paused = false;
    }

    private void showAutoSelectPrompt() {
        // The dialog appears only when the page manager says so. The two buttons write different
        // flag combinations.
        if (sessionManager.shouldShowAutoSelectPrompt()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.title_dialog_auto_select_disabled);
            builder.content(R.string.msg_dialog_auto_select_disabled);
            builder.negativeText(R.string.btn_cancel);
            builder.positiveText(R.string.btn_enable);
            builder.onNegative((dialog, action) -> onAutoSelectDeclined(dialog, action));
            builder.onPositive((dialog, action) -> onAutoSelectEnabled(dialog, action));
            builder.show();
        }
    }

    /**
     * Declining marks the enable prompt as seen and sets the dialog flag to false. Each put uses
     * its own editor and is applied asynchronously.
     */
    private void onAutoSelectDeclined(MaterialDialog dialog, DialogAction action) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("KEY_HAS_SEEN_AUTO_SELECT_ENABLE_PROMPT", true).apply();
        preferences.edit().putBoolean("KEY_HAS_SEEN_AUTO_SELECT_DIALOG", false).apply();
    }

    /**
     * Enabling turns on artboard auto-select and sets both "seen" flags to true.
     */
    private void onAutoSelectEnabled(MaterialDialog dialog, DialogAction action) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", true).apply();
        preferences.edit().putBoolean("KEY_HAS_SEEN_AUTO_SELECT_ENABLE_PROMPT", true).apply();
        preferences.edit().putBoolean("KEY_HAS_SEEN_AUTO_SELECT_DIALOG", true).apply();
    }

    /**
     * Package-private. It passes the artboard id and whether the selection was automatic as extras
     * to ArtboardsActivity.
     */
    void openArtboard(String artboardId, boolean autoSelected) {
        Timber.d("navigateWithFlow artboardId: " + artboardId + " isAutoSelect: " + autoSelected);
        Intent intent = new Intent(this, ArtboardsActivity.class);
        intent.putExtra("KEY_ARTBOARD_ID", artboardId);
        intent.putExtra("KEY_AUTO_SELECTED", autoSelected);
        startActivity(intent);
    }
}
