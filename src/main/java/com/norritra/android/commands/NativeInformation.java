/*
 * Watches the Unity activity's content view and reports screen facts to Unity. The constructor
 * grabs that view and adds a layout listener. On every layout pass the listener dispatches the
 * share of the view hidden by the keyboard, then the current width. getDeviceData answers with
 * language, downloads path and view size. It also installs an insets listener that later
 * dispatches the display cutout's safe area on API 28 and above. The constructor needs
 * UnityPlayer.currentActivity to be set.
 */
package com.norritra.android.commands;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import com.norritra.android.Application;
import com.norritra.android.data.UnityRequest;
import com.norritra.android.interfaces.NativeCommand;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class NativeInformation extends NativeCommand {
    /**
     * Starts at -1 and is overwritten with the root height on every layout pass where that height
     * has changed.
     */
    public int _originHeight = -1;
    public View _rootView;

    private void OnGlobalLayoutChangedDispatch(View view) {
        dispatchEvent("EventChangeScreenSize", view.getWidth());
    }

    /**
     * Example: root height 2000 and visible frame height 1200 give (2000 - 1200) / 2000 = 0.4. A
     * height of 0 gives NaN or negative infinity, which fails the > 0 test and is sent as 0.
     */
    private void getKeyboardHeight(View rootView) {
        if (rootView.getHeight() != _originHeight) {
            _originHeight = rootView.getHeight();
        }

        Rect r = new Rect();
        // Reads the frame from the _rootView field rather than the parameter; the only caller
        // passes that same view.
        _rootView.getWindowVisibleDisplayFrame(r);

        // Share of the root view height not covered by the visible display frame
        Float percent = (float) (_originHeight - r.height())/ _originHeight;

        // A negative share is clamped to 0. Both branches are promoted to float, so the payload is
        // always a Float.
        dispatchEvent("EventChangeKeyboardHeight", percent > 0 ? percent : 0);
    }

    public NativeInformation() {
        _rootView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        _rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        NativeInformation.this.getKeyboardHeight(_rootView);
                        // Runs after the keyboard event on each layout pass, and reports only the
                        // width.
                        NativeInformation.this.OnGlobalLayoutChangedDispatch(_rootView);
                    }
                }
        );
    }

    public void getDeviceData(UnityRequest request) {
        NativeData data = new NativeData();
        data.defaultLanguage = Locale.getDefault().getLanguage();
        data.downloadPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        data.deviceWidth = _rootView.getWidth();
        data.deviceHeight = _rootView.getHeight();

        // The safe-area event from this call arrives later and separately from the reply below.
        getViewInformation(_rootView);
        request.respond(data);
    }

    public void getViewInformation(View view) {
        // setOnApplyWindowInsetsListener replaces any earlier listener, so repeated getDeviceData
        // calls leave only one installed.
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                Activity activity = UnityPlayer.currentActivity;

                // Below API 28 no safe-area event is sent at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    WindowInsets rootInsets = activity.getWindow().getDecorView().getRootWindowInsets();

                    if(rootInsets != null){
                        DisplayCutout cutout = rootInsets.getDisplayCutout();

                        if(cutout != null)
                        {
                            Rect rect = new Rect(cutout.getSafeInsetLeft(),cutout.getSafeInsetTop(),cutout.getSafeInsetRight(),cutout.getSafeInsetBottom());
                            Application.log("Rect - left: " + rect.left + ", right: " + rect.right + ", top: " + rect.top + ", bottom: " + rect.bottom);
                            // Values are passed in left, right, top, bottom order, which differs
                            // from Rect's constructor order.
                            dispatchEvent("EventSafeAreaSetted", new NativeRect(rect.left, rect.right,rect.top,rect.bottom));
                        }
                        else{
                            Application.log("cutout null return defulat cutout...(0,0,0,0)");
                            dispatchEvent("EventSafeAreaSetted", new NativeRect(0, 0,0,0));
                        }
                    }
                    else{
                        Application.log("rootInsets null... current view may detached");
                    }

                }

                // Insets are passed on unchanged; the listener only observes them.
                return insets;
            }
        });
        // Asks for a new insets pass so the listener just installed runs.
        view.requestApplyInsets();
    }
}
