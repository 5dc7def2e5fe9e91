/*
 * Names the server Sketch Cloud and uses the full link as hostname; its icon follows selection
 * state and it needs no user approval.
 */
package com.zalbemex.crystal.models.servers;

import android.net.Uri;

import com.zalbemex.crystal.R;

/**
 * Represents a remote document hosted on Sketch Cloud
 */
public class SketchCloudServer extends BaseServer {

    public SketchCloudServer(Uri link) {
        super("Sketch Cloud", link.toString());
    }

    @Override
    public int getImageResource(boolean selected) {
        return selected ? R.drawable.sketch_cloud_inverted : R.drawable.sketch_cloud_standard;
    }


    @Override
    public boolean requiresUserApproval() {
        return false;
    }
}
