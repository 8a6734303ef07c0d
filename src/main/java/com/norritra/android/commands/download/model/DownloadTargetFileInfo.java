package com.norritra.android.commands.download.model;

/**
 * One file of a target. A fileSize of 0 means the size is unknown.
 */
public class DownloadTargetFileInfo {
    public String fileName;
    public String targetUrl;
    public long fileSize;
}
