/*
 * Starts a download of a target, reporting through an updater after a delay in milliseconds, and
 * cancels it.
 */
package com.norritra.android.commands.download.interfaces;

import com.norritra.android.commands.download.model.DownloadTargetInfos;

public interface DownloadMethod {
    void execute(DownloadTargetInfos infos, IOnUpdate updater, long delayTime);
    void cancel();

    String getKey();
}
