/*
 * Reports Android application-not-responding events and long main-looper dispatches to the crash
 * pipeline. initialize starts an AnrWatchdog wired to anrListener and installs a Printer on the
 * main looper. That Printer keeps the latest dispatch line and its start time, which the listener
 * puts into each ANR report and the Printer itself uses for slow-task breadcrumbs. After each ANR
 * report the listener decides from remainingRetries whether to start another watchdog. stop
 * interrupts the watchdog, removes the Printer and clears the enabled flag.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Printer;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

class AnrComponent extends CrashComponent {
    private AnrWatchdog watchdog;
    /**
     * Last dispatch line seen by the looper Printer, written on the main thread and read by the
     * listener when an ANR fires; stays empty until a message is dispatched after the hook is
     * installed.
     */
    private String latestMessage = "";
    /**
     * nanoTime taken at the last dispatch line; the finish branch measures from it.
     */
    private long dispatchStartNanos = 0;

    private CrashConfig config;
    private CrashReporter crashReporter;
    private ReportSink reporter;

    AnrComponent(Context context, CrashConfig config, CrashReporter crashReporter, ReportSink reporter, int limitCount) throws Exception {
        // Rejects a null context, and a config or reporter that fails ObjectValidator.isValid;
        // crashReporter is stored without a check.
        if (context == null || !ObjectValidator.isValid(config) || !ObjectValidator.isValid(reporter))
            throw new Exception("Invalid construct arguments.");

        this.context = context;
        this.crashReporter = crashReporter;
        this.reporter = reporter;
        this.config = config;

        // Number of ANR reports that may still lead to a restart of the watchdog.
        remainingRetries = new AtomicInteger(limitCount);
    }

    private AtomicInteger remainingRetries;

    private AnrWatchdog.AnrListener anrListener = new AnrWatchdog.AnrListener() {
        @Override
        public void onAnr(ThreadDump anr) {
            // Traces captured by the watchdog, keyed by thread; when this is null nothing is
            // reported, but the retry count still drops below.
            Map<Thread, StackTraceElement[]> traces = anr.getStackTraces();

            StringBuilder sb = new StringBuilder();
            sb.append("Application Not Responding\n\n");
            sb.append("Latest message of main looper : ").append(latestMessage).append("\n\n");
            sb.append("Dump of main looper : ").append(dumpMainLooper()).append("\n\n");

            // Other threads are numbered from 2 because the main thread is always written first as
            // Thread 1.
            int count = 2;

            if (traces != null) {
                Thread mainThread = Looper.getMainLooper().getThread();
                // Can be null when the dump has no entry for the main thread; the header is still
                // written from the live thread's name and state.
                StackTraceElement[] mainTrace = traces.get(mainThread);

                sb.append("Thread 1:\n")
                        .append("Thread Name : ").append(mainThread.getName()).append(" / ")
                        .append("Thread state : ").append(mainThread.getState().name()).append("\n");

                if (mainTrace != null) {
                    for (StackTraceElement e : mainTrace) {
                        sb.append(e.toString()).append("\n");
                    }
                }

                // Removing the main thread from the map obtained from getStackTraces keeps it from
                // being printed a second time in the loop below.
                traces.remove(mainThread);
                sb.append("\n");

                for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
                    Thread t = entry.getKey();

                    sb.append("Thread ").append(count++).append(":\n")
                            .append("Thread Name : ").append(t.getName()).append(" / ")
                            .append("Thread state : ").append(t.getState().name()).append("\n");

                    // Each other thread prints its live stack from getStackTrace, taken now, not
                    // the captured array held in entry.getValue().
                    for (StackTraceElement e : t.getStackTrace()) {
                        sb.append(e.toString()).append("\n");
                    }

                    sb.append("\n");
                }

                if (ObjectValidator.isValid(reporter))
                    reporter.report(sb.toString(), ReportType.ANR);
            }

            // With limitCount 3 the first report leaves 2 and the second leaves 1, so each
            // restarts the watchdog; the third leaves 0, so monitoring ends after three reports.
            if (remainingRetries.decrementAndGet() > 0)
                startWatchdog();
        }
    };

    /**
     * Looper.dump writes on the calling thread, so every line is appended before await runs; the
     * latch only lets await return at once when at least one line was printed, otherwise it waits
     * the full three seconds.
     */
    private String dumpMainLooper() {
        final StringBuilder dump = new StringBuilder();
        final CountDownLatch latch = new CountDownLatch(1);

        Looper.getMainLooper().dump(new Printer() {
            @Override
            public void println(String str) {
                // Lines are joined with no separator between them.
                dump.append(str);
                latch.countDown();
            }
        }, "");

        try {
            latch.await(3, TimeUnit.SECONDS);
        }
        catch (final InterruptedException e) {
            // An interrupt is only logged; whatever was already appended is still returned.
            CrashLogger.error(e.getMessage());
        }

        return dump.toString();
    }

    private void startWatchdog() {
        // Each start builds a new AnrWatchdog because a Thread cannot be started twice; the field
        // keeps only the latest one, for stop.
        watchdog = new AnrWatchdog();
        watchdog.setListener(anrListener);
        watchdog.start();
    }

    /* Measures each main looper dispatch and records tasks taking longer than 5 seconds as a breadcrumb. */
    private void hookMessageLogging() {
        // Replaces any message logger already set on the main looper.
        Looper.getMainLooper().setMessageLogging(new Printer() {
            @Override
            public void println(String x) {
                // The looper prints a line before and after each message it dispatches;
                // lower-casing matches dispatch and finish in any letter case.
                if (!TextUtils.isEmpty(x) && x.toLowerCase().contains("dispatch")) {
                    dispatchStartNanos = System.nanoTime();
                    latestMessage = x;
                }
                else if (!TextUtils.isEmpty(x) && x.toLowerCase().contains("finish")) {
                    // Elapsed seconds since the last dispatch line; for example 6.2e9 ns gives
                    // 6.2, which is above the 5.0 threshold.
                    double suspendedTime = (System.nanoTime() - dispatchStartNanos) / 1e9;

                    if (suspendedTime > 5.0) {
                        JSONObject breadCrumb = new JSONObject();
                        try {
                            breadCrumb.put("suspendedTime", suspendedTime);
                            breadCrumb.put("suspendedTask", x);
                        } catch (JSONException e) {}

                        // put throws JSONException only for a non-finite double; these checks keep
                        // a breadcrumb that lacks either key from being added.
                        if (breadCrumb.has("suspendedTime") && breadCrumb.has("suspendedTask")) {
                            crashReporter.addBreadcrumb(breadCrumb.toString(), CrashReporter.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        // Interrupting is how the watchdog is told to end; clearing the field lets a later
        // initialize start a fresh one.
        if (watchdog != null && watchdog.isAlive())
            watchdog.interrupt();
        watchdog = null;
        // The main looper stops timing messages for this component.
        Looper.getMainLooper().setMessageLogging(null);

        enabled.compareAndSet(true, false);
    }

    @Override
    public void initialize() {
        // Monitoring starts when isAnrEnabled is true, and also when config fails validation.
        if (!ObjectValidator.isValid(config) || config.isAnrEnabled()) {
            try {
                // A second initialize on an enabled component fails this compareAndSet and then
                // stops the component instead of leaving it running.
                if (enabled.compareAndSet(false, true)) {
                    startWatchdog();
                    hookMessageLogging();

                    CrashLogger.info(AnrComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
                }
                else {
                    CrashLogger.error("Exception occurred during ANRComponent initializing. Exception Message : Already enabled component.");
                    stop();
                }
            }
            catch (final Exception e) {
                CrashLogger.error("Exception occurred during ANRComponent initializing. Exception Message : " + e.getMessage());
                stop();
            }
        }
    }
}
