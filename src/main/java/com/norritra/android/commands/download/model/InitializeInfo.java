package com.norritra.android.commands.download.model;

/**
 * Unity's settings for the downloader: the notification titles and whether failed downloads are
 * retried while the app is in front.
 */
public class InitializeInfo {
    public String titleDownloading;
    public String titleStop;
    public String titleComplete;
    public boolean isAutoRetry;
}
