/*
 * Runs one download target through a download method and turns its callbacks into progress events,
 * notifications and a completion signal. startDownload stores the retry flag and lifecycle event,
 * then executes the method with no delay, and the method reports back through _updater. An error
 * result either re-runs the same target after a delay, counting the error, or is reported as
 * final, while success and cancel are reported and the job is completed. A progress status of 3001
 * resets the error count, so the retry limit counts consecutive failures.
 */
package com.norritra.android.commands.download;

import androidx.lifecycle.Lifecycle;

import com.norritra.android.commands.download.interfaces.IOnUpdate;
import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadResult;
import com.norritra.android.commands.download.model.DownloadTargetInfos;

public class SingleDownloadJob extends DownloadJob {
    public DownloadTargetInfos _info;

    public SingleDownloadJob() {
    }

    @Override
    public void addTarget(DownloadTargetInfos info) {
        // Only the latest info is kept for execute and retry, while the progress handler is given
        // every info passed in.
        _info = info;
        _progressHandler.addTarget(info);
    }

    @Override
    public void retry(String key) {
        // Keys that do not match the current target are ignored; _info must have been set by
        // addTarget before this runs.
        if (_info.targetKey.equals(key)){
            // 3초 지연 후 재시도
            _method.execute(_info, _updater, 3000L);
        }
    }

    @Override
    public void startDownload(boolean isAutoRetry, Lifecycle.Event lifeCycle) {
        _isAutoRetry = isAutoRetry;
        _lifeCycleEvent = lifeCycle;
        _method.execute(_info, _updater, 0L);
    }

    @Override
    public void stopDownload() {
        _method.cancel();
    }

    public IOnUpdate _updater = new IOnUpdate() {
        @Override
        public void onEventDownloadResult(DownloadResult result) {
            // When the last lifecycle event was ON_STOP or ON_PAUSE, errors are always retried,
            // regardless of _isAutoRetry and without the MAX_RETRY_COUNT limit.
            boolean isValidLifeCycle = _lifeCycleEvent == Lifecycle.Event.ON_STOP || _lifeCycleEvent == Lifecycle.Event.ON_PAUSE;
            // Result codes other than 3, 4 and 6 are ignored, so the job is not completed for
            // them.
            switch (result.resultCode) {
                case 6: // 취소
                case 3: // 성공
                    updateDownloadResult(result);
                    _completeHandler.onComplete(_jobId);
                    break;
                case 4: // 에러
                    boolean isResume = false;
                    if (isValidLifeCycle) {
                        isResume = true;
                    }
                    else {
                        if (_isAutoRetry) {
                            if (_errorCount < MAX_RETRY_COUNT) {
                                isResume = true;
                            }
                        }
                    }

                    // With auto retry on and the lifecycle not paused or stopped, each failure
                    // retries while _errorCount is below MAX_RETRY_COUNT; the first failure found
                    // at the limit is reported. The return skips reporting and completion, so a
                    // retried run stays open.
                    if (isResume) {
                        _errorCount++;

                        // retry
                        retry(result.key);
                        return;
                    }
                    updateDownloadResult(result);
                    _completeHandler.onComplete(_jobId);
                    break;
            }
        }

        @Override
        public void onUpdateProgress(DownloadProgress progress) {
            // The task sets 3001 when a file has been fully written, so any finished file clears
            // the count of consecutive errors.
            if (progress.status == 3001) {
                _errorCount = 0;
            }

            _eventDispatcher.onUpdateProgress(progress);

            // 2001 marks a file of unknown size, for which no percent can be computed, so only
            // indeterminate progress is shown.
            if (progress.status == 2001) {
                if (_notiService != null) {
                    _notiService.onProgress();
                }
            } else {
                int percent = _progressHandler.calculatePercent(progress);

                if (_notiService != null) {
                    _notiService.onProgressPercent(percent);
                }
            }
        }
    };

    private void updateDownloadResult(DownloadResult result) {
        if (_eventDispatcher != null) {
            _eventDispatcher.onEventDownloadResult(result);
        }

        if (_notiService != null) {
            // The completion notification appears only once the progress handler reports all work
            // done; error and cancel results still reach the dispatcher.
            if (_progressHandler.isProgressCompleted()) {
                _notiService.onCompleteDownload(result);
            }
        }
    }


}
