package com.zalbemex.crystal.views;

import android.app.SharedElementCallback;
import android.view.View;

import java.util.List;

// The profile picture is the shared element: it is shown once it has arrived
class DonationSharedElementCallback extends SharedElementCallback {

    private final DonationActivity activity;

    DonationSharedElementCallback(DonationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements,
                                   List<View> sharedElementSnapshots) {
        activity.profileImage.setVisibility(View.VISIBLE);
    }
}
