package com.norritra.android.commands.download.model;

import com.norritra.android.commands.download.interfaces.IOnUpdate;

/**
 * What one BackgroundDownloadAsyncTask run needs: the target, a delay in ms before it starts, and
 * where to report.
 */
public class AsyncTaskInitializeInfo {
    public String key;
    public DownloadTargetInfos downloadTargetInfos;
    public long delay;
    public IOnUpdate updater;
}
