/*
 * Sends a UDP heartbeat on a Timer to a host, port and interval read from the heartbeat_url config
 * entry. initialize parses that entry, starts the first heartbeat and only then registers
 * lifecycle callbacks and sets enabled. Each start resolves the host, rebuilds a JSON-array
 * payload from config, opens a new DatagramSocket and schedules a TimerTask that hands the socket
 * and packet to HeartbeatSender. Lifecycle callbacks stop and restart this cycle with the host,
 * port and interval kept in fields from the last start.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Sends one fixed UDP packet every intervalMillis while enabled. It stops when an activity pauses,
 * or stops or is destroyed while none is resumed, and restarts when one resumes.
 */
class HeartbeatComponent extends CrashComponent implements Application.ActivityLifecycleCallbacks {
    /**
     * Created at construction and set to null when the heartbeat stops; isRunning treats a
     * non-null timer as running.
     */
    private Timer timer = new Timer();
    /**
     * Set on resume and cleared on pause; the stop and destroy callbacks check it to avoid
     * stopping when another activity has already resumed.
     */
    private boolean isActivityResumed = false;
    private DatagramSocket socket;
    private CrashConfig config;

    private String host;
    /**
     * Stays -1 until openSocket accepts a port.
     */
    private int port = -1;
    /**
     * Default of 5000 ms, replaced by the interval parsed in initialize.
     */
    private long intervalMillis = 5 * 1000;
    private String udid;
    private String platform;
    private String osVersion;
    private String deviceModel;
    private String appVersion;
    private String payload = "[]";

    private InetAddress address = null;
    /**
     * Built once per openSocket, so every timer tick resends the same bytes.
     */
    private DatagramPacket packet = null;

    HeartbeatComponent(Context context, CrashConfig config) throws Exception {
        if (context == null || !ObjectValidator.isValid(config))
            throw new Exception("Invalid construct arguments.");

        this.context = context;
        this.config = config;
    }

    private void registerLifecycleCallbacks() {
        // Callbacks are registered only on KitKat or later and only for an Activity or Application
        // context; otherwise lifecycle changes never stop or restart the heartbeat.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            if (context instanceof Activity)
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
            else if (context instanceof Application)
                ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Running means enabled with the timer not yet cancelled.
     */
    boolean isRunning() {
        return isEnabled() && timer != null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (!isEnabled())
            return;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A late callback of the activity left behind keeps the next one's heartbeat.
        if (!isEnabled() || isActivityResumed)
            return;

        stopHeartbeat();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isEnabled())
            return;

        // Cleared before stopping so the stop and destroy callbacks of this activity are not
        // skipped.
        isActivityResumed = false;

        stopHeartbeat();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isEnabled())
            return;

        isActivityResumed = true;
        // Passes the host kept from the last start, which startHeartbeat has already replaced with
        // its first resolved address.
        startHeartbeat(host, port, intervalMillis);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (!isEnabled())
            return;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isEnabled())
            return;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isEnabled() || isActivityResumed)
            return;

        stopHeartbeat();
    }

    private boolean openSocket(String host, int port, long intervalMillis, String libraryVersion) {
        try {
            // Rejects an empty host, an empty library version or a negative port before any field
            // changes; the interval is not checked here.
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(libraryVersion) || port < 0)
                return false;

            this.host = host;
            this.port = port;
            this.intervalMillis = intervalMillis;

            this.udid = config.getDeviceId();
            this.platform = "android";
            this.deviceModel = config.getDeviceModel();
            this.osVersion = config.getOsVersion();
            this.appVersion = config.getAppVersion();

            JSONArray payloadArray = new JSONArray();
            // Payload order is device id, platform, library version, OS version, device model, app
            // version.
            payloadArray.put(udid)
                    .put(platform)
                    .put(libraryVersion)
                    .put(osVersion)
                    .put(deviceModel)
                    .put(appVersion);

            this.payload = payloadArray.toString();

            address = InetAddress.getByName(this.host);
            socket = new DatagramSocket();

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            final byte[] payloadBytes = payload.toString().getBytes();
            packet = new DatagramPacket(payloadBytes, payloadBytes.length, address, this.port);

            return true;
        }
        catch (final UnknownHostException e) {
            CrashLogger.error("Socket error occurred. Failed to create socket. Exception message : " + e.getMessage());
            return false;
        }
        catch (final SocketException e) {
            CrashLogger.error("Socket error occurred. Failed to create socket. Exception message : " + e.getMessage());
            return false;
        }
    }

    private boolean stopHeartbeat() {
        // Returns false without touching the socket when disabled or already stopped.
        if (!enabled.get() || !isRunning())
            return false;

        if (timer != null)
            timer.cancel();
        timer = null;

        if (socket != null) {
            if (socket.isConnected())
                socket.disconnect();

            if (!socket.isClosed())
                socket.close();
        }

        return true;
    }

    @Override
    public void stop() {
        stopHeartbeat();
        // stopHeartbeat does nothing while disabled, so the timer made at construction ends here.
        if (timer != null)
            timer.cancel();
        timer = null;

        enabled.set(false);
    }

    private boolean startHeartbeat(String host, int port, long intervalMillis) {
        try {
            // Only the first resolved address is used; if resolution fails, the method returns
            // before any running heartbeat is stopped.
            this.host = HostResolver.resolve(host)[0];
        }
        catch (final UnknownHostException e) {
            CrashLogger.error("UnknownHostException occurred");
            return false;
        }

        // Stopping first cancels the old timer and closes the old socket, so only one task sends
        // at a time.
        if (isRunning())
            stopHeartbeat();

        final String libraryVersion = config.getLibraryVersion();

        if (!openSocket(this.host, port, intervalMillis, libraryVersion))
            return false;

        // During initialize the component is not enabled yet, so the constructor's timer is still
        // set and reused; after a stop a new Timer is needed because a cancelled Timer cannot
        // schedule tasks.
        if (timer == null)
            timer = new Timer();

        // A delay of 0 sends the first packet at once, then once per intervalMillis on the timer's
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                HeartbeatSender.send(socket, packet, false);
            }
        }, 0, this.intervalMillis);

        return true;
    }

    public void initialize() {
        try {
            if (!isEnabled()) {
                // The entry is host, port and interval in ms separated by commas; for example
                // "h,9000,5000" gives port 9000 and a 5-second interval. Fewer than three parts,
                // or an interval of 0 or less, ends in stop, and a non-numeric part throws into
                // the catch below.
                String[] KV = config.getString("heartbeat_url", "").split(",");
                if (KV.length > 2) {
                    String host = KV[0];
                    int port = Integer.parseInt(KV[1]);
                    long interval = Long.parseLong(KV[2]);

                    if (interval > 0) {
                        // enabled is set only after the first heartbeat has started, so lifecycle
                        // callbacks ignore events until then.
                        if (startHeartbeat(host, port, interval)) {
                            registerLifecycleCallbacks();
                            enabled.set(true);
                            CrashLogger.info(HeartbeatComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: Is heartbeating : " + isRunning());
                        }
                        else {
                            CrashLogger.error("Exception occurred during HeartbeatComponent initializing. Exception Message : Cannot start Heartbeat because of invalid data.");
                            stop();
                        }
                        return;
                    }
                }

                CrashLogger.error("Exception occurred during HeartbeatComponent initializing. Exception Message : Cannot start Heartbeat because that function OFF or invalid data from gmc2");
                stop();
            }
            else {
                // Calling initialize while already enabled stops the running heartbeat rather than
                // keeping it.
                CrashLogger.error("Exception occurred during HeartbeatComponent initializing. Exception Message : Already enabled component.");
                stop();
            }
        }
        catch (final Exception e) {
            CrashLogger.error("Exception occurred during HeartbeatComponent initializing. Exception Message : " + e.getMessage());
            stop();
        }
    }
}
