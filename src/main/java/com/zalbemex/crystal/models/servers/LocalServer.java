/*
 * Represents a document stored on the device, named after its manifest with the fixed hostname
 * local. Equality needs the base name and hostname plus equal manifests, and hashCode uses only
 * the manifest id; download state is looked up from DocumentDownloadManager by that id.
 */
package com.zalbemex.crystal.models.servers;

import com.zalbemex.crystal.R;
import com.zalbemex.crystal.analytics.DocumentDownloadManager;
import com.zalbemex.crystal.models.DownloadMetadata;

/**
 * Represents a locally downloaded document
 */
public class LocalServer extends BaseServer {

    public DownloadMetadata metadata;


    public LocalServer(DownloadMetadata metadata) {
        // metadata and its manifest must be non-null here and in every method below.
        super(metadata.manifest.name, "local");
        this.metadata = metadata;
    }


    @Override
    public int getImageResource(boolean selected) {
        return R.drawable.document_standard;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        LocalServer that = (LocalServer) o;
        return metadata.manifest.equals(that.metadata.manifest);
    }


    public float getDownloadProgress() {
        return DocumentDownloadManager.getInstance().getDownloadProgress(metadata.manifest.id);
    }


    @Override
    public int hashCode() {
        return metadata.manifest.id.hashCode();
    }


    public boolean isDownloading() {
        return DocumentDownloadManager.getInstance().isDownloading(metadata.manifest.id);
    }
}
