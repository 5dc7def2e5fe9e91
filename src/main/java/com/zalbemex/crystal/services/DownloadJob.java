/*
 * One image to fetch, tied to the id of the document whose counts its completion or failure
 * updates.
 */
package com.zalbemex.crystal.services;

import com.zalbemex.crystal.ModelInterfaces.DownloadImageRequest;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Page;

public class DownloadJob
{
    public String documentId;

    public DownloadImageRequest request;

    public DownloadJob(String documentId, Page page, Artboard artboard, DownloadImageRequest request)
    {
        this.documentId = documentId;
        this.request = request;
    }
}
