/*
 * Pages through artboards in a ViewPager whose adapter and first page come from the
 * ArtboardNavigator singleton, resolved from the intent extras. A chromeVisible flag tracks the
 * toolbar and system-bar "chrome" and is mirrored into DisplaySettings; taps, the back key and
 * settings changes switch it. Hiding and showing run as runnables posted on one Handler, and each
 * call cancels the opposite pending runnable. An auto-hide is scheduled after creation and again
 * on every show. Listeners on the navigator and the display settings are added in onCreate and
 * removed in onDestroy, and menu items toggle the navigator's lock and fit-screen states.
 */
package com.zalbemex.crystal.views;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalbemex.crystal.PageTransformer;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.analytics.ArtboardNavigator;
import com.zalbemex.crystal.analytics.DisplaySettings;
import com.zalbemex.crystal.ModelInterfaces.SettingsListener;
import com.zalbemex.crystal.ModelInterfaces.ArtboardListener2;

import timber.log.Timber;

public class ArtboardsActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Taken from the intent, or looked up from the artboard id when only that is given.
     */
    String pageId;
    private String artboardId;
    /**
     * Set from the KEY_AUTO_SELECTED extra, false when the extra is absent.
     */
    boolean autoSelected;

    ViewPager pager;

    CoordinatorLayout coordinatorLayout;

    private Toolbar toolbar;

    Snackbar snackbar;

    ArtboardNavigator contentStore;

    private boolean chromeVisible;
    private int statusBarHeight;
    /**
     * Created on the thread that builds the activity, so the posted chrome runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Both chrome runnables are posted with delays, and hideChrome and showChrome each cancel the
     * other's pending one.
     */
    private final Runnable hideChromeRunnable = new HideChromeTask(this);
    private final Runnable showChromeRunnable = new ShowChromeTask(this);
    private final Runnable autoHideRunnable = new AutoHideTask(this);

    ArtboardPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_artboard);
        pager = (ViewPager) findViewById(R.id.pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        contentStore = ArtboardNavigator.getInstance();

        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // Both extras are optional; a missing one leaves its field null.
        if (getIntent() != null && getIntent().hasExtra("KEY_PAGE_ID")) {
            pageId = getIntent().getStringExtra("KEY_PAGE_ID");
        }

        if (getIntent() != null && getIntent().hasExtra("KEY_ARTBOARD_ID")) {
            artboardId = getIntent().getStringExtra("KEY_ARTBOARD_ID");
        }
        // Only the artboard id is needed to start; the page is then derived from the navigator.
        if (pageId == null && artboardId != null) {
            pageId = contentStore.findPageId(artboardId);
        }
        autoSelected = getIntent() != null && getIntent().getBooleanExtra("KEY_AUTO_SELECTED", false);

        pagerAdapter = new ArtboardPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new PageTransformer());

        // The start page is chosen only when both ids are known; a negative index is logged and
        // the pager stays on its default first item.
        if (pageId != null && artboardId != null) {
            int initialIndex = contentStore.getArtboardIndex(pageId, artboardId);
            if (initialIndex >= 0) {
                pager.setCurrentItem(initialIndex);
            } else {
                Timber.e("Got weird start index");
            }
        }


        // Looks up the platform status bar height; the value stays 0 when the resource is not
        // found and is used as the toolbar's top margin.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // The action bar starts shown, so the flag starts true to match it.
        chromeVisible = true;

        coordinatorLayout.setOnClickListener(new ToggleChromeListener(this));

        // These registrations pair with the removals in onDestroy.
        contentStore.addListener(contentListener);
        DisplaySettings.getInstance().addListener(displayListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contentStore.removeListener(contentListener);
        DisplaySettings.getInstance().removeListener(displayListener);
    }

    /**
     * Field initialisers run during construction, so this listener exists before onCreate
     * registers it.
     */
    private final ArtboardListener2 contentListener = new ArtboardContentListener(this);

    // the toolbar follows the display settings (a long press or a load error shows it); hidden system bars are applied again
    private final SettingsListener displayListener = () -> runOnUiThread(() -> {
        // toggleChrome writes the new state back to DisplaySettings; if that calls this listener
        // again, the two values already agree and no second toggle happens.
        if (DisplaySettings.getInstance().isToolbarVisible() != chromeVisible) {
            toggleChrome();
        } else if (!chromeVisible) {
            handler.post(hideChromeRunnable);
        }
    });

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        // Home closes the screen; lock and fit-screen only flip navigator state, which
        // onPrepareOptionsMenu reads back as check marks.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.lock:
                contentStore.toggleLocked();
                handled = true;
                break;
            case R.id.fit_screen:
                contentStore.toggleFitScreen();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_artboard, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are refreshed from the navigator each time the menu is prepared, so they
        // follow toggles made elsewhere.
        MenuItem lock = menu.findItem(R.id.lock);
        if (lock != null) {
            lock.setChecked(contentStore.isLocked());
        }
        MenuItem fit = menu.findItem(R.id.fit_screen);
        if (fit != null) {
            fit.setChecked(contentStore.isFitScreen());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the artboard with the given id, if the pager has it.
     */
    void showArtboard(String id) {
        // A negative index means the adapter lacks the id; then the current page and stored id
        // stay unchanged.
        int index = pagerAdapter.indexOf(id);
        if (index >= 0) {
            artboardId = id;
            // Jumps without a smooth scroll.
            pager.setCurrentItem(index, false);
        } else {
            Timber.w("No artboard to show for " + id);
        }
    }

    String getCurrentArtboardId() {
        // Resolved through the adapter from the pager's current position.
        return pagerAdapter.getArtboardId(pager.getCurrentItem());
    }

    public void onBackPressed() {
        // Back always brings the chrome back first, then uses the navigator's back stack before
        // leaving the activity.
        showChrome();
        if (contentStore.hasBackStack()) {
            contentStore.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Schedule the first auto-hide shortly after the activity has been created
        scheduleAutoHide(100);
    }

    /**
     * Decides by the local flag, not by DisplaySettings.
     */
    public void toggleChrome() {
        if (chromeVisible) {
            hideChrome();
        } else {
            showChrome();
        }
    }

    /**
     * The action bar hides at once, while the hide runnable is posted 300 ms later after any
     * pending show is cancelled; the toolbar margin is reset to 0.
     */
    final void hideChrome() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        chromeVisible = false;
        DisplaySettings.getInstance().setToolbarVisible(false);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) toolbar.getLayoutParams();
        params.topMargin = 0;

        handler.removeCallbacks(showChromeRunnable);
        handler.postDelayed(hideChromeRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * Layout flags keep content laid out beneath the system bars; the show runnable is posted 10
     * ms later after any pending hide is cancelled, and the auto-hide is restarted.
     */
    @SuppressLint("InlinedApi")
    private void showChrome() {
        // Show the system bar
        pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        chromeVisible = true;
        DisplaySettings.getInstance().setToolbarVisible(true);

        // Push the toolbar top margin so it isn't underneath the status bar
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) toolbar.getLayoutParams();
        params.topMargin = statusBarHeight;

        // Schedule a runnable to display UI elements after a delay
        handler.removeCallbacks(hideChromeRunnable);
        handler.postDelayed(showChromeRunnable, 10);

        // Each show restarts the 5 second countdown, so chrome stays up only while it keeps being
        // shown.
        scheduleAutoHide(AUTO_HIDE_DELAY_MILLIS);
    }

    /**
     * Schedules the auto-hide runnable in [delay] milliseconds, canceling any
     * previously scheduled one.
     */
    private void scheduleAutoHide(int delay) {
        // Removing first keeps at most one auto-hide pending, so repeated calls push the deadline
        // out instead of stacking.
        handler.removeCallbacks(autoHideRunnable);
        handler.postDelayed(autoHideRunnable, delay);
    }

    /**
     * How long the chrome stays up after being shown before the auto-hide fires.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 5000;
    /**
     * Delay between hiding the action bar and posting the hide runnable.
     */
    private static final int UI_ANIMATION_DELAY = 300;
}
