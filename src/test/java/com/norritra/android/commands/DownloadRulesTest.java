/*
 * Unit-tests the download rules without a network. RecordingMethod implements DownloadMethod by
 * only recording each execute call as "key@delay", and Reported collects the result codes and the
 * number of completed jobs. The job tests push results and progress straight into a job's _updater
 * and read back which runs the job asked for. The other tests check the progress handlers' percent
 * arithmetic and how often the service posts progress notifications.
 */
package com.norritra.android.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.lifecycle.Lifecycle;

import com.norritra.android.commands.download.BackgroundDownloadService;
import com.norritra.android.commands.download.DownloadJob;
import com.norritra.android.commands.download.MultiDownloadJob;
import com.norritra.android.commands.download.SingleDownloadJob;
import com.norritra.android.commands.download.interfaces.DownloadMethod;
import com.norritra.android.commands.download.interfaces.IOnUpdate;
import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadResult;
import com.norritra.android.commands.download.model.DownloadTargetFileInfo;
import com.norritra.android.commands.download.model.DownloadTargetInfos;
import com.norritra.android.commands.download.model.InitializeInfo;
import com.norritra.android.commands.download.progress.MultiProgressHandler;
import com.norritra.android.commands.download.progress.SingleProgressHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /** Records what a job asks of its download method. */
    static class RecordingMethod implements DownloadMethod {
        /**
         * One entry per execute call, such as "t@3000" for key t with a 3000 ms delay; the whole
         * test shares one list, so later checks use subList.
         */
        final List<String> runs = new ArrayList<>();

        @Override
        public void execute(DownloadTargetInfos infos, IOnUpdate updater, long delayTime) {
            runs.add(infos.targetKey + "@" + delayTime);
        }

        @Override
        public void cancel() {
        }

        @Override
        public String getKey() {
            return null;
        }
    }

    /**
     * Serves as both the job's result listener and its completion handler; completed counts
     * onComplete calls across every job in a test.
     */
    static class Reported implements IOnUpdate, DownloadJob.JobCompleteHandler {
        final List<Integer> results = new ArrayList<>();
        int completed;

        @Override
        public void onEventDownloadResult(DownloadResult result) {
            results.add(result.resultCode);
        }

        @Override
        public void onUpdateProgress(DownloadProgress progress) {
        }

        @Override
        public void onComplete(int jobId) {
            completed++;
        }
    }

    /**
     * Builds a target whose files carry only sizes, which is all the job and progress rules below
     * read.
     */
    private static DownloadTargetInfos target(String key, long... sizes) {
        DownloadTargetInfos info = new DownloadTargetInfos();
        info.targetKey = key;
        info.targetFileList = new ArrayList<>();
        for (long size : sizes) {
            DownloadTargetFileInfo file = new DownloadTargetFileInfo();
            file.fileSize = size;
            info.targetFileList.add(file);
        }
        return info;
    }

    private static DownloadResult result(DownloadTargetInfos info, int code) {
        DownloadResult result = new DownloadResult();
        result.key = info.targetKey;
        result.resultCode = code;
        return result;
    }

    private static DownloadProgress progress(String key, int status, long current, long total) {
        DownloadProgress progress = new DownloadProgress();
        progress.key = key;
        progress.status = status;
        progress.currentSize = current;
        progress.totalSize = total;
        return progress;
    }

    /**
     * Single job, started with true while in the foreground: the first run has delay 0. Each of
     * two failures in a row is retried after 3000 ms. The progress update (status 3001) restarts
     * the count, so two more failures are retried, and the next one is reported as 4 and completes
     * the job.
     */
    @Test
    public void foregroundErrorsAreRetriedTwiceInARowAndBackgroundErrorsAlways() {
        RecordingMethod method = new RecordingMethod();
        Reported reported = new Reported();
        SingleDownloadJob job = new SingleDownloadJob();
        job.initialize(method, new SingleProgressHandler(), reported, reported);
        DownloadTargetInfos info = target("t", 10);
        job.addTarget(info);
        job.startDownload(true, Lifecycle.Event.ON_RESUME);

        job._updater.onEventDownloadResult(result(info, 4));
        job._updater.onEventDownloadResult(result(info, 4));
        job._updater.onUpdateProgress(progress("t", 3001, 10, 10));
        job._updater.onEventDownloadResult(result(info, 4));
        job._updater.onEventDownloadResult(result(info, 4));
        assertEquals(List.of("t@0", "t@3000", "t@3000", "t@3000", "t@3000"), method.runs);
        job._updater.onEventDownloadResult(result(info, 4));
        assertEquals(List.of(4), reported.results);
        assertEquals(1, reported.completed);

        // The multi job is started with false while in the background (ON_PAUSE). All five
        // failures of a are retried after 3000 ms. Success of a is reported as 3, and b then
        // starts at delay 0. Entries 0 to 4 belong to the single job, hence subList(5, 12).
        MultiDownloadJob multi = new MultiDownloadJob();
        multi.initialize(method, new MultiProgressHandler(), reported, reported);
        DownloadTargetInfos first = target("a", 1);
        multi.addTarget(first);
        multi.addTarget(target("b", 1));
        multi.startDownload(false, Lifecycle.Event.ON_PAUSE);
        for (int i = 0; i < 5; i++)
            multi._updater.onEventDownloadResult(result(first, 4));
        multi._updater.onEventDownloadResult(result(first, 3));
        assertEquals(List.of("a@0", "a@3000", "a@3000", "a@3000", "a@3000", "a@3000", "b@0"), method.runs.subList(5, 12));

        // Back in the foreground, b's first failure is reported at once and ends the job, giving
        // codes 4, 3, 4 and two completions in all.
        multi.onLifeCycleEventChanged(Lifecycle.Event.ON_RESUME);
        multi._updater.onEventDownloadResult(result(target("b", 1), 4));
        assertEquals(List.of(4, 3, 4), reported.results);
        assertEquals(2, reported.completed);
    }

    @Test
    public void percentIsOverTheJobsTargetsAndCompleteWhenEveryTargetIsDone() {
        MultiProgressHandler multi = new MultiProgressHandler();
        multi.addTarget(target("a", 400, 600));
        multi.addTarget(target("b", 3000));
        assertEquals(25, multi.calculatePercent(progress("a", 3, 1000, 1000)));
        assertFalse(multi.isProgressCompleted());
        assertEquals(62, multi.calculatePercent(progress("b", 2, 1500, 3000)));
        assertEquals(100, multi.calculatePercent(progress("b", 3, 3000, 3000)));
        assertTrue(multi.isProgressCompleted());

        SingleProgressHandler single = new SingleProgressHandler();
        // A total size of 0 yields 0 percent instead of a division error. 1 of 3 gives 33, and
        // completion waits for status 3.
        single.addTarget(target("s", 0));
        assertEquals(0, single.calculatePercent(progress("s", 2, 50, 0)));
        assertEquals(33, single.calculatePercent(progress("s", 2, 1, 3)));
        assertFalse(single.isProgressCompleted());
        single.calculatePercent(progress("s", 3, 3, 3));
        assertTrue(single.isProgressCompleted());
    }

    @Test
    public void progressNotificationsPostOnlyChangedPercentsHalfASecondApart() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceController<BackgroundDownloadService> controller = Robolectric.buildService(BackgroundDownloadService.class).create();
        BackgroundDownloadService service = controller.get();
        InitializeInfo info = new InitializeInfo();
        info.titleDownloading = "Downloading";
        service.initialize(info);
        // The service is given a start command before any progress is posted.
        controller.startCommand(0, 1);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onProgressPercent(10);
        assertEquals("10%", text(shadowOf(manager).getNotification(1234)));
        service.onProgressPercent(20);
        assertEquals("10%", text(shadowOf(manager).getNotification(1234)));
        Thread.sleep(510);
        service.onProgressPercent(10);
        assertEquals("10%", text(shadowOf(manager).getNotification(1234)));
        service.onProgressPercent(30);
        assertEquals("30%", text(shadowOf(manager).getNotification(1234)));
    }

    private static String text(Notification notification) {
        // Returns "null" when the notification has no text.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
