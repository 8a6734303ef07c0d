package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The device's and the user's part around the app, where Robolectric needs it played: shared by
 * the tests and the host example.
 */
public final class Device {
    private Device() {
    }

    /**
     * Lets background work run in real time and the main looper keep up, until the condition
     * holds (15 s at most).
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1500)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * The next activity the app started for a result; plain starts are passed over.
     */
    public static ShadowActivity.IntentForResult nextActivityForResult(Activity activity) throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> {
            started[0] = shadowOf(activity).getNextStartedActivityForResult();
            return started[0] != null && started[0].requestCode >= 0;
        });
        return started[0];
    }

    /**
     * The user answers the system's permission dialog.
     */
    public static void answerPermission(Activity activity, boolean grant) throws InterruptedException {
        Intent request = nextActivityForResult(activity).intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant)
            shadowOf(activity.getApplication()).grantPermissions(names);
        else
            shadowOf(activity.getApplication()).denyPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * A camera app that takes photos for others.
     */
    public static void installCameraApp(Activity activity) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * The TAS manager app: its instrumentation is installed, and it answers the content request
     * with the expansion, sent under the permission that it holds. With none, it plays another app
     * that answers the request.
     */
    public static void installTasManager(Context context, byte[] expansion, String permission) {
        InstrumentationInfo instrumentation = new InstrumentationInfo();
        instrumentation.packageName = "com.zalvovan.tasmanager.test";
        instrumentation.targetPackage = "com.zalvovan.tasmanager";
        InstrumentationPackageManager.installed.add(instrumentation);
        HandlerThread thread = new HandlerThread("tasmanager");
        thread.start();
        IntentFilter request = new IntentFilter("com.zalvovan.tas.action.GET_TAS_CONTENT");
        request.addDataScheme("tascontent");
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT",
                        Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null)).putExtra(Intent.EXTRA_STREAM, expansion), permission);
            }
        }, request, null, new Handler(thread.getLooper()), Context.RECEIVER_EXPORTED);
    }
}
