/*
 * Forms the abstract base of a download job. It hands out job ids and holds the shared pieces a
 * subclass uses: the download method, progress handler, event dispatcher and completion handler.
 * It also holds the latest lifecycle event and the bound notification service, which the owner
 * updates from outside. initialize must run before getDownloadKey, because _method is null until
 * then.
 */
package com.norritra.android.commands.download;

import androidx.lifecycle.Lifecycle;

import com.norritra.android.commands.download.interfaces.DownloadMethod;
import com.norritra.android.commands.download.interfaces.IOnUpdate;
import com.norritra.android.commands.download.interfaces.ProgressHandler;
import com.norritra.android.commands.download.model.DownloadTargetInfos;

public abstract class DownloadJob {

    public interface JobCompleteHandler {
        void onComplete(int jobId);
    }

    /**
     * A static counter shared by all jobs and incremented without synchronization, so ids run 0,
     * 1, 2 across every job created in the process.
     */
    public static int Nonce;

    public final String TAG = getClass().getName();
    /**
     * Used by subclasses to cap automatic retries while in the foreground.
     */
    public final int MAX_RETRY_COUNT = 2;

    public DownloadMethod _method;
    public ProgressHandler _progressHandler;
    public IOnUpdate _eventDispatcher;
    public JobCompleteHandler _completeHandler;

    public int _jobId;
    public int _errorCount = 0;

    public Lifecycle.Event _lifeCycleEvent;
    public BackgroundDownloadService _notiService;

    public boolean _isAutoRetry = false;

    public abstract void addTarget(DownloadTargetInfos targetInfos);

    public abstract void startDownload(boolean isAutoRetry, Lifecycle.Event lifeCycleEvent);

    public abstract void stopDownload();

    public abstract void retry(String key);

    public String getDownloadKey() {
        return _method.getKey();
    }

    public int initialize(
            DownloadMethod method,
            ProgressHandler progressHandler,
            IOnUpdate dispatcher,
            JobCompleteHandler completeHandler
    ) {
        // Post-increment: the first job gets id 0 and leaves Nonce at 1.
        _jobId = Nonce++;
        _method = method;
        _progressHandler = progressHandler;
        _eventDispatcher = dispatcher;
        _completeHandler = completeHandler;

        return _jobId;
    }

    public void onDownloadNotiServiceConnected(
            BackgroundDownloadService service
    ) {
        _notiService = service;
    }

    public void onDownloadNotiServiceDisconnected() {
        _notiService = null;
    }

    public void onLifeCycleEventChanged(Lifecycle.Event event) {
        _lifeCycleEvent = event;
    }
}
