/*
 * Pairs a file's manifest with the app version it is recorded under, so later parsing such as
 * AdaptiveKeyProvider can branch on that version.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper for manifest metadata required of parsing logic
 */
public class DownloadMetadata implements Parcelable {
    public ManifestContent manifest;
    /**
     * App version that this file was downloaded with
     */
    public int appVersion;

    /**
     * Private, so outside code gets instances only through the two factories or the Parcel
     * creator.
     */
    private DownloadMetadata(ManifestContent manifest, int appVersion) {
        this.manifest = manifest;
        this.appVersion = appVersion;
    }

    @Deprecated
    public static DownloadMetadata fromLegacyManifest(ManifestContent manifest) {
        // Legacy manifests are recorded as version 1, which is below both thresholds in
        // AdaptiveKeyProvider.
        return new DownloadMetadata(manifest, 1);
    }

    public static DownloadMetadata fromManifest(ManifestContent manifest) {
        // Current manifests are recorded as 75, above both thresholds, so they get width scaling
        // and ordinal keys.
        return new DownloadMetadata(manifest, 75);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Manifest first, then version; the Parcel constructor reads in this same order.
        dest.writeParcelable(manifest, flags);
        dest.writeInt(appVersion);
    }

    protected DownloadMetadata(Parcel in) {
        manifest = in.readParcelable(ManifestContent.class.getClassLoader());
        appVersion = in.readInt();
    }

    public static final Parcelable.Creator<DownloadMetadata> CREATOR = new Parcelable.Creator<DownloadMetadata>() {
        @Override
        public DownloadMetadata createFromParcel(Parcel source) {
            return new DownloadMetadata(source);
        }

        @Override
        public DownloadMetadata[] newArray(int size) {
            return new DownloadMetadata[size];
        }
    };
}
