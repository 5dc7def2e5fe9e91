package com.zalbemex.crystal;

/**
 * The downloaded documents list's name for ModelInterfaces.DownloadListener2 (one type).
 */
public abstract class DownloadListener2 extends ModelInterfaces.DownloadListener2 {
}
