/*
 * Bootstraps a test-automation bridge. init checks that some installed instrumentation targets the
 * TAS manager app, asks that app by broadcast for an expansion jar, and waits up to 500 ms for the
 * bytes to arrive and be written to internal storage. It then loads the jar with a DexClassLoader
 * and binds the jar's static entry points by reflection. Incoming bytes go to a ContentHandler on
 * a dedicated HandlerThread, which writes the file and counts down the latch that init blocks on.
 * After init, sendMessage, sendAsyncMessage and getPhysicalScreenSize forward to the loaded
 * classes, and all state lives in one process-wide instance.
 */
package com.zalvovan.tas.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasSdk
{
    /**
     * Guards against repeated or concurrent init: it is set true on entry and reset on each
     * failure return, so a failed init can be retried.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private DexClassLoader classLoader = null;
    /**
     * Bound only by init; while still null, a send throws inside its try and ends in a log line
     * instead of a crash.
     */
    private Method sendMessageMethod = null;
    private Method sendAsyncMessageMethod = null;

    /**
     * Set by registerContentReceiver and cleared by unregisterContentReceiver on the init thread,
     * and read by the receiver on the handler thread.
     */
    private ContentHandler handler;

    public static TasSdk getInstance()
    {
        return SingletonHolder.instance;
    }
    
    /**
     * Broadcasts to the manager package only, with data URI tascontent:com.zalvovan.tasmanager;
     * the reply is expected under the RESOLVE action, which registerContentReceiver listens for.
     */
    private void requestContent(Context context)
    {
        if (context == null)
            return;

        Intent intent = new Intent("com.zalvovan.tas.action.GET_TAS_CONTENT");
        intent.setPackage("com.zalvovan.tasmanager");
        Uri uri = Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null);
        intent.setData(uri);

        Log.d("TAS-SDK", "send request for content");
        context.sendBroadcast(intent);
    }

    @SuppressLint("HandlerLeak")
    class ContentHandler extends Handler
    {
        private CountDownLatch latch;
        private File file;

        public ContentHandler(Looper looper, CountDownLatch latch, File file)
        {
            super(looper);
            this.latch = latch;
            this.file = file;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                byte[] bytes = (byte[]) msg.obj;
                try
                {
                    // A missing or empty payload is treated like a write failure: the thrown
                    // NullPointerException reaches the same catch, so the latch is still counted
                    // down.
                    if (bytes == null || bytes.length <= 0)
                        throw new NullPointerException();

                    try (FileOutputStream fos = new FileOutputStream(file))
                    {
                        fos.write(bytes);
                    }
                }
                catch (IOException | NullPointerException e)
                {
                    // init does not read this field; it judges success by whether the file exists
                    // and is readable.
                    file = null;
                }
                finally
                {
                    // Counting down in finally lets init's await return as soon as a payload is
                    // handled, whether the write worked or not, instead of waiting the full 500
                    // ms.
                    latch.countDown();
                }
            }
        }
    }

    /**
     * Because it is registered with the content handler as scheduler, onReceive runs on the same
     * HandlerThread that later writes the file.
     */
    private BroadcastReceiver contentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.i("TAS-SDK", "Received - action= " + action);

            if (action.equals("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT"))
            {
                byte[] bytes = intent.getByteArrayExtra(Intent.EXTRA_STREAM);

                // unregisterContentReceiver may clear the field on the init thread meanwhile.
                ContentHandler handler = TasSdk.this.handler;
                if (handler == null)
                    return;

                // what 0 matches the only branch handleMessage acts on; the write is queued and
                // runs after onReceive returns.
                Message msg = handler.obtainMessage(0, bytes);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * With any null argument nothing is registered, so the latch is never counted down and init
     * times out after 500 ms.
     */
    private void registerContentReceiver(Context context, CountDownLatch latch, File file)
    {
        if (context == null || latch == null || file == null)
            return;

        IntentFilter filter = new IntentFilter("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT");
        filter.addDataScheme("tascontent");

        // Gives the worker a readable name, e.g. "com.example.app_ContentHandlerThread".
        HandlerThread thread = new HandlerThread(context.getPackageName() + "_" + ContentHandler.class.getSimpleName() + "Thread");
        thread.start();

        handler = new ContentHandler(thread.getLooper(), latch, file);
        // Only an app that holds this signature permission, as the TAS manager does, may send the content.
        context.registerReceiver(contentReceiver, filter, "com.zalvovan.tas.permission.TAS_CONTENT", handler);
    }

    /**
     * quitSafely lets messages already due finish and drops later ones, so a reply arriving after
     * init stopped waiting does not write the file.
     */
    private void unregisterContentReceiver(Context context)
    {
        if (context == null)
            return;

        if (handler != null)
        {
            handler.getLooper().quitSafely();
            handler = null;
        }

        try
        {
            // Throws IllegalArgumentException when the receiver is not registered; swallowing it
            // makes a second unregister call harmless.
            context.unregisterReceiver(contentReceiver);
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    /**
     * The holder idiom creates the instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder
    {
        static TasSdk instance = new TasSdk();
    }

    private TasSdk()
    {
    }

    /**
     * Treats the device as supported when any installed instrumentation targets the manager
     * package; a null context or package manager means unsupported.
     */
    private boolean hasTasManager(Context context)
    {
        if (context == null)
        {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null)
        {
            return false;
        }

        boolean ret = false;
        List<InstrumentationInfo> instrumentationList = pm.queryInstrumentation(null, 0);
        for (InstrumentationInfo instrumentationInfo : instrumentationList)
        {
            if (instrumentationInfo.targetPackage.equals("com.zalvovan.tasmanager"))
            {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public boolean init(Context context, OnMessageListener listener)
    {
        if (!initialized.compareAndSet(false, true))
        {
            Log.i("TAS-SDK", "SDK has already proceed init process");
            return false;
        }

        // Only an Activity or an Application is accepted, so, for example, a Service context is
        // rejected.
        if (context == null || !(context instanceof Activity || context instanceof Application))
        {
            Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
            initialized.set(false);
            return false;
        }

        if (listener == null)
        {
            Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
            initialized.set(false);
            return false;
        }

        if (!hasTasManager(context))
        {
            Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
            initialized.set(false);
            return false;
        }

        File dir = new File(context.getFilesDir(), "tas");
        if (!dir.exists())
        {
            boolean create = dir.mkdir();
            if (!create)
            {
                Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
                initialized.set(false);
                return false;
            }
        }

        // The old jar is deleted first so that a stale expansion from an earlier run is not loaded
        // when no new content arrives, since the load step only checks that the file exists.
        File file = new File(dir, "expansion.jar");
        if (file.exists())
        {
            file.delete();
        }

        // Count 1: the single countdown comes from the handler after one payload.
        CountDownLatch latch = new CountDownLatch(1);

        // Registering before sending the request keeps a fast reply from being missed.
        registerContentReceiver(context, latch, file);

        requestContent(context);
        try
        {
            // Waits at most 500 ms; false means no payload was handled in time, and the receiver
            // is removed either way.
            boolean result = latch.await(500, TimeUnit.MILLISECONDS);
            unregisterContentReceiver(context);
            if (!result)
            {
                Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                initialized.set(false);
                return false;
            }
        }
        catch (InterruptedException e)
        {
            unregisterContentReceiver(context);
            Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
            initialized.set(false);
            return false;
        }

        // This local shadows the AtomicBoolean field, which is reached below as this.initialized.
        boolean initialized = false;

        try
        {
            String dexPath = file.getAbsolutePath();
            // If the write failed or the payload was empty, the file is missing, so this block is
            // skipped and init fails.
            if (!TextUtils.isEmpty(dexPath) && file.exists() && file.canRead())
            {
                // Load the expansion received from the TAS manager
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    // Optimized dex output goes to the code cache on API 21 and up, otherwise to
                    // the cache dir; the app's class loader is the parent.
                    classLoader = new DexClassLoader(dexPath,
                            context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());
                }
                else
                {
                    classLoader = new DexClassLoader(dexPath,
                            context.getCacheDir().getAbsolutePath(), null, context.getClassLoader());
                }

                Class<?> expansionClass = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");

                try
                {
                    Method setVersionMethod= expansionClass.getDeclaredMethod("setSdkVersion", String.class);
                    // The expansion's entry points are static, so each is invoked with a null
                    // receiver.
                    setVersionMethod.invoke(null, getVersion());
                }
                catch (NoSuchMethodException e)
                {
                    // setSdkVersion is optional
                }

                sendMessageMethod = expansionClass.getDeclaredMethod("sendMessage", int.class, String.class);

                sendAsyncMessageMethod = expansionClass.getDeclaredMethod("sendAsyncMessage", String.class);

                Method initMethod = expansionClass.getDeclaredMethod("initialize",
                        Context.class, Object.class);
                // A null return from initialize fails on unboxing, and that exception is caught
                // below as a failed init.
                initialized = (Boolean) initMethod.invoke(null, context, listener);
            }
        }
        catch (Exception e)
        {
            Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
            initialized = false;
        }

        if (initialized)
        {
            Log.i("TAS-SDK", "SDK initialized success");
            return true;
        }

        Log.i("TAS-SDK", "SDK initialized fail");
        this.initialized.set(false);
        return false;
    }

    public void sendAsyncMessage(String message)
    {
        try
        {
            sendAsyncMessageMethod.invoke(null, message);
        }
        catch (Exception e)
        {
            Log.i("TAS-SDK", "sendAsyncMessage exception");
        }
    }

    public void sendMessage(int msgType, String message)
    {
        try
        {
            sendMessageMethod.invoke(null, msgType, message);
        }
        catch (Exception e)
        {
            Log.i("TAS-SDK", "sendMessage exception");
        }
    }

    /**
     * Loads the helper class again on each call and returns null when there is no class loader or
     * any reflective step fails.
     */
    public Point getPhysicalScreenSize (Context context) {
        if (classLoader != null) {
            try {
                Class<?> expansionHelperClass = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");
                Method getPhysicalScreenSizeMethod = expansionHelperClass.getDeclaredMethod("getPhysicalScreenSize", Context.class);
                Point size = (Point)getPhysicalScreenSizeMethod.invoke(null, context);
                return size;
            } catch (Exception e) {
                Log.i("TAS-SDK", "getDevicePhysicalScreenSize exception");
            }
        }
        else
        {
            Log.d("TAS-SDK", "The dexClassLoader is not available.");
        }

        return null;
    }

    /**
     * Fixed version string, also handed to the expansion's optional setSdkVersion during init.
     */
    public String getVersion() { return "v1.3.7"; }
}
