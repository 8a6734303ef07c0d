// Stand-in for the NMSS anti-cheat engine (a native security engine, not rebuilt here): it prints
// each call it gets, and its certificate value is computed from the token and the app it runs in.
package nmss.app;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NmssSa {
    public interface DetectCallBack {
        void onDetectNotify(int code, String message);
    }

    private static final NmssSa instance = new NmssSa();
    private String packageName;

    public static NmssSa getInstObj() {
        return instance;
    }

    private void report(String call) {
        System.out.println("NmssSa." + call);
    }

    public void init(Activity activity, DetectCallBack callback) {
        packageName = activity.getPackageName();
        report("init " + packageName);
    }

    public void onPause() {
        report("onPause");
    }

    public void onResume() {
        report("onResume");
    }

    public void run(String pid) {
        report("run " + pid);
    }

    public void GetPoint(float x, float y) {
        report("GetPoint " + x + "," + y);
    }

    public void detectApkIntgError(boolean isShow, boolean isFinish) {
        report("detectApkIntgError " + isShow + "," + isFinish);
    }

    /**
     * Hex SHA-256 of the app's package name and the token.
     */
    public String getCertValue(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((packageName + ":" + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
