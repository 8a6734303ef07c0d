/*
 * Runs an Android bound service that owns one notification, id 1234, showing download progress and
 * outcome while the app is in the background. A client binds it and receives the instance through
 * the binder, then calls initialize. That call creates two channels, a minimum-importance progress
 * channel and a high-importance stop channel, and puts the service in the foreground. Jobs then
 * call onProgress, onProgressPercent and onCompleteDownload, and each call replaces that same
 * notification. _currentPercent and _lastNotification throttle percent updates and are reset on
 * every start command. The IOnUpdate callbacks are empty, so progress reaches the service only
 * through these direct calls.
 */
package com.norritra.android.commands.download;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.norritra.android.commands.NativeBackgroundDownload;
import com.norritra.android.commands.download.interfaces.IOnUpdate;
import com.norritra.android.commands.download.method.BackgroundDownloadAsyncTask;
import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadResult;
import com.norritra.android.commands.download.model.InitializeInfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class BackgroundDownloadService extends Service implements IOnUpdate {

    /**
     * Returned from onBind so a client in the same process can cast the binder and call the
     * service directly.
     */
    public class BackgroundDownloadBinder extends Binder {
        public BackgroundDownloadService getService() {
            return BackgroundDownloadService.this;
        }
    }

    public final String TAG = "BDService";
    public final int PROGRESS_MAX = 100;
    public final int DOWNLOAD_NOTI_ID = 1234;
    public final int DEFAULT_DOWNLOAD_PERCENT = -1;
    /**
     * Minimum gap in milliseconds between two percent notifications in onProgressPercent.
     */
    public final long NOTIFICATION_INTERVAL = 500; //(ms)

    /**
     * Both stay null until initialize sets them, so initialize must run before any notification is
     * built.
     */
    public String STOP_CHANNEL_ID = null;
    public String PROGRESS_CHANNEL_ID = null;

    public BackgroundDownloadBinder _binder = new BackgroundDownloadBinder();
    public Map<String, BackgroundDownloadAsyncTask> _dicDownloadAsyncTask = new HashMap<String, BackgroundDownloadAsyncTask>();

    public NotificationManagerCompat _notificationManager = null;

    public String _titleDownloading = "";
    public String _titleStop = "";
    public String _titleComplete = "";

    /**
     * Holds the last percent posted. onStartCommand sets it to -1, so the first real percent,
     * including 0, always counts as a change.
     */
    public int _currentPercent;
    public long _lastNotification;

    public String _currentDownloadKey = "";

    public boolean _isInitialize = false;
    public boolean _isActivityDestroyed = false;

    /**
     * Builds a progress-channel notification with only a title and no bar. Tapping it reopens the
     * current Unity activity with SINGLE_TOP, so UnityPlayer.currentActivity must not be null.
     */
    private NotificationCompat.Builder createBuilderProgress(String title) {
        NotificationCompat.Builder builder;
        Activity currActivity = UnityPlayer.currentActivity;
        builder = new NotificationCompat.Builder(this, PROGRESS_CHANNEL_ID);
        Intent notificationIntent = new Intent(this, currActivity.getClass());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentTitle(title).setSmallIcon(getIconId(currActivity)).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));

        return builder;
    }

    /**
     * Same as the title-only builder, plus a determinate bar out of 100 and text such as "42%" for
     * progress 42.
     */
    private NotificationCompat.Builder createBuilderProgress(String title, int progress) {
        NotificationCompat.Builder builder;
        Activity currActivity = UnityPlayer.currentActivity;
        builder = new NotificationCompat.Builder(this, PROGRESS_CHANNEL_ID);
        Intent notificationIntent = new Intent(this, currActivity.getClass());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder.setContentTitle(title).setContentText(progress + "%").setSmallIcon(getIconId(currActivity))
                .setProgress(PROGRESS_MAX, progress, false)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));

        return builder;
    }

    /**
     * Posts a new percent only when it differs from the last one posted. Unlike onProgressPercent,
     * this path has no time throttle.
     */
    private void createBuilderProgress(DownloadProgress downloadProgress) {
        int progressPercent = calcPercent(downloadProgress);
        if (_currentPercent == progressPercent) {
            return;
        }

        _currentPercent = progressPercent;

        NotificationCompat.Builder builder = createBuilderProgress(_titleDownloading, _currentPercent);
        _notificationManager.notify(DOWNLOAD_NOTI_ID, builder.build());
    }

    /**
     * Uses the high-importance stop channel while the activity is paused, and the
     * minimum-importance progress channel otherwise, so a finished download only alerts the user
     * when the app is not showing.
     */
    private NotificationCompat.Builder createBuilderStop(String title, int progress) {
        String channelID = PROGRESS_CHANNEL_ID;

        boolean isActivityForeground = !NativeBackgroundDownload.getInstance().isActivityOnPause();

        if (!isActivityForeground)
            channelID = STOP_CHANNEL_ID;

        NotificationCompat.Builder builder;

        Activity currActivity = UnityPlayer.currentActivity;
        Intent notificationIntent = new Intent(this, currActivity.getClass());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder = new NotificationCompat.Builder(this, channelID);
        builder.setContentTitle(title)
                .setSmallIcon(getIconId(currActivity))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(false);

        return builder;
    }

    /**
     * Looks for a drawable named push_icon in the app package. getIdentifier returns 0 when it is
     * absent, and then the application icon is used.
     */
    private int getIconId(Context context) {
        final String PUSH_ICON = "push_icon";
        int resId = context.getResources().getIdentifier(PUSH_ICON, "drawable", context.getPackageName());
        resId = resId != 0 ? resId : context.getApplicationInfo().icon;
        return resId;
    }

    private void reset() {
        _isInitialize = false;
    }

    /**
     * Creates the notification channels and starts the service in the foreground.
     * Does nothing if the service is already initialized.
     *
     * @param initializeInfo titles used for the download notifications
     */
    public void initialize(InitializeInfo initializeInfo) {
        // Repeated calls are ignored until reset clears the flag in onTaskRemoved.
        if (_isInitialize) {
            return;
        }

        // Each fixed id also serves as the channel's visible name.
        STOP_CHANNEL_ID = "fc_download_stop";
        PROGRESS_CHANNEL_ID = "fc_download_progress";

        _titleDownloading = initializeInfo.titleDownloading;
        _titleStop = initializeInfo.titleStop;
        _titleComplete = initializeInfo.titleComplete;

        _notificationManager = NotificationManagerCompat.from(this);
        // Channels exist only from API 26 on. Older versions ignore the channel id passed to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel channel;
            channel = new NotificationChannel(
                    PROGRESS_CHANNEL_ID,
                    PROGRESS_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_MIN
            );
            notificationManager.createNotificationChannel(channel);

            channel = new NotificationChannel(
                    STOP_CHANNEL_ID,
                    STOP_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_HIGH
            );
            notificationManager.createNotificationChannel(channel);
        }
        // The service is started with startForegroundService on newer versions, so it must call
        // startForeground promptly. Here that call happens once the client connects and calls
        // initialize.
        NotificationCompat.Builder builder = createBuilderStop(_titleDownloading, 1);

        startForeground(DOWNLOAD_NOTI_ID, builder.build());

        _isInitialize = true;
        _isActivityDestroyed = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    /**
     * Shows the complete notification for a completed result, otherwise the stop notification.
     *
     * @param downloadResult
     */
    public void onCompleteDownload(DownloadResult downloadResult) {
        // Result code 3 counts as success and shows the complete title. Every other code shows the
        // stop title.
        boolean isSuccess = downloadResult.resultCode == 3;
        String noti = isSuccess ? _titleComplete : _titleStop;
        NotificationCompat.Builder builder = createBuilderStop(noti, -1);
        _notificationManager.notify(DOWNLOAD_NOTI_ID, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Resets the throttle state for each start. START_NOT_STICKY stops the system from
        // recreating the service after it is killed.
        _currentPercent = DEFAULT_DOWNLOAD_PERCENT;
        _lastNotification = 0;
        return START_NOT_STICKY;
    }

    @Override
    public void onEventDownloadResult(DownloadResult result) {
    }

    @Override
    public void onUpdateProgress(DownloadProgress progress) {

    }

    /**
     * Used when no percent is known. It posts a bar-less notification every time, with no
     * throttle.
     */
    public void onProgress() {
        NotificationCompat.Builder builder = createBuilderProgress(_titleDownloading);
        _notificationManager.notify(DOWNLOAD_NOTI_ID, builder.build());
    }

    public void onProgressPercent(int percent) {
        long time = System.currentTimeMillis();

        // Example: if 10 was posted at t=1000, a call with 12 at t=1400 is dropped, and a call
        // with 12 at t=1600 is posted. A call at exactly t=1500 is also dropped because the
        // comparison is strict. Dropped percents are not stored.
        if (_currentPercent != percent && _lastNotification + NOTIFICATION_INTERVAL < time) {
            _currentPercent = percent;
            _lastNotification = time;

            NotificationCompat.Builder builder = createBuilderProgress(_titleDownloading, _currentPercent);
            _notificationManager.notify(DOWNLOAD_NOTI_ID, builder.build());
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clears the initialized flag so a later initialize rebuilds the channels and the
        // foreground notification, then stops the service.
        _isActivityDestroyed = true;
        reset();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private int calcPercent(int current, int max) {
        // Uses integer division, so 250 of 1000 gives 25. A current value of 0 returns 0 without
        // dividing.
        return (current == 0) ? 0 : (current * 100) / max;
    }

    private int calcPercent(DownloadProgress downloadProgress) {
        if (downloadProgress == null) {
            return 0;
        }

        int totalSize = 0;
        int currentSize = 0;

        // Sizes are divided by 1000 before the int cast so that multiplying by 100 stays within
        // int range. For example, 3,500,000 of 7,000,000 becomes 3500 of 7000, which gives 50. If
        // either size is 0, both stay 0 and the result is 0.
        if (downloadProgress.currentSize != 0 && downloadProgress.totalSize != 0) {
            currentSize = (int)(downloadProgress.currentSize / 1000);
            totalSize = (int)(downloadProgress.totalSize / 1000);
        }


        return calcPercent(currentSize, totalSize);
    }
}
