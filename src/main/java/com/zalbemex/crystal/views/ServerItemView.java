/*
 * Binds a local server to a list row. The icon and name are set directly, while the download
 * progress and download state are animated over 300 ms. While the server downloads, the icon fades
 * to 25% alpha, the progress bar scales in and the row takes no clicks. Otherwise the icon is
 * opaque, the bar scales to zero and a click passes the server to the listener. Animations run
 * only when the view is attached to a window; a detached view gets the end value at once.
 */
package com.zalbemex.crystal.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;

import com.zalbemex.crystal.R;
import com.zalbemex.crystal.ModelInterfaces.ServerSelectListener;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.models.servers.LocalServer;

import timber.log.Timber;

public class ServerItemView extends SketchServerViewHolder {
    private final ProgressBar downloadProgressBar;
    private ObjectAnimator scaleAnimator;
    private ObjectAnimator alphaAnimator;
    private ValueAnimator progressAnimator;

    public ServerItemView(ViewGroup parent, ServerSelectListener listener) {
        super(parent, listener);
        downloadProgressBar = (ProgressBar) parent.findViewById(R.id.progress_bar);
    }

    private void notifyServerClicked(LocalServer server, View view) {
        Timber.d("document click, mOnSketchServerListener: " + onSketchServerListener);

        if (onSketchServerListener != null) {
            onSketchServerListener.onServerSelected(server);
        }
    }

    private void updateProgress(ValueAnimator animator) {
        int value = (Integer) animator.getAnimatedValue();
        downloadProgressBar.setProgress(value);
    }

    /**
     * Animates from the bar's current value to the server's progress times 100, rounded; for
     * example, 0.374 becomes 37. A running animation is cancelled first, so the new one starts
     * from wherever the bar currently stands.
     */
    private void animateProgress(LocalServer server) {
        int from = downloadProgressBar.getProgress();

        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        int to = Math.round(server.getDownloadProgress() * 100);
        progressAnimator = ValueAnimator.ofInt(from, to);
        progressAnimator.setDuration(300);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(this::updateProgress);
        if (downloadProgressBar.isAttachedToWindow()) {
            progressAnimator.start();
        } else {
            downloadProgressBar.setProgress(to);
        }
    }

    /**
     * Each animator is cancelled before it is replaced, so an earlier animation cannot finish
     * later and overwrite the new target.
     */
    private void animateDownloadState(LocalServer server) {
        float alphaTo = server.isDownloading() ? 0.25f : 1f;

        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }
        alphaAnimator = ObjectAnimator.ofFloat(serverImage, "alpha", alphaTo).setDuration(300);
        if (serverImage.isAttachedToWindow()) {
            alphaAnimator.start();
        } else {
            serverImage.setAlpha(alphaTo);
        }

        // A scale of 0 hides the bar without changing its visibility, so it can scale back in
        // later.
        float progressScale = server.isDownloading() ? 1f : 0f;

        if (scaleAnimator != null) {
            scaleAnimator.cancel();
        }

        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", progressScale);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", progressScale);
        scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(downloadProgressBar, scaleXHolder, scaleYHolder).setDuration(300);
        if (downloadProgressBar.isAttachedToWindow()) {
            scaleAnimator.start();
        } else {
            downloadProgressBar.setScaleX(progressScale);
            downloadProgressBar.setScaleY(progressScale);
        }
    }

    @Override
    public void bind(BaseServer serverToBind) {
        // The cast requires a LocalServer; any other BaseServer throws ClassCastException here.
        final LocalServer server = (LocalServer) serverToBind;
        serverImage.setImageResource(server.getImageResource(false));

        animateProgress(server);
        animateDownloadState(server);

        serverName.setText(server.name);
        // While downloading, no listener is set, so tapping the row does nothing until a later
        // bind shows the download has ended.
        View.OnClickListener boundClickListener = server.isDownloading() ? null : serverView -> notifyServerClicked(server, serverView);
        itemContainer.setOnClickListener(boundClickListener);
    }
}
