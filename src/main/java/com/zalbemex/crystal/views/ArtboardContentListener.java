/*
 * Turns the navigator's callbacks into changes on the artboard screen, posting every view change
 * to the UI thread. A stack of visited artboard ids lets prototype navigation go back: following a
 * link pushes the artboard being left, going back pops it, and a selection made in Sketch clears
 * it. Blocked navigation opens an upsell prompt; lock and fit changes rebuild the options menu;
 * connection losses are only logged.
 */
package com.zalbemex.crystal.views;

import com.zalbemex.crystal.ModelInterfaces.ArtboardListener2;
import com.zalbemex.crystal.UpsellPrompts;
import com.zalbemex.crystal.models.Flow;

import java.util.ArrayDeque;
import java.util.Deque;

import timber.log.Timber;

/**
 * The artboard screen's reactions to the navigator: new pages, Sketch's selection, prototype navigation,
 * lock and fit.
 */
class ArtboardContentListener implements ArtboardListener2 {

    private final ArtboardsActivity activity;

    // the artboards prototype navigation came from, to go back to
    private final Deque<String> visited = new ArrayDeque<>();

    ArtboardContentListener(ArtboardsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPagesChanged() {
        // Rebuilds the pages around the artboard now shown and then moves the pager only when that
        // artboard's index changed, without animation, so the user stays on the same artboard.
        activity.runOnUiThread(() -> {
            String current = activity.getCurrentArtboardId();
            activity.pagerAdapter.refresh(current);
            int index = activity.pagerAdapter.indexOf(current);
            if (index >= 0 && index != activity.pager.getCurrentItem()) {
                activity.pager.setCurrentItem(index, false);
            }
        });
    }

    @Override
    public void onArtboardSelected(String artboardId) {
        // With auto-select off, a selection made in Sketch is ignored entirely and the history is
        // left untouched.
        if (!activity.contentStore.isAutoSelectEnabled()) {
            return;
        }
        activity.runOnUiThread(() -> {
            // A selection made in Sketch starts a new path, so the back history from earlier
            // prototype navigation is dropped.
            visited.clear();
            activity.showArtboard(artboardId);
        });
    }

    @Override
    public void onNavigate(Flow flow) {
        activity.runOnUiThread(() -> {
            String current = activity.getCurrentArtboardId();
            if (current != null) {
                // Pushed only when an artboard is shown, so onNavigateBack never pops a null id.
                visited.push(current);
            }
            activity.showArtboard(flow.destinationArtboardID);
        });
    }

    @Override
    public void onNavigateBack() {
        activity.runOnUiThread(() -> {
            // With an empty history, going back does nothing.
            if (!visited.isEmpty()) {
                activity.showArtboard(visited.pop());
            }
        });
    }

    @Override
    public void onNavigationBlocked() {
        activity.runOnUiThread(() -> UpsellPrompts.showUpsellPrompt(activity, 1));
    }

    @Override
    public void onLockChanged() {
        // Rebuilding the menu lets it show the new lock or fit state.
        activity.runOnUiThread(activity::invalidateOptionsMenu);
    }

    @Override
    public void onFitScreenChanged() {
        activity.runOnUiThread(activity::invalidateOptionsMenu);
    }

    @Override
    public void onDisconnected() {
        Timber.d("artboard screen: disconnected");
    }

    @Override
    public void onConnectionFailed() {
        Timber.d("artboard screen: connection failed");
    }
}
