package com.zalbemex.crystal.services;

import com.zalbemex.crystal.ModelInterfaces.ImageRequest2;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Page;

public class DownloadJob
{
    public String documentId;

    public ImageRequest2 request;

    public DownloadJob(String documentId, Page page, Artboard artboard, ImageRequest2 request)
    {
        this.documentId = documentId;
        this.request = request;
    }
}
