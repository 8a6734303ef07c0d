/*
 * Leaves breadcrumbs for activity resume, pause and stop and for network changes, uploads stored
 * reports and sessions when the network is back, and can sample process memory on a timer as JSON
 * breadcrumbs. enable() registers the lifecycle callbacks on the Application (API 19 and up) and
 * the connectivity receiver on the context, then reads the "memory_logging" setting and may start
 * the timer. Each resume registers the receiver on the activity and starts a new timer, and each
 * pause undoes both. disable() reverses enable(). memoryTimer, periodicLoggingEnabled and
 * logIntervalMs are shared by enable, disable and the lifecycle callbacks.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class SystemMonitoringComponent extends CrashComponent implements Application.ActivityLifecycleCallbacks
{
    private static final CrashReporter.BreadcrumbType systemEventType = CrashReporter.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT;
    /**
     * Static, so every instance shares it; it is used both for the context registration in
     * enable() and for the per-activity registration on resume.
     */
    private static IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    // for memory checking.
    private boolean periodicLoggingEnabled = false;
    /**
     * Set only by enable(), from the seconds value times 1000; stays 0 while periodic logging is
     * off.
     */
    private int logIntervalMs = 0;
    /**
     * Null while no sampling runs.
     */
    private Timer memoryTimer;

    private CrashReporter eventLogger;
    private SessionHandler sessionHandler;
    /**
     * Supplies both the network state string and the memory_logging setting through getString.
     */
    private CrashConfig networkStateProvider;

    SystemMonitoringComponent(Context context, CrashConfig stateProvider, CrashReporter eventLogger, SessionHandler sessionHandler) throws Exception
    {
        // The context is only null-checked while the other three go through ObjectValidator; any
        // failure throws before a field is assigned.
        if (null == context || false == ObjectValidator.isValid(stateProvider) || false == ObjectValidator.isValid(eventLogger) || false == ObjectValidator.isValid(sessionHandler))
            throw new Exception("Invalid construct arguments.");

        // context is not declared here, so it is inherited from CrashComponent, as is the enabled
        // flag.
        this.context = context;
        this.networkStateProvider = stateProvider;
        this.eventLogger = eventLogger;
        this.sessionHandler = sessionHandler;
    }

    // Connectivity receiver
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The breadcrumb is left before the early return, so losing the network is recorded
            // too.
            String netState = networkStateProvider.getNetworkState();

            if (ObjectValidator.isValid(eventLogger))
                eventLogger.leaveBreadcrumb("Network State Changed : " + netState, systemEventType, null);

            // Only "disconnected" and "unknown", in any case, skip the upload; every other state
            // string sends stored reports, then stored sessions.
            if (netState.equalsIgnoreCase("disconnected") || netState.equalsIgnoreCase("unknown"))
                return;

            sessionHandler.sendStoredReports();
            sessionHandler.sendStoredSessions();
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        if (ObjectValidator.isValid(eventLogger))
            eventLogger.leaveBreadcrumb(activity.getClass().getName() + " > onResume State", systemEventType, null);

        // Pairs with the unregister in onActivityPaused; this is separate from the registration
        // enable() makes on the context.
        activity.registerReceiver(connectivityReceiver, connectivityFilter);

        if (periodicLoggingEnabled)
        {
            // A cancelled java.util.Timer cannot be scheduled again, so each resume needs a fresh
            // one. A delay of 0 takes the first sample at once. The one enable() made ends here.
            if (memoryTimer != null)
                memoryTimer.cancel();
            memoryTimer = new Timer();
            memoryTimer.scheduleAtFixedRate(createMemoryTask(), 0, logIntervalMs);
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        if (ObjectValidator.isValid(eventLogger))
            eventLogger.leaveBreadcrumb(activity.getClass().getName() + " > onPause State", systemEventType, null);

        try
        {
            // Throws IllegalArgumentException when the receiver is not registered with this
            // activity; it is logged so the rest of the pause still runs.
            activity.unregisterReceiver(connectivityReceiver);
        }
        catch (IllegalArgumentException e)
        {
            CrashLogger.error(e.getMessage());
        }

        // The timer exists here only when periodic logging is on, since resume creates it under
        // the same flag.
        if (periodicLoggingEnabled)
        {
            memoryTimer.cancel();
            memoryTimer = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // Only a breadcrumb; the receiver and timer were already handled in onActivityPaused.
        if (ObjectValidator.isValid(eventLogger))
            eventLogger.leaveBreadcrumb(activity.getClass().getName() + " > onStop State", systemEventType, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    /**
     * On API 23 and up every getMemoryStats entry is copied with "summary." removed from its key,
     * so "summary.x" becomes "x". Older devices get a fixed set of totals. Each value gets "KB"
     * appended, e.g. 1234 becomes "1234KB".
     */
    private String buildMemoryStatsJson()
    {
        Object[] keys;
        int i;
        String key;
        String value;
        Debug.MemoryInfo minfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(minfo);

        JSONObject json = new JSONObject();
        try
        {
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT)
            {
                Map<String, String> stats = minfo.getMemoryStats();
                keys = stats.keySet().toArray();

                for (i = 0; i < keys.length; i++)
                {
                    // Guards the cast; non-String keys are skipped.
                    if (keys[i] instanceof String)
                    {
                        key = (String)keys[i];
                        // replace removes every occurrence of "summary.", not only a leading one.
                        if (key.contains("summary."))
                            key = key.replace("summary.", "");

                        value = stats.get(keys[i]);
                        json.put(key, value + "KB");
                    }
                }
            }
            else
            {
                json.put("total.pss", minfo.getTotalPss() + "KB");
                json.put("total.private.dirty", minfo.getTotalPrivateDirty() + "KB");

                // These three totals are written only on API 19 and up.
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                    json.put("total.private.clean", minfo.getTotalPrivateClean() + "KB");

                json.put("total.shared.dirty", minfo.getTotalSharedDirty() + "KB");

                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                {
                    json.put("total.shared.clean", minfo.getTotalSharedClean() + "KB");
                    json.put("total.swappable.pss", minfo.getTotalSwappablePss() + "KB");
                }
            }
        }
        catch (JSONException e)
        {
        }
        // On a JSONException the entries already put remain, and that partial object is still
        // returned.
        return json.toString();
    }

    private TimerTask createMemoryTask()
    {
        // A new task on every call, because a TimerTask that has been scheduled cannot be
        // scheduled again.
        return new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own thread, so the breadcrumb is left off the main thread.
                if (ObjectValidator.isValid(eventLogger))
                {
                    String result = buildMemoryStatsJson();
                    eventLogger.leaveBreadcrumb(result, CrashReporter.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
                }
            }
        };
    }

    @Override
    public void disable()
    {
        try
        {
            // Throws when the receiver is not registered with the context, as after a failed enable.
            if (null != context)
                context.unregisterReceiver(connectivityReceiver);
        }
        catch (IllegalArgumentException e)
        {
            CrashLogger.error(e.getMessage());
        }

        // Mirrors enable(): an Activity context registered on its Application, so it unregisters
        // through getApplication().
        if (context instanceof Activity)
            ((Activity)context).getApplication().unregisterActivityLifecycleCallbacks(this);
        else if (context instanceof Application)
            ((Application)context).unregisterActivityLifecycleCallbacks(this);

        if (null != memoryTimer)
            memoryTimer.cancel();
        memoryTimer = null;
        // Clearing the flag keeps a later resume from starting sampling again.
        periodicLoggingEnabled = false;
        enabled.set(false);
    }

    @Override
    public void enable()
    {
        try
        {
            // A second enable() while enabled tears the component down and returns, leaving it
            // disabled; a further enable() then starts it again.
            if(isEnabled())
            {
                CrashLogger.error("Exception occurred during SystemMonitoringComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            // Without API 19 or an Activity or Application context, only a warning is logged, and
            // the connectivity receiver and memory logging are still set up.
            if(android.os.Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT)
            {
                if(context instanceof Activity)
                    ((Activity)context).getApplication().registerActivityLifecycleCallbacks(this);
                else if(context instanceof  Application)
                    ((Application)context).registerActivityLifecycleCallbacks(this);
                else
                    CrashLogger.warn("context is not instance of Activity(Application). System Monitoring is not supported.");
            }
            else
                CrashLogger.warn("API Level is less than 19. System Monitoring is not supported.");

            context.registerReceiver(connectivityReceiver, connectivityFilter);
            // Memory logging setting: "n", or "y,<interval in seconds>"
            String userMemoryLoggingSettings = networkStateProvider.getString("memory_logging", "n");
            // A null or empty setting is treated as "n".
            if (TextUtils.isEmpty(userMemoryLoggingSettings))
                userMemoryLoggingSettings = "n";

            if (false == userMemoryLoggingSettings.equals("n"))
            {
                // For example, "y,30" splits into "y" and "30", giving logIntervalMs 30000 with
                // the first sample at once. Any other part count, such as "y", leaves logging off.
                String[] split = userMemoryLoggingSettings.split(",");

                // Get users logging settings
                if (split.length == 2)
                {
                    String memoryUsage = split[0];
                    int interval;

                    try
                    {
                        // A non-numeric interval becomes 0, which the check below treats as off. A
                        // negative one passes the check, makes scheduleAtFixedRate throw, and ends
                        // in the outer catch.
                        interval = Integer.parseInt(split[1]);
                    }
                    catch (NumberFormatException ex)
                    {
                        interval = 0;
                    }

                    if (memoryUsage.equals("y") && 0 != interval)
                    {
                        periodicLoggingEnabled = true;
                        logIntervalMs = interval * 1000;
                        memoryTimer = new Timer();
                        memoryTimer.scheduleAtFixedRate(createMemoryTask(), 0, logIntervalMs);
                    }
                }
            }

            // Reached only after every step succeeds; any exception goes to the catch, whose
            // disable() undoes partial registrations.
            enabled.set(true);
            CrashLogger.info(SystemMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        }
        catch (Exception e)
        {
            CrashLogger.error("Exception occurred during SystemMonitoringComponent initializing. Exception Message : "
                    + e.getMessage());
            // disable() tolerates a receiver that was never registered, through its own catch.
            disable();
        }
    }
}
