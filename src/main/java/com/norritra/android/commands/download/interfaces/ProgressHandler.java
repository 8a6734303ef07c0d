/*
 * Tracks registered download targets, turns a progress snapshot into a percentage, and reports
 * whether all tracked work is done.
 */
package com.norritra.android.commands.download.interfaces;

import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadTargetInfos;

public interface ProgressHandler {
    void addTarget(DownloadTargetInfos info);
    int calculatePercent(DownloadProgress downloadProgress);

    // 작업 완료 여부
    boolean isProgressCompleted();
}
