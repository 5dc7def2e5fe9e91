/*
 * Sets the activity's toolbar alpha at each stage of the transition through the package-visible
 * field, which must already hold the toolbar when the transition starts.
 */
package com.zalbemex.crystal.views;

import android.transition.Transition;

// Hides the toolbar while the shared element enters and fades it back in afterwards
class TransitionStartListener implements Transition.TransitionListener {

    private final DonationActivity activity;

    TransitionStartListener(DonationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransitionStart(Transition transition) {
        activity.toolbar.setAlpha(0f);
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        activity.toolbar.animate().alpha(1f);
    }

    @Override
    public void onTransitionCancel(Transition transition) {
        // On cancel the alpha jumps straight to 1 with no fade, so the toolbar is never left
        // invisible.
        activity.toolbar.setAlpha(1f);
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
