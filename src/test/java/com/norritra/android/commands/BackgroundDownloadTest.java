/*
 * Drives the background-download command end to end under Robolectric. Each test sends commands
 * through Application.execute the way Unity would. A local FileServer serves the bytes, and the
 * test reads the callbacks that the UnityMessages rule captures on "FunObject.Callback". setUp
 * hands bindService the binder of a service built here and registers only the download command.
 * The tests then check the files written under a "dl" directory, the Range requests the server
 * saw, result codes, retry counts, cancel and restart behaviour, and the notifications shown while
 * the app is paused. Results arrive asynchronously, so tests poll with waitUntil instead of
 * asserting right after a call.
 */
package com.norritra.android.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.norritra.android.commands.download.BackgroundDownloadService;

import com.norritra.android.Application;
import com.norritra.android.UnityMessages;
import com.unity3d.player.UnityPlayer;

import static host.Device.waitUntil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    /**
     * Captures every message sent to Unity; results() and the assertions read its
     * "FunObject.Callback" list in the order the messages were sent.
     */
    @Rule public UnityMessages unity = new UnityMessages();

    private FileServer server;
    private ActivityController<Activity> controller;
    /**
     * Created once per test in setUp; the binder from its onBind is what every bindService to
     * BackgroundDownloadService receives.
     */
    private ServiceController<BackgroundDownloadService> service;
    private Application app;
    private File root;
    /**
     * Counts up from 100 for calls that wait for an answer; after such a call, nonce - 1 is the
     * prefix of that call's answer, as the isDownloading checks use.
     */
    private int nonce = 100;

    @Before
    public void setUp() throws Exception {
        server = new FileServer();
        // The OS's part: the service is there to be bound.
        service = Robolectric.buildService(BackgroundDownloadService.class).create();
        controller = Robolectric.buildActivity(Activity.class).setup();
        // Maps any bind to BackgroundDownloadService onto the binder of the service created above,
        // so the command talks to that instance.
        shadowOf(controller.get().getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(controller.get(), BackgroundDownloadService.class), service.get().onBind(null));
        // As on a device, unbinding an in-process service calls no onServiceDisconnected.
        shadowOf(controller.get().getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        UnityPlayer.currentActivity = controller.get();
        // Application is reached through getInstance and eventMap is static, so both are cleared
        // here; otherwise commands and events registered by earlier tests would still be present.
        app = Application.getInstance();
        app._commandMap.clear();
        Application.eventMap.clear();
        // Download directory for every target; target() sends its path with a trailing "/" as
        // downloadRootPath.
        root = new File(controller.get().getFilesDir(), "dl");
        app.addCommand("NativeBackgroundDownload");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every other call uses -1, which is why results() matches on "-1||updateDownloadResult||".
     * Idling the main looper afterwards runs whatever the call posted there before the test
     * asserts.
     */
    private void execute(String method, String param) {
        // As from Unity, only a call that waits for an answer carries a nonce.
        app.execute(method.equals("isDownloading") ? nonce++ : -1, "NativeBackgroundDownload", method, param);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize(boolean isAutoRetry) {
        // The three titles are the notification titles; the paused-app test checks that
        // "Downloading" and "Complete" are shown.
        execute("initializeBackgroundDownloadService", "{\"titleDownloading\":\"Downloading\",\"titleStop\":\"Stopped\","
                + "\"titleComplete\":\"Complete\",\"isAutoRetry\":" + isAutoRetry + "}");
    }

    private List<String> results() {
        // Keeps the whole "-1||updateDownloadResult||{json}" strings so tests can compare exact
        // JSON or search for a key and code.
        return unity.sent("FunObject.Callback").stream().filter(s -> s.startsWith("-1||updateDownloadResult||")).toList();
    }

    /**
     * Builds the addTargetInfo JSON; each file's targetUrl is "/files/<name>" under baseUrl.
     * fileSize is the served length, or 10 when the server has no such file. For example, a 5-byte
     * a.bin gives {"fileName":"a.bin","targetUrl":"/files/a.bin","fileSize":5}.
     */
    private String target(String key, String... files) {
        StringBuilder list = new StringBuilder();
        for (String file : files) {
            byte[] bytes = server.files.get("/files/" + file);
            list.append(list.length() == 0 ? "" : ",").append("{\"fileName\":\"").append(file)
                    .append("\",\"targetUrl\":\"/files/").append(file).append("\",\"fileSize\":")
                    .append(bytes == null ? 10 : bytes.length).append("}");
        }
        return "{\"targetKey\":\"" + key + "\",\"baseUrl\":\"" + server.baseUrl() + "\",\"downloadRootPath\":\""
                + root.getPath() + "/\",\"targetFileList\":[" + list + "]}";
    }

    @Test
    public void downloadsEveryFileOfATarget() throws Exception {
        server.files.put("/files/a.bin", new byte[20000]);
        server.files.put("/files/b.bin", "second".getBytes());
        // Only the downloading title is given here, with auto-retry on; the download still
        // succeeds.
        execute("initializeBackgroundDownloadService", "{\"titleDownloading\":\"Downloading\",\"isAutoRetry\":true}");
        execute("addTargetInfo", target("t1", "a.bin", "b.bin"));
        execute("startDownloadTarget", "t1");

        waitUntil(() -> !results().isEmpty());
        // Result code 3 with detail 0 and "DOWNLOAD_SUCCESS" is the success report; later tests
        // match on resultCode 3 alone.
        assertEquals("-1||updateDownloadResult||{\"key\":\"t1\",\"resultCode\":3,\"detailCode\":0,\"message\":\"DOWNLOAD_SUCCESS\"}", results().get(0));
        assertArrayEquals(new byte[20000], Files.readAllBytes(new File(root, "a.bin").toPath()));
        assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(root, "b.bin").toPath()));
        assertTrue(unity.sent("FunObject.Callback").contains("-1||initializeResult||true"));
    }

    @Test
    public void multiTargetJobDownloadsEveryTargetInOrder() throws Exception {
        server.files.put("/files/a.bin", "first".getBytes());
        server.files.put("/files/b.bin", "second".getBytes());
        initialize(false);
        execute("addTargetInfo", target("t1", "a.bin"));
        execute("addTargetInfo", target("t2", "b.bin"));
        execute("startDownloadTargets", "[\"t1\",\"missing\",\"t2\"]");

        waitUntil(() -> results().size() == 2);
        assertTrue(results().get(0).contains("\"key\":\"t1\",\"resultCode\":3"));
        assertTrue(results().get(1).contains("\"key\":\"t2\",\"resultCode\":3"));
        assertEquals(List.of("/files/a.bin bytes=0-", "/files/b.bin bytes=0-"), server.requests());
    }

    @Test
    public void partialFileResumesAndCompleteFileIsSkipped() throws Exception {
        byte[] content = new byte[5000];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        server.files.put("/files/part.bin", content);
        server.files.put("/files/done.bin", "done".getBytes());
        root.mkdirs();
        Files.write(new File(root, "part.bin").toPath(), java.util.Arrays.copyOf(content, 300));
        Files.write(new File(root, "done.bin").toPath(), "done".getBytes());
        initialize(false);
        execute("addTargetInfo", target("t1", "done.bin", "part.bin"));
        execute("startDownloadTarget", "t1");

        waitUntil(() -> !results().isEmpty());
        assertTrue(results().get(0).contains("\"resultCode\":3"));
        assertEquals(List.of("/files/part.bin bytes=300-"), server.requests());
        assertArrayEquals(content, Files.readAllBytes(new File(root, "part.bin").toPath()));
    }

    @Test
    public void wholeFileIsWrittenWhenTheServerIgnoresTheRangeOrTheSizeIsUnknown() throws Exception {
        byte[] content = "the whole file".getBytes();
        server.files.put("/files/whole.bin", content);
        root.mkdirs();
        Files.write(new File(root, "whole.bin").toPath(), "the".getBytes());
        server.ignoresRange = true;
        initialize(false);
        execute("addTargetInfo", target("t1", "whole.bin"));
        execute("startDownloadTarget", "t1");
        waitUntil(() -> !results().isEmpty());
        assertArrayEquals(content, Files.readAllBytes(new File(root, "whole.bin").toPath()));

        server.ignoresRange = false;
        // "the whole file" is 14 bytes, so this turns "fileSize":14 into "fileSize":0. A target
        // with no known size over an already complete file must still end in success with the
        // content unchanged.
        execute("addTargetInfo", target("t2", "whole.bin").replace("\"fileSize\":" + content.length, "\"fileSize\":0"));
        execute("startDownloadTarget", "t2");
        waitUntil(() -> results().size() == 2);
        assertTrue(results().get(1).contains("\"key\":\"t2\",\"resultCode\":3"));
        assertArrayEquals(content, Files.readAllBytes(new File(root, "whole.bin").toPath()));
    }

    @Test
    public void failingUrlIsRetriedTwiceOnlyWithAutoRetry() throws Exception {
        initialize(true);
        execute("addTargetInfo", target("t1", "absent.bin"));
        execute("startDownloadTarget", "t1");
        waitUntil(() -> !results().isEmpty());
        assertEquals("-1||updateDownloadResult||{\"key\":\"t1\",\"resultCode\":4,\"detailCode\":3000,\"message\":\"Not Found\"}",
                results().get(0));
        assertEquals(3, server.requests().size());

        // Counts observers on the process lifecycle before stopService and a new initialize. The
        // equal count afterwards shows that this stop-and-initialize cycle adds no observer
        // registration.
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int observers = lifecycle.getObserverCount();
        execute("stopService", null);
        initialize(false);
        assertEquals(observers, lifecycle.getObserverCount());
        execute("addTargetInfo", target("t2", "absent.bin"));
        // Without auto-retry the same 404 costs exactly one more request (3 + 1 = 4) before code 4
        // is reported.
        execute("startDownloadTargets", "[\"t2\"]");
        waitUntil(() -> results().size() == 2);
        assertTrue(results().get(1).contains("\"key\":\"t2\",\"resultCode\":4"));
        assertEquals(4, server.requests().size());
    }

    @Test
    public void pauseAndStopCancelAndRestartResetsOnlyAfterAFailure() throws Exception {
        // 400000 bytes go out in 391 chunks of 1024 bytes, 5 ms apart, about two seconds in all,
        // so the download is still running while the next commands arrive.
        server.files.put("/files/big.bin", new byte[400000]);
        server.chunkDelayMs = 5;
        initialize(false);
        execute("addTargetInfo", target("t1", "big.bin"));
        execute("startDownloadTarget", "t1");
        waitUntil(() -> !server.requests().isEmpty());

        // With no failure reported yet, restartDownload leaves t1 running, as the true answer to
        // isDownloading shows.
        execute("restartDownload", null);
        execute("isDownloading", "t1");
        assertTrue(unity.sent("FunObject.Callback").contains((nonce - 1) + "||true"));

        // raiseExceptionResult is echoed as a result for its own key. After this failure,
        // restartDownload cancels t1 with code 6 "DOWNLOAD_CANCELLED" and isDownloading turns
        // false.
        execute("raiseExceptionResult", "{\"key\":\"other\",\"resultCode\":4,\"detailCode\":2000}");
        assertEquals("-1||updateDownloadResult||{\"key\":\"other\",\"resultCode\":4,\"detailCode\":2000}", results().get(0));
        execute("restartDownload", null);
        waitUntil(() -> results().size() == 2);
        assertEquals("-1||updateDownloadResult||{\"key\":\"t1\",\"resultCode\":6,\"detailCode\":0,\"message\":\"DOWNLOAD_CANCELLED\"}",
                results().get(1));
        execute("isDownloading", "t1");
        assertTrue(unity.sent("FunObject.Callback").contains((nonce - 1) + "||false"));

        // A new start sends a second request, and pauseDownload then ends that run with code 6 as
        // well.
        execute("startDownloadTarget", "t1");
        waitUntil(() -> server.requests().size() == 2);
        execute("pauseDownload", null);
        waitUntil(() -> results().size() == 3);
        assertTrue(results().get(2).contains("\"resultCode\":6"));
    }

    @Test
    public void whilePausedTheServiceNotifiesProgressAndCompletion() throws Exception {
        // The OS's part: the startup provider that starts ProcessLifecycleOwner runs before the
        // activity. Only this test starts it: its state outlives a test.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zalvovan.grandcrosswgb.androidx-startup");
        // A new activity is built after the provider so that the two start in the OS's order;
        // setUp's activity was created before the provider.
        controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        server.files.put("/files/big.bin", new byte[300000]);
        // 300000 bytes in 293 chunks 3 ms apart take close to a second, long enough for the paused
        // app to show progress.
        server.chunkDelayMs = 3;
        initialize(false);
        execute("addTargetInfo", target("t1", "big.bin"));
        execute("startDownloadTarget", "t1");
        // Tells the app it is pausing, as Unity would, then pauses the activity. idleFor runs
        // main-looper work due within the next 800 ms of simulated time.
        app.execute(-1, null, "onApplicationPause", "true");
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Plays the OS's part of delivering onStartCommand; after it the service's foreground
        // notification carries the downloading title.
        service.startCommand(0, 1);
        assertEquals("Downloading", title(shadowOf(service.get()).getLastForegroundNotification()));

        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        // Polls notification 1234 and records each distinct "title text channel" until a result
        // arrives, so the progress notifications that are later replaced are still seen.
        waitUntil(() -> {
            Notification notification = shadowOf(manager).getNotification(1234);
            if (notification != null) {
                String text = title(notification) + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " " + notification.getChannelId();
                if (!shown.contains(text))
                    shown.add(text);
            }
            return !results().isEmpty();
        });
        Notification last = shadowOf(manager).getNotification(1234);
        assertEquals("Complete", title(last));
        assertEquals("fc_download_stop", last.getChannelId());
        // At least one progress notification ("Downloading N%" on fc_download_progress) must have
        // been seen. While paused, no progress event reaches Unity.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("Downloading \\d+% fc_download_progress")));
        assertTrue(unity.sent("FunObject.Callback").stream().noneMatch(s -> s.contains("updateDownloadProgressEvent")));

        // Resuming the activity must stop the service and leave no bound connection.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get().getApplication()).getNextStoppedService() != null);
        assertTrue(shadowOf(controller.get().getApplication()).getBoundServiceConnections().isEmpty());
    }

    private static String title(Notification notification) {
        // String.valueOf yields "null" when the notification has no title, so the assertion shows
        // it instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
