package com.norritra.android.commands.download.progress;

import com.norritra.android.commands.download.interfaces.ProgressHandler;
import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadTargetInfos;

/**
 * Progress of a job's one target: the percent of its own snapshot, complete once the target is
 * done (status 3).
 */
public class SingleProgressHandler implements ProgressHandler {
    public boolean _isCompleted = false;

    /**
     * The snapshot carries the target's own sizes, so nothing of the target is kept.
     */
    @Override
    public void addTarget(DownloadTargetInfos info) {
    }

    @Override
    public int calculatePercent(DownloadProgress downloadProgress) {
        if (downloadProgress.status == 3) {
            _isCompleted = true;
        }
        return percent(downloadProgress.currentSize, downloadProgress.totalSize);
    }

    @Override
    public boolean isProgressCompleted() {
        return _isCompleted;
    }

    /**
     * Whole percent, truncated; 0 while the total is unknown.
     */
    static int percent(long current, long total) {
        return total == 0 ? 0 : (int) (current * 100 / total);
    }
}
