package com.norritra.android.commands.download.model;

/**
 * Progress of one target: bytes so far of the declared total, and the 1-based index of the file
 * being fetched. status 2 downloading, 2001 size unknown, 3001 file done, 3 target done, 4 error,
 * 6 cancelled.
 */
public class DownloadProgress {
    public String key;
    public int status;
    public long currentSize;
    public long totalSize;
    public int currentIndex;
    public int totalCount;
}
