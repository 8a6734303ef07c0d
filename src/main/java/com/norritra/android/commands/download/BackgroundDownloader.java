/*
 * Coordinates download jobs for targets registered by key and forwards their results and progress
 * to the updater given at construction. It watches the whole process lifecycle. On pause, with
 * jobs running, it starts and binds BackgroundDownloadService so progress shows as a notification.
 * On resume it unbinds and stops that service again. Connection changes and the latest lifecycle
 * event are pushed to every job in _jobs. A job leaves the map through onComplete, or when
 * resetJobs stops and clears them all.
 */
package com.norritra.android.commands.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.norritra.android.commands.download.interfaces.DownloadMethod;
import com.norritra.android.commands.download.interfaces.IOnUpdate;
import com.norritra.android.commands.download.interfaces.ProgressHandler;
import com.norritra.android.commands.download.method.AsyncTaskMethod;
import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadResult;
import com.norritra.android.commands.download.model.DownloadTargetInfos;
import com.norritra.android.commands.download.model.InitializeInfo;
import com.norritra.android.commands.download.progress.MultiProgressHandler;
import com.norritra.android.commands.download.progress.SingleProgressHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundDownloader implements
        LifecycleEventObserver,
        ServiceConnection,
        IOnUpdate,
        DownloadJob.JobCompleteHandler {

    public final String TAG = BackgroundDownloader.class.getName();

    public IOnUpdate _updater;
    public BackgroundDownloadService _service;
    public Activity _currentActivity;
    public InitializeInfo _initInfo;

    /**
     * True only between a pause that started the service and the next resume.
     */
    public boolean _canUpdateNotification;
    public Lifecycle.Event _lifeCycleEvent;

    /**
     * Set by result codes 4 and 6. resetDownload acts only while it is set.
     */
    public boolean _isResetable;

    /**
     * Targets are registered by key, looked up when a download starts and removed on result code
     * 3.
     */
    public Map<String, DownloadTargetInfos> _dicTargets;
    public Map<Integer, DownloadJob> _jobs;

    public BackgroundDownloader(Activity activity, InitializeInfo initInfo, IOnUpdate updater) {
        _canUpdateNotification = false;
        _isResetable = false;

        _dicTargets = new HashMap<>();
        _jobs = new HashMap<>();

        _currentActivity = activity;
        _initInfo = initInfo;

        _updater = updater;

        // Registers with the process-wide lifecycle, so pause and resume reflect the whole app
        // rather than this one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private void resetJobs() {
        // Each job is stopped and then dropped together with the others, without going through
        // onComplete.
        for (DownloadJob job : _jobs.values()) {
            job.stopDownload();
        }
        _jobs.clear();
    }

    private void startBackgroundDownloadService() {
        synchronized (this) {
            Intent intent = new Intent(
                    _currentActivity,
                    BackgroundDownloadService.class
            );

            // On API 26 and above the service must call startForeground soon after starting. It
            // does so in initialize, which onServiceConnected calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                _currentActivity.startForegroundService(intent);
            } else {
                _currentActivity.startService(intent);
            }

            // Binding delivers onServiceConnected, which initializes the service and hands it to
            // the jobs.
            _currentActivity.bindService(
                    intent,
                    this,
                    Context.BIND_IMPORTANT
            );
        }
    }

    private void stopBackgroundDownloadService() {
        Intent intent = new Intent(
                _currentActivity,
                BackgroundDownloadService.class
        );

        _currentActivity.stopService(intent);
    }

    private void updateDownloadNotiServiceState(boolean isConnect) {
        // Hands the current service, or clears it, on every job so their progress calls reach the
        // notification only while bound.
        for (DownloadJob job : _jobs.values()) {
            // DownloadNotiService State Change
            if (isConnect) {
                job.onDownloadNotiServiceConnected(_service);
            } else {
                job.onDownloadNotiServiceDisconnected();
            }
        }
    }

    private void updateLifecycleEvent() {
        for (DownloadJob job : _jobs.values()) {
            job.onLifeCycleEventChanged(_lifeCycleEvent);
        }
    }

    public void addTargetInfos(DownloadTargetInfos targetInfos) {
        if (targetInfos != null) {
            // A second entry with the same targetKey replaces the first.
            _dicTargets.put(targetInfos.targetKey, targetInfos);
        } else {
            Log.e(TAG, "addTargetInfos: dicTargets is null");
        }
    }

    public boolean isDownloading(String key) {
        boolean result = false;
        for (DownloadJob job : _jobs.values()) {
            // key.equals throws NullPointerException for a null key, and the loop stops at the
            // first matching job.
            if (key.equals(job.getDownloadKey())) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void onComplete(int jobId) {
        // The int id is boxed to an Integer so that remove(Object) is chosen rather than a
        // positional removal.
        _jobs.remove(jobId);
    }

    @Override
    public void onEventDownloadResult(DownloadResult result) {
        // Code 3 drops the target, so it must be added again before another download. Codes 4 and
        // 6 allow one resetDownload. Every result is still forwarded.
        switch (result.resultCode) {
            case 3:
                _dicTargets.remove(result.key);
                break;
            case 4:
            case 6:
                _isResetable = true;
                break;
        }
        _updater.onEventDownloadResult(result);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds because the service runs in the same process and returns its own binder
        // subclass.
        _service = ((BackgroundDownloadService.BackgroundDownloadBinder) service).getService();
        _service.initialize(_initInfo);
        updateDownloadNotiServiceState(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Also reached from ON_RESUME with a null name, which ends the binding that the pause
        // created.
        _currentActivity.unbindService(this);
        _service = null;
        updateDownloadNotiServiceState(false);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {

        // Stored for every event, including those the switch ignores, and passed to any job
        // started later.
        _lifeCycleEvent = event;
        switch (event) {
            case ON_RESUME:
                if (_canUpdateNotification) {
                    _canUpdateNotification = false;
                    // The binding that the pause made ends here, as on a disconnect: jobs drop its
                    // service.
                    onServiceDisconnected(null);
                }

                // Called on every resume. stopService on a service that is not running just
                // returns false.
                stopBackgroundDownloadService();
                break;
            case ON_PAUSE:
                // The service is started only when at least one job exists.
                boolean canUpdateNotification = (_jobs != null && !_jobs.isEmpty());
                _canUpdateNotification = canUpdateNotification;
                if (canUpdateNotification) {
                    startBackgroundDownloadService();
                }
                break;
            // Other events return early, so existing jobs never receive them.
            default:
                return;
        }

        // jobs only follow pause and resume events
        updateLifecycleEvent();
    }

    @Override
    public void onUpdateProgress(DownloadProgress progress) {
        _updater.onUpdateProgress(progress);
    }

    public void resetDownload() {
        if (_isResetable) {
            _isResetable = false;
            resetJobs();
        }
    }

    public void startDownload(String targetKey) {
        // An unknown key does nothing and creates no job.
        DownloadTargetInfos targetInfos = _dicTargets.get(targetKey);
        if (targetInfos != null) {
            DownloadMethod method = new AsyncTaskMethod();
            ProgressHandler progressHandler = new SingleProgressHandler();
            DownloadJob job = new SingleDownloadJob();

            int id = job.initialize(
                    method,
                    progressHandler,
                    this,
                    this
            );

            job.addTarget(targetInfos);
            // _lifeCycleEvent is still null if no lifecycle event has arrived yet.
            job.startDownload(_initInfo.isAutoRetry, _lifeCycleEvent);

            _jobs.put(id, job);
        }
    }

    public void startDownload(List<String> keys, boolean isForciblyMulti) {
        DownloadMethod method = new AsyncTaskMethod();
        ProgressHandler progressHandler;
        // isForciblyMulti only picks the progress handler. The job is always a MultiDownloadJob.
        if (isForciblyMulti) {
            progressHandler = new MultiProgressHandler();
        } else {
            progressHandler = new SingleProgressHandler();
        }
        DownloadJob job = new MultiDownloadJob();

        int id = job.initialize(
                method,
                progressHandler,
                this,
                this
        );

        // Keys without registered targets are skipped. If none match, the job starts nothing but
        // stays in _jobs until resetJobs runs.
        for (String key : keys) {
            DownloadTargetInfos targetInfos = _dicTargets.get(key);
            if (targetInfos != null) {
                job.addTarget(targetInfos);
            }
        }

        job.startDownload(_initInfo.isAutoRetry, _lifeCycleEvent);

        _jobs.put(id, job);
    }

    /**
     * Stops and forgets every job, whether or not a reset was allowed.
     */
    public void stopDownload() {
        resetJobs();
    }
}
