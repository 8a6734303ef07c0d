/*
 * Drives the image-utils command under Robolectric, as Unity would through Application.execute.
 * The host.Device helpers answer permission prompts, install a camera app and return the next
 * activity started for a result. The test then plays the gallery or camera by feeding that
 * activity's result. Answers are read as "FunObject.Callback" events, and image bytes are fetched
 * from NativeObjectStore under the keys given in an event's JSON. setUp initializes with a maximum
 * image size of 20 and a 100x100 thumbnail box, so each test starts with the
 * "imageUtilsInitialize" event already sent.
 */
package com.norritra.android.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static host.Device.answerPermission;
import static host.Device.installCameraApp;
import static host.Device.nextActivityForResult;
import static host.Device.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norritra.android.Application;
import com.norritra.android.NativeObjectStore;
import com.norritra.android.UnityMessages;
import com.norritra.kotlin.imageutils.utils.Utility;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule public UnityMessages unity = new UnityMessages();

    private ActivityController<Activity> controller;
    private Activity activity;
    private Application app;
    /**
     * Counts up from 1 for checkPermission calls; nonce - 1 prefixes the answer to the latest one.
     */
    private int nonce = 1;

    @Before
    public void setUp() throws Exception {
        // The file provider keeps the first test's directories for the process; each test has new ones.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        app = Application.getInstance();
        app._commandMap.clear();
        Application.eventMap.clear();
        app.addCommand("NativeImageUtils");
        // maxImageSize 20 matches the camera test's bound of 20 * 1024 bytes. The 100x100 box with
        // policy 0 turns a 400x300 pick into a 100x75 thumbnail.
        execute("initializeImageUtils", "{\"applicationIdentifier\":\"com.zalvovan.grandcrosswgb\",\"maxImageSize\":20,"
                + "\"thumbnailWidth\":100,\"thumbnailHeight\":100,\"thumbnailResizePolicy\":0}");
    }

    private void execute(String method, String param) {
        // As from Unity, only a call that waits for an answer carries a nonce.
        app.execute(method.equals("checkPermission") ? nonce++ : -1, "NativeImageUtils", method, param);
        // Runs what the call posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns just the payload of each "-1||name||" event, in order; the initialize event's
     * payload is the empty string.
     */
    private List<String> events(String name) {
        return unity.sent("FunObject.Callback").stream().filter(s -> s.startsWith("-1||" + name + "||"))
                .map(s -> s.substring(("-1||" + name + "||").length())).toList();
    }

    /**
     * Fills each pixel from its coordinates so the JPEG is not uniform and has real size to
     * compress.
     */
    private File image(String name, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, (x * 7 + y * 13) * 1021);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Decodes only the header, so outWidth, outHeight and outMimeType are set without loading
     * pixels.
     */
    private static BitmapFactory.Options bounds(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        return options;
    }

    /**
     * Reads the first event of that name, takes the store key under the given field and returns
     * the bytes stored under it.
     */
    private byte[] stored(String event, String key) {
        JsonObject keys = JsonParser.parseString(events(event).get(0)).getAsJsonObject();
        return NativeObjectStore.getInstance().getBytes(keys.get(key).getAsString());
    }

    @Test
    public void galleryImageArrivesAsOriginalAndThumbnailInTheStore() throws Exception {
        assertEquals(List.of(""), events("imageUtilsInitialize"));
        File picked = image("picked.jpg", 400, 300);
        execute("getImageFromNative", "{\"imageSource\":0,\"compressIfNeed\":false}");
        answerPermission(activity, true);
        ShadowActivity.IntentForResult pick = nextActivityForResult(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        waitUntil(() -> !events("imageUtilsGetImageFromNative").isEmpty());
        BitmapFactory.Options original = bounds(stored("imageUtilsGetImageFromNative", "originalKey"));
        BitmapFactory.Options thumbnail = bounds(stored("imageUtilsGetImageFromNative", "thumbnailKey"));
        assertEquals("image/jpeg 400x300", original.outMimeType + " " + original.outWidth + "x" + original.outHeight);
        assertEquals("image/jpeg 100x75", thumbnail.outMimeType + " " + thumbnail.outWidth + "x" + thumbnail.outHeight);
    }

    @Test
    public void cameraCaptureIsCompressedUnderTheMaximumSize() throws Exception {
        installCameraApp(activity);
        File shot = image("shot.jpg", 600, 450);

        execute("getImageFromNative", "{\"imageSource\":1,\"compressIfNeed\":true}");
        answerPermission(activity, true);
        ShadowActivity.IntentForResult capture = nextActivityForResult(activity);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(output, "w");
        try (OutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        waitUntil(() -> !events("imageUtilsGetImageFromNative").isEmpty());
        byte[] original = stored("imageUtilsGetImageFromNative", "originalKey");
        assertEquals(600, bounds(original).outWidth);
        assertTrue(original.length + " bytes", original.length <= 20 * 1024);
        assertEquals(0, new File(activity.getExternalFilesDir(null), "funsdk/camera").list().length);
    }

    @Test
    public void permissionStatesAndADeniedPermissionsError() throws Exception {
        execute("checkPermission", "{\"permission\":1}");
        // Index 1 because index 0 is the initialize event. State is 2 before any request, 1 after
        // a denial and 0 once the permission is granted.
        assertEquals((nonce - 1) + "||{\"permission\":1,\"state\":2}", unity.sent("FunObject.Callback").get(1));

        execute("requestPermission", "{\"permission\":1}");
        answerPermission(activity, false);
        waitUntil(() -> !events("imageUtilsRequestPermission").isEmpty());
        assertEquals("{\"permission\":1,\"state\":1}", events("imageUtilsRequestPermission").get(0));
        execute("checkPermission", "{\"permission\":1}");
        assertTrue(unity.sent("FunObject.Callback").contains((nonce - 1) + "||{\"permission\":1,\"state\":1}"));

        // With the rationale flag set, a denied camera prompt is answered with an error event
        // (code 0, detail 1) instead of an image.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        execute("getImageFromNative", "{\"imageSource\":1}");
        answerPermission(activity, false);
        waitUntil(() -> !events("imageUtilsImageUtilsError").isEmpty());
        assertEquals("{\"errorCode\":0,\"detailCode\":1,\"description\":\"need camera permission\"}", events("imageUtilsImageUtilsError").get(0));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        execute("checkPermission", "{\"permission\":1}");
        assertTrue(unity.sent("FunObject.Callback").contains((nonce - 1) + "||{\"permission\":1,\"state\":0}"));
    }

    @Test
    public void openSettingAsksFirstOnlyWithTheNativeAlert() {
        String alert = ",\"nativeAlertInfo\":{\"title\":\"Photos\",\"message\":\"Allow access\",\"okButtonMessage\":\"Settings\",\"cancelButtonMessage\":\"No\"}}";
        execute("openSetting", "{\"useNativeAlert\":false" + alert);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zalvovan.grandcrosswgb", settings.getDataString());

        execute("openSetting", "{\"useNativeAlert\":true" + alert);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Photos\nAllow access", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        execute("openSetting", "{\"useNativeAlert\":true" + alert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void resizeFollowsThePolicyAndCacheAnswersWithBytes() throws Exception {
        File source = image("source.jpg", 400, 300);
        String path = source.getPath();
        execute("resizeImage", "{\"key\":\"" + path + "\",\"width\":200,\"height\":50,\"resizePolicy\":1}");
        waitUntil(() -> !events("imageUtilsResizeImage").isEmpty());
        assertTrue(events("imageUtilsResizeImage").get(0).contains("resized_source.jpg"));
        String resizedPath = JsonParser.parseString(events("imageUtilsResizeImage").get(0)).getAsJsonObject().get("originalKey").getAsString();
        byte[] resizedBytes = stored("imageUtilsResizeImage", "originalKey");
        assertArrayEquals(resizedBytes, Files.readAllBytes(new File(resizedPath).toPath()));
        BitmapFactory.Options resized = bounds(resizedBytes);
        assertEquals("200x150", resized.outWidth + "x" + resized.outHeight);

        // Policy 2 keeps the requested height: 60 * 400 / 300 = 80, giving 80x60.
        execute("resizeImage", "{\"key\":\"" + path + "\",\"width\":200,\"height\":60,\"resizePolicy\":2}");
        waitUntil(() -> events("imageUtilsResizeImage").size() == 2);
        JsonObject keys = JsonParser.parseString(events("imageUtilsResizeImage").get(1)).getAsJsonObject();
        BitmapFactory.Options byHeight = bounds(NativeObjectStore.getInstance().getBytes(keys.get("originalKey").getAsString()));
        assertEquals("80x60", byHeight.outWidth + "x" + byHeight.outHeight);

        // putImageToCache stores the file's bytes under its own path, and getImageFromCache
        // answers with that same key.
        execute("putImageToCache", "{\"key\":\"" + path + "\"}");
        waitUntil(() -> !events("imageUtilsPutImageToCache").isEmpty());
        assertEquals(List.of("{\"originalKey\":\"" + path + "\"}"), events("imageUtilsPutImageToCache"));
        assertEquals(400, bounds(NativeObjectStore.getInstance().getBytes(path)).outWidth);
        execute("getImageFromCache", "{\"key\":\"" + path + "\"}");
        waitUntil(() -> !events("imageUtilsGetImageFromCache").isEmpty());
        assertEquals(List.of("{\"originalKey\":\"" + path + "\"}"), events("imageUtilsGetImageFromCache"));

        File absent = new File(activity.getCacheDir(), "never-cached.jpg");
        // A path that was never cached still gets an answer, and the store holds an empty array
        // under it.
        execute("getImageFromCache", "{\"key\":\"" + absent.getPath() + "\"}");
        waitUntil(() -> events("imageUtilsGetImageFromCache").size() == 2);
        assertEquals(0, NativeObjectStore.getInstance().getBytes(absent.getPath()).length);
    }

    @Test
    public void restoredPermissionSettingsCameraAndGalleryFragmentsNeitherCrashNorAskAgain() throws Exception {
        execute("requestPermission", "{\"permission\":1}");
        nextActivityForResult(activity);
        // This alert has no message and no cancel text.
        execute("openSetting", "{\"useNativeAlert\":true,\"nativeAlertInfo\":{\"title\":\"Photos\",\"okButtonMessage\":\"Settings\"}}");
        installCameraApp(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        execute("getImageFromNative", "{\"imageSource\":1}");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextActivityForResult(activity).intent.getAction());
        execute("getImageFromNative", "{\"imageSource\":0}");
        answerPermission(activity, true);
        assertEquals(Intent.ACTION_GET_CONTENT, nextActivityForResult(activity).intent.getAction());

        // The system re-creates the activity while the camera app and the gallery are open.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After re-creation nothing is started for a result again, and the latest dialog's
        // positive button reads "OK".
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void anImageThatCannotBeLoadedCrashesNothing() throws Exception {
        // Collects exceptions that escape any thread while the missing file is loaded; the handler
        // is reset before asserting so later tests see the default.
        List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        File notAnImage = new File(activity.getCacheDir(), "removed.jpg");
        execute("getImageFromNative", "{\"imageSource\":0}");
        answerPermission(activity, true);
        ShadowActivity.IntentForResult pick = nextActivityForResult(activity);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
        // No event is awaited here, so the test gives background work a second and then drains the
        // main looper.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoThatKeepsTheRequestedSize() {
        assertEquals(4, Utility.Companion.instance().getSampleSize(4000, 3000, 1000, 750));
        assertEquals(2, Utility.Companion.instance().getSampleSize(4000, 3000, 1024, 1024));
        assertEquals(1, Utility.Companion.instance().getSampleSize(800, 600, 1024, 1024));
    }
}
