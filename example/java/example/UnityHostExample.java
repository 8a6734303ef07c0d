package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.startup.InitializationProvider;

import com.google.android.gms.games.PlayGames;
import com.norritra.android.Application;
import com.norritra.android.commands.download.BackgroundDownloadService;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.tos.terms.MultipleTermsDialog;
import com.zalvovan.uiview.tos.terms.TermsData;
import com.zalvovan.uiview.tos.terms.TermsOfServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Device;

/**
 * Plays Unity's part for the plug-in under Robolectric (an example, not a test): it creates the
 * activity Unity holds, then runs the script that the system property host.script names, one
 * line at a time. Every UnitySendMessage prints as one line. The script's lines:
 *
 * <pre>
 * initialize                              Application.getInstance().initialize()
 * addCommand NAME                         Application.getInstance().addCommand(NAME)
 * execute NONCE COMMAND METHOD [JSON]     Application.getInstance().execute(...); COMMAND - is null
 * call Class.method(ARGS)                 a static call, as Unity's AndroidJavaClass makes one;
 * call Class.getInstance().method(ARGS)   ARGS are numbers, true, false, null, "text", $activity,
 *                                         $listener (an interface that prints its calls) and $name,
 *                                         the last "name" value Unity was sent
 * layout                                  the window applies its insets and is laid out again, as
 *                                         when the keyboard opens
 * grant / deny                            the user answers the permission dialog
 * pick FILE                               the user picks FILE in the gallery
 * capture FILE                            the camera app takes FILE as its photo
 * alert ok|cancel                         the user taps a button of the native alert
 * player ID|none                          the player signed in to Play Games
 * feature NAME on|off                     the device has the system feature NAME or not
 * tasmanager FILE                         the TAS manager app is installed and sends FILE
 * review PIN TAP PNG JSON                 the review dialog for a ReviewInformation JSON: saved as
 *                                         PNG, then TAP (market, opinion, later or back)
 * terms CODES PNG JSON                    the terms dialog for a JSON list of terms: the comma-
 *                                         separated CODES checked, saved as PNG, then agree
 * pause / resume                          the activity pauses or resumes
 * wait MS                                 lets the main looper and background work run MS ms
 * # ...                                   a comment
 * ${filesDir} anywhere stands for the app's files directory.
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final Pattern CALL = Pattern.compile("(.+?)(\\.getInstance\\(\\))?\\.(\\w+)\\((.*)\\)");

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private ActivityController<Activity> controller;
    private Activity activity;
    private ServiceController<BackgroundDownloadService> downloadService;
    private int startId;
    private final List<String> notifications = new ArrayList<>();
    private int logsShown;

    @Test
    public void run() throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (sent) {
                    sent.write(b);
                }
            }
        }, true));

        // The OS's part, where Robolectric needs it: the startup provider runs before the activity,
        // and the app's service is there to be bound and started.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zalvovan.grandcrosswgb.androidx-startup");
        downloadService = Robolectric.buildService(BackgroundDownloadService.class).create();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BackgroundDownloadService.class), downloadService.get().onBind(null));
        // As on a device, unbinding an in-process service calls no onServiceDisconnected.
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        Device.installCameraApp(activity);
        // Unity's window is drawn edge to edge, so window insets reach its content.
        activity.getWindow().setDecorFitsSystemWindows(false);
        UnityPlayer.currentActivity = activity;

        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            console.println("> " + line);
            line = line.replace("${filesDir}", activity.getFilesDir().getPath());
            run(line.split(" ", 2)[0], line.contains(" ") ? line.split(" ", 2)[1] : "");
            idle();
        }
        System.setOut(console);
    }

    private void run(String verb, String rest) throws Exception {
        String[] words = rest.split(" ");
        switch (verb) {
            case "initialize":
                Application.getInstance().initialize();
                break;
            case "addCommand":
                Application.getInstance().addCommand(rest);
                break;
            case "execute":
                String[] parts = rest.split(" ", 4);
                Application.getInstance().execute(Integer.parseInt(parts[0]), parts[1].equals("-") ? null : parts[1],
                        parts[2], parts.length > 3 ? parts[3] : "");
                break;
            case "call":
                call(rest);
                break;
            case "layout":
                View content = activity.findViewById(android.R.id.content);
                content.requestApplyInsets();
                content.requestLayout();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                break;
            case "grant":
            case "deny":
                Device.answerPermission(activity, verb.equals("grant"));
                break;
            case "pick":
                shadowOf(activity).receiveResult(Device.nextActivityForResult(activity).intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())));
                break;
            case "capture":
                Intent capture = Device.nextActivityForResult(activity).intent;
                ParcelFileDescriptor output = activity.getContentResolver()
                        .openFileDescriptor(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
                try (OutputStream out = new FileOutputStream(output.getFileDescriptor())) {
                    out.write(Files.readAllBytes(Paths.get(rest)));
                }
                shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
                break;
            case "alert":
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
                        rest.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "player":
                PlayGames.signedInPlayerId = rest.equals("none") ? null : rest;
                break;
            case "feature":
                shadowOf(activity.getPackageManager()).setSystemFeature(words[0], words[1].equals("on"));
                break;
            case "tasmanager":
                Device.installTasManager(activity, Files.readAllBytes(Paths.get(rest)), "com.zalvovan.tas.permission.TAS_CONTENT");
                break;
            case "review":
                review(words[0], words[1], words[2], rest.split(" ", 4)[3]);
                break;
            case "terms":
                terms(words[0], words[1], rest.split(" ", 3)[2]);
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "wait":
                for (long waited = 0; waited < Long.parseLong(words[0]); waited += 10) {
                    Thread.sleep(10);
                    step(Duration.ofMillis(10));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown verb: " + verb);
        }
    }

    /**
     * Shows the review dialog as the SDK's review manager would, saves it as shown, taps a button
     * (market, opinion, later) or back, and prints its flags and the stored review status.
     */
    private void review(String pinId, String tap, String png, String json) throws Exception {
        GameReview.ReviewInformation info = Application.getJson().fromJson(json, GameReview.ReviewInformation.class);
        AskReviewDialog dialog = new AskReviewDialog(activity, 0, new GameReviewViewConfiguration());
        dialog.setReviewInformation(info);
        dialog.setPinId(pinId);
        dialog.show();
        step(Duration.ofMillis(20));
        ViewPicture.save(dialog.getWindow().getDecorView(), new File(png));
        if (tap.equals("back"))
            dialog.onBackPressed();
        else
            dialog.findViewById(activity.getResources().getIdentifier("nm_gamereview_" + tap, "id", activity.getPackageName())).performClick();
        step(Duration.ZERO);
        System.out.println("market " + dialog.getIsUserClickMarket() + ", opinion " + dialog.getIsUserClickReview()
                + ", later " + dialog.getIsUserClickLater() + ", showing " + dialog.isShowing()
                + ", review status " + GameReviewDataManager.loadReviewStatus(activity, pinId, info.version));
    }

    /**
     * Shows the terms dialog as the SDK's terms manager would, checks the named terms, saves it as
     * shown, taps agree and prints the agreements and what is stored.
     */
    private void terms(String check, String png, String json) throws Exception {
        TermsData[] terms = Application.getJson().fromJson(json, TermsData[].class);
        MultipleTermsDialog dialog = new MultipleTermsDialog(activity, Arrays.asList(terms));
        dialog.show();
        step(Duration.ofMillis(20));
        RecyclerView list = dialog.findViewById(com.zalvovan.termsofservice.R.id.nm_tos_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Arrays.asList(check.split(",")).contains(terms[i].getTermsCode()))
                list.getChildAt(i).performClick();
        }
        step(Duration.ofMillis(20));
        ViewPicture.save(dialog.getWindow().getDecorView(), new File(png));
        dialog.findViewById(com.zalvovan.termsofservice.R.id.nm_tos_agree_button).performClick();
        step(Duration.ZERO);
        if (ShadowToast.shownToastCount() > 0)
            System.out.println(ShadowToast.shownToastCount() + " toasts, the last: " + ShadowToast.getTextOfLatestToast());
        System.out.println("agreementMap " + dialog.getAgreementMap() + ", showing " + dialog.isShowing() + ", stored "
                + activity.getSharedPreferences(TermsOfServiceManager.PREFERENCES, Context.MODE_PRIVATE).getAll());
    }

    private void idle() {
        step(Duration.ZERO);
    }

    /**
     * Runs the main looper for that long; the OS starts the service the app asked for. Each
     * activity started, each new notification and each SDK log line prints as one line.
     */
    private void step(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        if (shadowOf(activity.getApplication()).getNextStartedService() != null)
            downloadService.startCommand(0, ++startId);
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("Activity started: " + started.getAction() + " " + started.getDataString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if ((item.tag.startsWith("ZalvovanS.") || item.tag.equals("TAS-SDK")) && item.type >= android.util.Log.INFO)
                System.out.println("Log " + item.tag + ": " + item.msg);
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            String text = "Notification " + notification.getChannelId() + " "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!notifications.contains(text)) {
                notifications.add(text);
                System.out.println(text);
            }
        }
    }

    private void call(String expression) throws Exception {
        Matcher matcher = CALL.matcher(expression);
        if (!matcher.matches())
            throw new IllegalArgumentException("not a call: " + expression);
        Class<?> type = Class.forName(matcher.group(1));
        Object target = matcher.group(2) == null ? null : type.getMethod("getInstance").invoke(null);
        List<String> args = splitArgs(matcher.group(4));
        for (Method method : type.getMethods()) {
            if (method.getName().equals(matcher.group(3)) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++)
                    values[i] = value(args.get(i), method.getParameterTypes()[i]);
                Object result = method.invoke(target, values);
                if (method.getReturnType() != void.class)
                    System.out.println("= " + describe(result));
                return;
            }
        }
        throw new IllegalArgumentException("no such method: " + expression);
    }

    private static List<String> splitArgs(String text) {
        List<String> args = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"[^\"]*\"|[^,\\s]+").matcher(text);
        while (matcher.find())
            args.add(matcher.group());
        return args;
    }

    private Object value(String arg, Class<?> type) {
        if (arg.equals("null"))
            return null;
        if (arg.equals("$activity"))
            return activity;
        if (arg.equals("$listener"))
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                System.out.println(type.getSimpleName() + "." + method.getName() + " " + Arrays.toString(args));
                return null;
            });
        if (arg.startsWith("$"))
            return lastSent(arg.substring(1));
        if (arg.startsWith("\""))
            return arg.substring(1, arg.length() - 1);
        if (type == int.class)
            return Integer.parseInt(arg);
        if (type == long.class)
            return Long.parseLong(arg);
        if (type == float.class)
            return Float.parseFloat(arg);
        if (type == boolean.class)
            return Boolean.parseBoolean(arg);
        return arg;
    }

    private String lastSent(String name) {
        String text;
        synchronized (sent) {
            text = sent.toString();
        }
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\":\"([^\"]*)\"").matcher(text);
        String last = null;
        while (matcher.find())
            last = matcher.group(1);
        return last;
    }

    private static String describe(Object result) {
        if (result instanceof byte[]) {
            byte[] bytes = (byte[]) result;
            BitmapFactory.Options image = new BitmapFactory.Options();
            image.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, image);
            return "byte[" + bytes.length + "]" + (image.outMimeType == null ? ""
                    : " " + image.outMimeType + " " + image.outWidth + "x" + image.outHeight);
        }
        return String.valueOf(result);
    }
}
