/*
 * Shows a cloud image and a title whose container opens a URL dialog when tapped, and connects to
 * the entered address through ConnectionManager. The dialog appears only when SubscriptionManager
 * reports purchases; otherwise an upsell prompt is shown. updateAlpha ties the page's look to the
 * user-visible hint: a fully opaque image and a visible title when shown, a half-opaque image and
 * a hidden title when not. It runs from both onCreateView and setUserVisibleHint, because the hint
 * can change before or after the views exist.
 */
package com.zalbemex.crystal.views;

import android.animation.ObjectAnimator;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.UpsellPrompts;
import com.zalbemex.crystal.analytics.ConnectionManager;
import com.zalbemex.crystal.analytics.SubscriptionManager;

public class SketchCloudFragment extends Fragment {
    private View cloudImage;
    private ViewGroup container;
    private View titleText;


    private void onContainerClick(View view) {
        showUrlDialog();
    }

    /**
     * The cloudImage null check covers calls made before onCreateView; titleText is found in the
     * same step, so it is set whenever cloudImage is.
     */
    private void updateAlpha() {
        if (cloudImage != null) {
            if (getUserVisibleHint()) {
                cloudImage.setAlpha(1.0f);
                if (titleText.isAttachedToWindow()) {
                    // Given one value, ObjectAnimator fades from the title's current alpha; a
                    // detached title is not drawn, so its alpha is set directly instead.
                    ObjectAnimator opacity = ObjectAnimator.ofFloat(titleText, "alpha", 1.0f);
                    opacity.start();
                } else {
                    titleText.setAlpha(1.0f);
                }

            } else {
                cloudImage.setAlpha(0.5f);
                if (titleText.isAttachedToWindow()) {
                    ObjectAnimator opacity = ObjectAnimator.ofFloat(titleText, "alpha", 0.0f);
                    opacity.start();
                } else {
                    titleText.setAlpha(0.0f);
                }

            }
        }
    }

    private void showUrlDialog() {
        // A fragment that is not attached has no activity, and the tap is then ignored.
        if (getActivity() != null) {
            if (SubscriptionManager.getInstance().hasPurchases()) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title("Open a Sketch Cloud Document");
                builder.customView(R.layout.dialog_cloud_url, false);
                builder.positiveText(R.string.connect);
                builder.negativeText(R.string.btn_cancel);
                builder.onPositive((dialog, which) -> {
                    // The typed text goes through Uri.parse unchanged; without a custom view
                    // nothing is connected.
                    View view = dialog.getCustomView();
                    if (view != null) {
                        EditText editText = view.findViewById(R.id.edittext_url);
                        String editTextUrl = editText.getText().toString();
                        Uri uri = Uri.parse(editTextUrl);
                        ConnectionManager.getInstance().connectToUri(uri);
                    }
                });

                builder.show();
            } else {
                UpsellPrompts.showUpsellPrompt(getActivity(), 3);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sketch_cloud, container, false);

        cloudImage = view.findViewById(R.id.cloud_imageview);
        titleText = view.findViewById(R.id.title_text);
        this.container = view.findViewById(R.id.container);
        this.container.setOnClickListener(view1 -> onContainerClick(view1));

        updateAlpha();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // guard against this being called prematurely before UI is initialised
        updateAlpha();
    }
}
