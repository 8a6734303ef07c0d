/*
 * Callbacks through which a download method delivers the final result of a run and each progress
 * snapshot.
 */
package com.norritra.android.commands.download.interfaces;

import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadResult;

public interface IOnUpdate {
    void onEventDownloadResult(DownloadResult downloadResult);
    void onUpdateProgress(DownloadProgress progress);
}
