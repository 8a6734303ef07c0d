package com.norritra.android.commands.download.model;

/**
 * How a target's download ended: resultCode 3 success, 4 error (detailCode tells which), 6
 * cancelled.
 */
public class DownloadResult {
    public String key;
    public int resultCode;
    public int detailCode;
    public String message;
}
