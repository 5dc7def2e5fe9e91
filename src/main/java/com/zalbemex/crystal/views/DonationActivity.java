/*
 * Donation screen where a seek bar picks a value that is snapped down to a fixed list of amounts
 * shown on the donate button. A one-time hint animation nudges the seek bar unless a preference
 * records that the user has already scrolled. Purchases go through a BillingProcessor wired to
 * this activity's billing listener; activity results reach it first, and it is released in
 * onDestroy. The shared-element enter transition, layout changes and touches are handled by
 * separate listener objects. showThankYou swaps the profile image and expands the app bar.
 */
package com.zalbemex.crystal.views;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.core.widget.NestedScrollView;
import androidx.appcompat.widget.Toolbar;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.listeners.BillingListener;

import java.util.Locale;

import timber.log.Timber;

public class DonationActivity extends androidx.appcompat.app.AppCompatActivity {

    Button donateButton;

    SeekBar amountSeekBar;

    private AppBarLayout appBar;

    Toolbar toolbar;

    NestedScrollView scrollView;

    private CollapsingToolbarLayout collapsingToolbar;

    ImageView profileImage;

    View rootView;

    ValueAnimator hintAnimator;
    SharedPreferences preferences;

    /**
     * Must stay in ascending order, because nearestAmount stops at the first entry above the
     * value.
     */
    private int[] donationAmounts = new int[] {1, 3, 5, 8, 10, 13, 15, 18, 20};

    com.anjlab.android.iab.v3.BillingProcessor billingProcessor;

    /**
     * Built at construction so it can be passed to the BillingProcessor in onCreate.
     */
    private BillingListener billingHandler = new BillingEventListener(this);

    String pendingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);

        amountSeekBar = (SeekBar) findViewById(R.id.seekBar);
        donateButton = (Button) findViewById(R.id.donate_iap_button);
        appBar = (AppBarLayout) findViewById(R.id.app_bar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        scrollView = (NestedScrollView) findViewById(R.id.scroll);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        profileImage = (ImageView) findViewById(R.id.me_imageview);
        rootView = findViewById(R.id.root_view);

        // Hook up the toolbar
        setSupportActionBar(toolbar);

        setTitle("Hi, I'm Alex");

        // Default preferences, read for the KEY_HAS_SCROLLED_DONATE flag.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        amountSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        // Animates a value from 0 up to 5 and back again
        hintAnimator = ValueAnimator.ofInt(0, 5, 0);
        // Runs for 1 s after a 4 s delay, easing in and out.
        hintAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        hintAnimator.setDuration(1000);
        hintAnimator.setStartDelay(4000);
        // Each animated value from 0 to 5 and back goes to AmountAnimatorListener.
        hintAnimator.addUpdateListener(new AmountAnimatorListener(this));

        // The flag defaults to false, so the hint plays until something stores true.
        if (!preferences.getBoolean("KEY_HAS_SCROLLED_DONATE", false)) {
            hintAnimator.start();
        }

        rootView.setOnTouchListener(new RootTouchListener(this));


        // Given this activity and its billing listener; it is released in onDestroy and receives
        // activity results in onActivityResult.
        billingProcessor = new com.anjlab.android.iab.v3.BillingProcessor(this, null, billingHandler);

        // Sets the label from the seek bar's initial progress before any user change.
        updateDonateLabel();

        donateButton.setOnClickListener(new DonateClickListener(this));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setEnterSharedElementCallback(new DonationSharedElementCallback(this));

        // The listener is attached before the transition is installed as the window's
        // shared-element enter transition.
        Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.shared_element);
        transition.addListener(new TransitionStartListener(this));
        getWindow().setSharedElementEnterTransition(transition);

        rootView.addOnLayoutChangeListener(new LayoutChangeListener(this));

        // Loads the raw image while skipping the memory and disk caches, shows a placeholder until
        // it is ready, and turns off Glide's default fade-in.
        Glide
                .with(this)
                .load(R.raw.me)
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .placeholder(R.drawable.me_preview)
                .dontAnimate()
                .into(profileImage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume");
    }

    final void updateDonateLabel() {
        int nearest = nearestAmount(amountSeekBar.getProgress());
        // Locale.ENGLISH keeps ASCII digits on any device; progress 7 gives "Donate £5 (excl
        // VAT)".
        donateButton.setText(String.format(Locale.ENGLISH, "Donate \u00a3%s (excl VAT)", nearest));
    }

    /**
     * Returns the largest amount not above the value by walking the ascending list until an entry
     * exceeds it: 12 gives 10, 25 gives 20, and any value below 1 keeps index 0 and gives 1.
     */
    int nearestAmount(int value) {
        int selected = 0;
        for (int i = 0; i < donationAmounts.length; i++) {
            if (donationAmounts[i] > value) {
                break;
            } else {
                selected = i;
            }
        }
        return donationAmounts[selected];
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly.
        finish();
    }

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

    @Override
    public void onDestroy() {
        // The billing connection is released before the activity is torn down.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult");
        // Results the billing processor does not claim fall through to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void showThankYou() {
        // A single space leaves no visible title over the image.
        collapsingToolbar.setTitle(" ");

        Glide.with(this).load(R.raw.thankyou)
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .into(profileImage);

        // Expands the app bar so the new image is in view.
        appBar.setExpanded(true);
    }

}
