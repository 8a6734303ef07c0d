/*
 * Combines download progress across the targets one job was given. addTarget records each target's
 * declared size, and calculatePercent keeps the latest byte count per key and returns one percent
 * over all targets. isProgressCompleted waits until every registered key has reported status 3.
 */
package com.norritra.android.commands.download.progress;

import com.norritra.android.commands.download.interfaces.ProgressHandler;
import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadTargetFileInfo;
import com.norritra.android.commands.download.model.DownloadTargetInfos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Progress over every target a job was given: the bytes of all targets so far against their
 * declared sizes, complete once every target is done (status 3).
 */
public class MultiProgressHandler implements ProgressHandler {
    public Map<String, Long> _totalSizes = new HashMap<>();
    public Map<String, Long> _currentSizes = new HashMap<>();
    public Set<String> _completedKeys = new HashSet<>();

    @Override
    public void addTarget(DownloadTargetInfos info) {
        // Files of unknown size count as 0, so they add nothing to the target's total.
        long total = 0;
        for (DownloadTargetFileInfo fileInfo : info.targetFileList) {
            total += fileInfo.fileSize;
        }
        _totalSizes.put(info.targetKey, total);
    }

    @Override
    public int calculatePercent(DownloadProgress downloadProgress) {
        // A newer snapshot replaces the older one for its key, so bytes are not counted twice. For
        // example, targets of 100 and 300 bytes at 50 and 150 bytes give 200 of 400, which is 50.
        _currentSizes.put(downloadProgress.key, downloadProgress.currentSize);
        if (downloadProgress.status == 3) {
            _completedKeys.add(downloadProgress.key);
        }

        long current = 0;
        for (long size : _currentSizes.values()) {
            current += size;
        }
        long total = 0;
        for (long size : _totalSizes.values()) {
            total += size;
        }
        return SingleProgressHandler.percent(current, total);
    }

    @Override
    public boolean isProgressCompleted() {
        // Keys reported done but never added are ignored; with no targets added, this is already
        // true.
        return _completedKeys.containsAll(_totalSizes.keySet());
    }
}
