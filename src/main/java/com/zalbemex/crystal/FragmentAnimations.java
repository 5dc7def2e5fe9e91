/*
 * Builds the enter or exit animation for a fragment transition from an animation resource id, or a
 * zero-length animation when animations are disabled. A loaded animation gets a listener that
 * saves the fragment view's alpha at start, overrides it while running, and restores the saved
 * value shortly after the end.
 */
package com.zalbemex.crystal;

import android.content.res.Resources;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import androidx.core.view.ViewCompat;

import timber.log.Timber;

public class FragmentAnimations {

    /**
     * When true, every call returns an empty zero-length animation and no resource is loaded.
     */
    private static boolean animationsDisabled;

    public static Animation createFragmentAnimation(boolean enter, int nextAnim, Fragment fragment) {
        if (animationsDisabled) {
            Animation noAnimation = new Animation() {
            };
            noAnimation.setDuration(0);
            return noAnimation;
        } else {
            // Both 0 and R.anim.none mean no transition, so null is returned instead of an
            // animation.
            if (nextAnim == 0 || nextAnim == R.anim.none) {
                return null;
            }
            Animation animation;
            try {
                animation = AnimationUtils.loadAnimation(fragment.getContext(), nextAnim);
            } catch (Resources.NotFoundException e) {
                Timber.e("Can't find animation resource", e);
                return null;
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                // Each returned animation gets its own listener, so the saved alpha is never
                // shared between fragments.
                private float savedAlpha;

                private void restoreAlpha(Fragment fragment) {
                    if (fragment.getView() != null && !fragment.isDetached()) {
                        ViewCompat.setAlpha(fragment.getView(), savedAlpha);
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    if (fragment.getView() != null && !fragment.isDetached()) {
                        savedAlpha = ViewCompat.getAlpha(fragment.getView());
                        ViewCompat.setAlpha(fragment.getView(), 100f);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (fragment.getView() != null && !fragment.isDetached()) {
                        // Restoring is posted about one frame (16 ms) later on the view's thread;
                        // restoreAlpha re-checks the view and detach state because the fragment
                        // may change in between.
                        fragment.getView().postDelayed(() -> restoreAlpha(fragment), 16);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        }
    }
}
