/*
 * Implements the download method by packing the target, its key, the delay and the updater into an
 * initialization object and running a new background task for each execute call. Only the latest
 * task is held, so cancel reaches only the most recent run.
 */
package com.norritra.android.commands.download.method;

import com.norritra.android.commands.download.interfaces.DownloadMethod;
import com.norritra.android.commands.download.interfaces.IOnUpdate;
import com.norritra.android.commands.download.model.AsyncTaskInitializeInfo;
import com.norritra.android.commands.download.model.DownloadTargetInfos;

public class AsyncTaskMethod implements DownloadMethod{
    public BackgroundDownloadAsyncTask _task;
    public String _key;

    public AsyncTaskMethod() {
    }

    @Override
    public void cancel() {
        if (_task != null) {
            _task.cancel(true);
        }
    }

    @Override
    public void execute(DownloadTargetInfos info, IOnUpdate updater, long delayTime) {
        // A null target starts nothing and produces no callback, so the updater never hears back.
        if (info == null) {
            return;
        }

        _key = info.targetKey;


        AsyncTaskInitializeInfo asyncTaskInitializeInfo = new AsyncTaskInitializeInfo();
        asyncTaskInitializeInfo.key = info.targetKey;
        asyncTaskInitializeInfo.downloadTargetInfos = info;
        asyncTaskInitializeInfo.delay = delayTime;
        asyncTaskInitializeInfo.updater = updater;

        // A new task is made on every call because an AsyncTask instance can be executed only
        // once.
        _task = new BackgroundDownloadAsyncTask();
        _task.execute(asyncTaskInitializeInfo);


    }

    @Override
    public String getKey() {
        return _key;
    }
}
