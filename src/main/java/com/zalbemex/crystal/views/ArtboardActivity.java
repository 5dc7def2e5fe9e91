package com.zalbemex.crystal.views;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.zalbemex.crystal.PageTransformer;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.data.ArtboardStore;
import com.zalbemex.crystal.listeners.ContentListener;

public class ArtboardActivity extends android.support.v7.a.u {

    String pageId;
    private String artboardId;

    ViewPager pager;

    CoordinatorLayout coordinatorLayout;

    private Toolbar toolbar;

    Snackbar snackbar;

    ArtboardStore contentStore;

    private boolean chromeVisible;
    private int statusBarHeight;
    private final Handler handler = new Handler();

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

        contentStore = ArtboardStore.getInstance();

        a(toolbar);

        android.support.v7.a.a_2 actionBar = g();
        if (actionBar != null) {
            actionBar.b(true);
        }


        if (getIntent() != null && getIntent().hasExtra("KEY_PAGE_ID")) {
            pageId = getIntent().getStringExtra("KEY_PAGE_ID");
        }

        if (getIntent() != null && getIntent().hasExtra("KEY_ARTBOARD_ID")) {
            artboardId = getIntent().getStringExtra("KEY_ARTBOARD_ID");
        }

        pagerAdapter = new ArtboardPagerAdapter(this, f());
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new PageTransformer());

        if (pageId != null && artboardId != null) {
            int initialIndex = contentStore.getArtboardIndex(pageId, artboardId);
            if (initialIndex >= 0) {
                pager.setCurrentItem(initialIndex);
            } else {
                timber.log.Timber.e("Got weird start index");
            }
        }


        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        chromeVisible = true;

        coordinatorLayout.setOnClickListener(new ToggleChromeListener(this));

        contentStore.addListener(contentListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contentStore.removeListener(contentListener);
    }

    private final ContentListener contentListener = new ArtboardContentListener(this);

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    public void onBackPressed() {
        showChrome();
        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Schedule the first auto-hide shortly after the activity has been created
        scheduleAutoHide(100);
    }

    public void toggleChrome() {
        if (chromeVisible) {
            hideChrome();
        } else {
            showChrome();
        }
    }

    final void hideChrome() {
        android.support.v7.a.a_2 actionBar = g();
        if (actionBar != null) {
            actionBar.c();
        }
        chromeVisible = false;

        android.support.design.widget.x params = (android.support.design.widget.x) toolbar.getLayoutParams();
        params.topMargin = 0;

        handler.removeCallbacks(showChromeRunnable);
        handler.postDelayed(hideChromeRunnable, UI_ANIMATION_DELAY);
    }

    @SuppressLint("InlinedApi")
    private void showChrome() {
        // Show the system bar
        pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        chromeVisible = true;

        // Push the toolbar top margin so it isn't underneath the status bar
        android.support.design.widget.x params = (android.support.design.widget.x) toolbar.getLayoutParams();
        params.topMargin = statusBarHeight;

        // Schedule a runnable to display UI elements after a delay
        handler.removeCallbacks(hideChromeRunnable);
        handler.postDelayed(showChromeRunnable, 10);

        scheduleAutoHide(AUTO_HIDE_DELAY_MILLIS);
    }

    /**
     * Schedules the auto-hide runnable in [delay] milliseconds, canceling any
     * previously scheduled one.
     */
    private void scheduleAutoHide(int delay) {
        handler.removeCallbacks(autoHideRunnable);
        handler.postDelayed(autoHideRunnable, delay);
    }

    private static final int AUTO_HIDE_DELAY_MILLIS = 5000;
    private static final int UI_ANIMATION_DELAY = 300;
}
