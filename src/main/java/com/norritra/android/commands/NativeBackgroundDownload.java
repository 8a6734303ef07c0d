/*
 * Connects Unity requests to a single BackgroundDownloader. initializeBackgroundDownloadService
 * parses the InitializeInfo and builds the downloader on the current Unity activity with an
 * Updater. The Updater sends progress and results back to Unity as events. The other request
 * methods forward to the downloader and do nothing while no downloader exists. stopService stops
 * downloading and clears the initialized state, so a later initialize builds a fresh downloader.
 * Unity's pause events set a flag that holds back progress events but not result events.
 */
package com.norritra.android.commands;

import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.norritra.android.commands.download.BackgroundDownloader;
import com.norritra.android.commands.download.interfaces.IOnUpdate;
import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadResult;
import com.norritra.android.commands.download.model.DownloadTargetInfos;
import com.norritra.android.commands.download.model.InitializeInfo;
import com.norritra.android.data.UnityRequest;
import com.norritra.android.interfaces.NativeCommand;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * The command that Application.addCommand creates is the instance that getInstance returns, so
 * the service reads the pause flag that Unity's events set. getInstance creates one only if none
 * exists yet.
 */
public class NativeBackgroundDownload extends NativeCommand {
    /**
     * Each constructor call overwrites this, so it refers to the most recently built command.
     */
    public static NativeBackgroundDownload _instance;

    public NativeBackgroundDownload() {
        _instance = this;
    }

    public static NativeBackgroundDownload getInstance() {
        if (_instance == null)
            _instance = new NativeBackgroundDownload();
        return _instance;
    }

    /**
     * Inner class, so it reads the outer command's pause flag directly; the downloader reports
     * through it and it turns reports into Unity events.
     */
    public class Updater implements IOnUpdate {
        public NativeBackgroundDownload _downloader;

        public Updater(NativeBackgroundDownload downloader) {
            _downloader = downloader;
        }

        @Override
        public void onUpdateProgress(DownloadProgress progress) {
            // Progress updates are dropped while paused, but results below are still forwarded.
            if (_isActivityPause)
                return;

            if (_downloader != null) {
                _downloader.dispatchProgress(progress);
            }
        }

        @Override
        public void onEventDownloadResult(DownloadResult result) {
            if (_downloader != null) {
                _downloader.dispatchResult(result);
            }
        }
    }

    public final String LOGDTAG = "NBDownload";
    public InitializeInfo _initializeInfo = null;
    public Updater _updater = null;
    public BackgroundDownloader _downloader;
    public Boolean _isInitialized = false;
    /**
     * Written only by onApplicationPause, from the parameter of Unity's pause event.
     */
    public Boolean _isActivityPause = false;

    private void initialize(InitializeInfo initializeInfo) {
        // A repeated call while initialized returns without dispatching initializeResult again.
        if (_isInitialized) {
            return;
        }

        // Pause tracking starts only after a successful initialize; until then the flag stays
        // false.
        this.addEventListener("onApplicationPause", new ExecuteListener() {

            @Override
            public void execute(final UnityRequest request) {
                NativeBackgroundDownload.this.onApplicationPause(request.param);
            }
        });

        _initializeInfo = initializeInfo;
        _updater = new Updater(this);
        // A downloader that this one replaces stops following the app's lifecycle.
        if (_downloader != null)
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(_downloader);
        _downloader = new BackgroundDownloader(UnityPlayer.currentActivity, _initializeInfo, _updater);

        // The flag is set once BackgroundDownloader is built. If that constructor throws,
        // initializeBackgroundDownloadService logs the error and a later call tries again.
        _isInitialized = true;

        dispatchInitialize();
    }

    /**
     * Like the other private helpers, this silently ignores requests made before the first
     * initialize.
     */
    private void addTargets(DownloadTargetInfos targetInfos) {
        if (_downloader == null) {
            return;
        }

        _downloader.addTargetInfos(targetInfos);
    }

    private void startDownload(String token) {
        if (_downloader == null) {
            return;
        }

        _downloader.startDownload(token);
    }

    private void pauseDownload() {
        if (_downloader == null) {
            return;
        }

        _downloader.stopDownload();
    }

    /**
     * The downloader itself is kept, so requests after stopService still reach it until the next
     * initialize replaces it.
     */
    private void reset() {
        _isInitialized = false;
        _initializeInfo = null;
    }

    public Boolean isActivityOnPause() {
        return _isActivityPause;
    }
    public InitializeInfo getInitializeInfo() {
        return _initializeInfo;
    }

    /**
     * Parsing or construction errors are only logged; Unity then gets no initializeResult event.
     */
    public void initializeBackgroundDownloadService(UnityRequest request) {
        try {
            InitializeInfo initializeInfo = request.getParam(InitializeInfo.class);
            initialize(initializeInfo);
        } catch (Exception e) {
            Log.e(LOGDTAG, e.toString());
        }
    }

    public void startDownloadTarget(UnityRequest request) {
        String token = request.getParam(String.class);
        startDownload(token);
    }

    public void startDownloadTargets(UnityRequest request) {
        // Parsed through the raw List type; each element is treated as a token string.
        List<String> tokens = request.getParam(List.class);
        if (_downloader != null) {
            _downloader.startDownload(tokens, true);
        }
    }

    public void pauseDownload(UnityRequest request) {
        pauseDownload();
    }

    public void addTargetInfo(UnityRequest request) {
        DownloadTargetInfos data = request.getParam(DownloadTargetInfos.class);
        addTargets(data);
    }

    public void stopService(UnityRequest request) {
        if (_downloader != null)
            _downloader.stopDownload();
        reset();
    }

    public void isDownloading(UnityRequest request) {
        String token = request.getParam(String.class);
        // Answers false when no downloader exists yet, rather than failing.
        boolean isDownloading = _downloader != null && _downloader.isDownloading(token);
        request.respond(isDownloading);
    }

    public void restartDownload(UnityRequest request) {
        if (_downloader != null)
            _downloader.resetDownload();
    }

    public void onApplicationPause(String params) {
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
        // gives false.
        _isActivityPause = Boolean.valueOf(params);
    }

    public void raiseExceptionResult(UnityRequest request) {
        DownloadResult result = request.getParam(DownloadResult.class);
        _downloader.onEventDownloadResult(result);
    }

    /**
     * The three dispatch methods below use the event names the Unity side listens for.
     */
    public void dispatchProgress(DownloadProgress progress) {
        this.dispatchEvent("updateDownloadProgressEvent", progress);
    }

    public void dispatchInitialize() {
        this.dispatchEvent("initializeResult", true);
    }

    public void dispatchResult(DownloadResult result) {
        this.dispatchEvent("updateDownloadResult", result);
    }
}
