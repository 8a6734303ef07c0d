/*
 * Downloads its targets one at a time, in the order they were added, through one DownloadMethod.
 * _updater receives every result and progress event from that method. On code 3 it reports the
 * result and starts the next queued key. On code 4 it retries the same key or reports failure. On
 * code 6 it reports and stops. Once a reported outcome is final, the job tells its completion
 * handler. Progress is forwarded to the dispatcher and, while bound, to the notification service.
 */
package com.norritra.android.commands.download;

import androidx.lifecycle.Lifecycle;

import com.norritra.android.commands.download.interfaces.IOnUpdate;
import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadResult;
import com.norritra.android.commands.download.model.DownloadTargetInfos;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class MultiDownloadJob extends DownloadJob {
    public Map<String, DownloadTargetInfos> _dicTargets = new HashMap<>();
    /**
     * Keys wait here in FIFO order and are polled one at a time.
     */
    public Queue<String> _waitingQueue = new LinkedBlockingQueue<>();

    public IOnUpdate _updater = new IOnUpdate() {
        @Override
        public void onEventDownloadResult(DownloadResult result) {
            switch (result.resultCode) {
                case 3:
                    // Each success is reported. The completion handler fires only after the queue
                    // is empty.
                    updateDownloadResult(result);

                    if (isWaitingForDownload()) {
                        startNextDownload();
                        return;
                    }
                    break;
                case 4:
                    // in the background the download is retried without a limit
                    boolean isBackgroundState = _lifeCycleEvent == Lifecycle.Event.ON_STOP
                            || _lifeCycleEvent == Lifecycle.Event.ON_PAUSE;
                    // Foreground auto retry allows two retries: _errorCount goes 0 to 1 to 2, then
                    // the third failure is reported. In the background there is no limit. A
                    // progress status of 3001 sets the count back to 0.
                    if (isBackgroundState || (_isAutoRetry && _errorCount < MAX_RETRY_COUNT)) {
                        _errorCount++;
                        retry(result.key);
                        return;
                    }

                    updateDownloadResult(result);
                    break;
                case 6:
                    // Reports and completes the job. Keys still in the queue are not started.
                    updateDownloadResult(result);
                    break;
                default:
                    return;
            }

            _completeHandler.onComplete(_jobId);
        }

        @Override
        public void onUpdateProgress(DownloadProgress progress) {
            // Status 3001 clears the error count. Status 2001 posts the bar-less notification, and
            // any other status posts a percent.
            if (progress.status == 3001) {
                _errorCount = 0;
            }
            _eventDispatcher.onUpdateProgress(progress);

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

    private boolean isWaitingForDownload() {
        return _waitingQueue != null && !_waitingQueue.isEmpty();
    }

    private void startNextDownload() {
        if (isWaitingForDownload()) {
            String key = _waitingQueue.poll();
            DownloadTargetInfos targetInfos = _dicTargets.get(key);
            if (targetInfos != null) {
                // The third argument is 0 here and 3000 in retry.
                _method.execute(targetInfos, _updater, 0);
            }
        }
    }

    private void updateDownloadResult(DownloadResult result) {
        if (_eventDispatcher != null) {
            _eventDispatcher.onEventDownloadResult(result);
        }

        // The service's complete or stop notification is posted only once the progress handler
        // reports that all targets are done.
        if (_notiService != null && _progressHandler.isProgressCompleted()) {
            _notiService.onCompleteDownload(result);
        }
    }

    public void addTarget(DownloadTargetInfos targetInfos) {
        // A repeated key replaces its info but is queued twice, so it downloads twice.
        _dicTargets.put(targetInfos.targetKey, targetInfos);
        _waitingQueue.add(targetInfos.targetKey);

        _progressHandler.addTarget(targetInfos);
    }

    public void startDownload(boolean isAutoRetry, Lifecycle.Event lifeCycleEvent) {
        _isAutoRetry = isAutoRetry;
        _lifeCycleEvent = lifeCycleEvent;

        if (isWaitingForDownload()) {
            startNextDownload();
        }
    }

    public void stopDownload() {
        // Only cancels the method. No result or completion callback is sent from here.
        _method.cancel();
    }

    public void retry(String key) {
        // Re-runs the same key directly and does not put it back in the queue.
        DownloadTargetInfos targetInfos = _dicTargets.get(key);
        if (targetInfos != null) {
            _method.execute(targetInfos, _updater, 3000);
        }
    }

}
