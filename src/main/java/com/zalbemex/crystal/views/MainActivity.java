/*
 * Hosts the launcher's three tabbed lists and follows ServerManager's connection events with a
 * snackbar, dialogs and the pages screen. A stable connection opens PagesActivity once and may ask
 * about auto-connecting to that Mac; failures show an error, and a Sketch Cloud refusal asks for
 * an e-mail and password. The attempting flag tells a disconnection that cut an attempt short from
 * one that ended a working connection. When PagesActivity returns a downloaded document's id, that
 * document is opened only after the current connection has closed.
 */
package com.zalbemex.crystal.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zalbemex.crystal.AnalyticsEvent;
import com.zalbemex.crystal.DownloadStore;
import com.zalbemex.crystal.ModelInterfaces.ServerListener;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.SnackbarUtils;
import com.zalbemex.crystal.analytics.Analytics;
import com.zalbemex.crystal.analytics.DocumentDownloadManager;
import com.zalbemex.crystal.analytics.DocumentStatusManager;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.models.app.DataList;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.models.servers.WebsocketServer;

// The launcher: the Wi-Fi, Sketch Cloud and downloaded documents lists, and the connection's progress
public class MainActivity extends AppCompatActivity {
    /**
     * Request code that lets onActivityResult tell the pages screen's result apart.
     */
    private static final int REQUEST_PAGES = 1;

    private ServerManager serverManager;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    /**
     * True while PagesActivity is open; stops a second stable event from opening another one, and
     * is cleared when it returns a result.
     */
    private boolean pagesOpen;
    /**
     * Document id PagesActivity returned, waiting until no server is connected; null when nothing
     * is waiting.
     */
    private String pendingDocumentId;
    // a connection is being made: none became stable, failed or was closed on request since the last one ended
    private boolean attempting = true;

    private final ServerListener connectionListener = new ServerListener() {
        @Override
        public void onConnecting() {
            attempting = true;
            // This snackbar does not dismiss itself; it stays until the connection becomes stable,
            // fails or ends.
            snackbar = SnackbarUtils.showSnackbar(snackbar, getString(R.string.connecting), coordinatorLayout, null, null);
        }

        @Override
        public void onStable() {
            attempting = false;
            SnackbarUtils.dismissSnackbar(snackbar);
            if (!pagesOpen) {
                pagesOpen = true;
                startActivityForResult(new Intent(MainActivity.this, PagesActivity.class), REQUEST_PAGES);
                // Asked only when the pages screen opens, so each stable connection asks at most
                // once.
                askAutoConnect();
            }
        }

        @Override
        public void onNoConnection() {
            // Clearing attempting here means the disconnection that may follow does not show the
            // error a second time.
            attempting = false;
            showConnectionError();
        }

        // Raised only when Sketch Cloud refuses the sign-in (401): say so and ask again
        @Override
        public void onServerError() {
            showConnectionError();
            askForCredentials();
        }

        @Override
        public void onDisconnecting() {
            attempting = false;
        }

        @Override
        public void onCredentialsNeeded() {
            askForCredentials();
        }

        @Override
        public void onDisconnected() {
            if (attempting) {
                // the connection ended before it was made, however quickly (e.g. an invalid Sketch Cloud link)
                showConnectionError();
            } else {
                SnackbarUtils.dismissSnackbar(snackbar);
            }
            // Reset after every disconnection, so the next connection starts out counted as an
            // attempt.
            attempting = true;
            // Runs here because openPendingDocument waits for getServer() to return null, which a
            // waiting document needs before it can connect.
            openPendingDocument();
        }

        @Override
        public void onVersionCompared(boolean appNewer, String accessoryVersion, String appVersion) {
            // appNewer picks the advice: true means Sketch should be updated, false means the app;
            // both versions fill the message.
            showUsbDialog(AnalyticsEvent.SHOW_DIALOG_USB_VERSION_MISMATCH, R.string.usb_version_mismatch_title,
                    getString(appNewer ? R.string.usb_update_sketch : R.string.usb_update_app, accessoryVersion, appVersion));
        }

        @Override
        public void onUsbCorrupt() {
            showUsbDialog(AnalyticsEvent.SHOW_DIALOG_USB_CORRUPT, R.string.usb_corrupt_title, getString(R.string.usb_corrupt));
        }

        // the Mac's end says Sketch is not serving
        @Override
        public void onDisconnectRequested() {
            showUsbDialog(AnalyticsEvent.SHOW_DIALOG_USB_NO_SKETCH_SERVER, R.string.usb_no_sketch_server_title,
                    getString(R.string.usb_no_sketch_server));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SketchesSearchFragment();
                    case 1:
                        return new SketchCloudFragment();
                    default:
                        // Position 2, the last of the three pages getCount allows, is the
                        // downloaded documents list.
                        return new DownloadedDocumentsFragment();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Indexed by position, so this array must keep the same order and length as
                // getItem and getCount.
                int[] titles = {R.string.tab_wifi, R.string.tab_cloud, R.string.tab_downloaded};
                return getString(titles[position]);
            }
        });
        // all three places' views live from the start: a place made after it was told it is the visible one fades
        pager.setOffscreenPageLimit(2);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        // the pages screen's rating and e-mail rows are scheduled when a connection turns stable: the status manager
        // follows the connections from the first, after Analytics (which counts each one)
        Analytics.getInstance();
        DocumentStatusManager.getInstance();
        // The listener is added before startServices so that events raised while the services
        // start already reach it.
        serverManager = ServerManager.getInstance();
        serverManager.addListener(connectionListener);
        serverManager.startServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed so ServerManager, which outlives this activity, stops calling into a destroyed
        // one.
        serverManager.removeListener(connectionListener);
    }

    // Nothing else opens the settings and info screens
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, PrefsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_info) {
            startActivity(new Intent(this, InfoActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showConnectionError() {
        // Passing the current snackbar lets the helper replace it, so the connecting message gives
        // way to the error.
        snackbar = SnackbarUtils.showSnackbarAutoDismiss(snackbar, getString(R.string.connection_error), coordinatorLayout, null, null);
    }

    private void askForCredentials() {
        EditText email = new EditText(this);
        email.setHint(R.string.hint_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = new EditText(this);
        password.setHint(R.string.hint_password);
        // The password input type hides the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(email);
        fields.addView(password);

        new AlertDialog.Builder(this)
                .setTitle(R.string.title_sign_in)
                .setView(fields)
                .setPositiveButton(R.string.btn_sign_in, (dialog, which) ->
                        serverManager.provideCredentials(email.getText().toString(), password.getText().toString()))
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> serverManager.disconnect())
                .show();
    }

    // Asks once for each Mac on each Wi-Fi whether ServerManager may connect to it by itself when it is found
    private void askAutoConnect() {
        // Only Wi-Fi servers of the WebsocketServer kind are offered auto-connect; any other
        // server returns at once.
        if (!(serverManager.getServer() instanceof WebsocketServer)) {
            return;
        }
        WebsocketServer server = (WebsocketServer) serverManager.getServer();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        String autoConnectKey = ServerManager.buildAutoConnectKey(server, wifiManager, connectivityManager);
        // Two keys for one Mac on one network: promptedKey records that the question was asked,
        // autoConnectKey records consent.
        String promptedKey = ServerManager.buildPromptedKey(server, wifiManager, connectivityManager);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Once asked, never asked again, whatever the answer was.
        if (preferences.getBoolean(promptedKey, false)) {
            return;
        }
        // Yes stores both keys; No stores only promptedKey, so auto-connect stays off and the
        // question is not repeated.
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_auto_connect)
                .setMessage(getString(R.string.auto_connect, server.name))
                .setPositiveButton(R.string.btn_yes, (dialog, which) ->
                        preferences.edit().putBoolean(autoConnectKey, true).putBoolean(promptedKey, true).apply())
                .setNegativeButton(R.string.btn_no, (dialog, which) -> preferences.edit().putBoolean(promptedKey, true).apply())
                .show();
    }

    private void showUsbDialog(AnalyticsEvent event, int title, String message) {
        // The event is tracked before the dialog appears, so every USB problem shown is counted.
        Analytics.getInstance().track(event);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PAGES) {
            // Cleared whatever the result, so the next stable connection can open the pages screen
            // again.
            pagesOpen = false;
            // Only a successful result carrying data names a document; cancelling leaves
            // pendingDocumentId as it was.
            if (resultCode == Activity.RESULT_OK && data != null) {
                pendingDocumentId = data.getStringExtra(PagesActivity.PAGES_ACTIVITY_RESPONSE_EXTRA_DOCUMENT_ID);
                openPendingDocument();
            }
        }
    }

    // Opens the downloaded document PagesActivity asked for, once the previous connection has closed
    private void openPendingDocument() {
        // With a connection still open it waits; onDisconnected calls this again once the
        // connection has ended.
        if (pendingDocumentId == null || serverManager.getServer() != null) {
            return;
        }
        DataList<BaseServer> documents = DocumentDownloadManager.getInstance().getServerItems();
        int index = DownloadStore.indexOfServerManifest(pendingDocumentId, documents);
        // Cleared before connecting so the document is tried only once; an id no longer among the
        // downloads is dropped without a message.
        pendingDocumentId = null;
        if (index >= 0) {
            serverManager.connectToServer(documents.get(index));
        }
    }
}
