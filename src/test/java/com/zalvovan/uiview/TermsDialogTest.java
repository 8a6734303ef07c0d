/*
 * Robolectric tests of MultipleTermsDialog, which lists one checkbox per TermsData and records the
 * answers when agree is pressed. Agreeing stores each terms code's checked state in
 * TermsOfServiceManager.PREFERENCES and logs one line per code under "ZalvovanS.TosLog". It also
 * shows toasts and closes the dialog. The tests also check that going to the background hides the
 * dialog and that going to the foreground reshows it after a delay that each new call restarts.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.tos.terms.MultipleTermsDialog;
import com.zalvovan.uiview.tos.terms.TermsData;
import com.zalvovan.uiview.tos.terms.TermsOfServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TermsDialogTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private MultipleTermsDialog show(TermsData... terms) {
        MultipleTermsDialog dialog = new MultipleTermsDialog(activity, List.of(terms));
        dialog.show();
        // Idling runs the work the dialog posts on the main looper before a test looks at its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void agreeStoresEveryTermsAnswerLogsItAndCloses() {
        MultipleTermsDialog dialog = show(
                new TermsData("service", "Terms of service", false, true, "Thanks for agreeing", "Not agreed"),
                new TermsData("privacy", "Privacy policy", false, true, "", "Privacy not agreed"),
                new TermsData("push", "Night-time push", true, false, "Push on", "Push off"));
        RecyclerView list = dialog.findViewById(R.id.nm_tos_list);
        // One CheckBox child per TermsData, in the order given; the third term is passed true and
        // starts checked.
        assertEquals(3, list.getChildCount());
        CheckBox first = (CheckBox) list.getChildAt(0);
        assertEquals("Terms of service", first.getText().toString());
        assertTrue(((CheckBox) list.getChildAt(2)).isChecked());
        // Each click toggles its box: service becomes agreed and push becomes not agreed, while
        // privacy stays unchecked.
        first.performClick();
        ((CheckBox) list.getChildAt(2)).performClick();

        dialog.findViewById(R.id.nm_tos_agree_button).performClick();

        assertEquals(Map.of("service", true, "privacy", false, "push", false), dialog.getAgreementMap());
        assertFalse(dialog.isShowing());
        SharedPreferences stored = activity.getSharedPreferences(TermsOfServiceManager.PREFERENCES, 0);
        assertEquals(Map.of("service", true, "privacy", false, "push", false), stored.getAll());
        // param=1 is logged for an agreed code and param=2 for one not agreed.
        assertEquals(List.of("TERMS_OF_SERVICE AGREE_MULTI param=1 termsCode=service",
                "TERMS_OF_SERVICE AGREE_MULTI param=2 termsCode=privacy",
                "TERMS_OF_SERVICE AGREE_MULTI param=2 termsCode=push"),
                ShadowLog.getLogsForTag("ZalvovanS.TosLog").stream().map(item -> item.msg).toList());
        // Three terms yield two toasts, and the last one is the privacy term's not-agreed text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Privacy not agreed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRepeatedTermsCodeKeepsTheLaterAnswer() {
        // Both entries share code "a", so the map keeps the later entry's unchecked state.
        MultipleTermsDialog dialog = show(new TermsData("a", "A", true, false, "", ""), new TermsData("a", "A again", false, false, "", ""));
        dialog.findViewById(R.id.nm_tos_agree_button).performClick();
        assertEquals(Map.of("a", false), dialog.getAgreementMap());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void backgroundHidesAndForegroundShowsOnce300msAfterTheLastCall() {
        MultipleTermsDialog dialog = show(new TermsData("a", "A", false, false, "", ""));
        // The timeline shows the restart: the first onForeground is at 0 ms and the second at 200
        // ms. At 400 ms the dialog is still hidden, and at 500 ms, 300 ms after the last call, it
        // shows.
        dialog.onBackground();
        assertFalse(dialog.isShowing());
        dialog.onForeground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        dialog.onForeground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(dialog.isShowing());

        android.view.View background = dialog.findViewById(R.id.nm_tos_background);
        // A configuration change resets the background width from the dimension resource, undoing
        // this manual change.
        background.getLayoutParams().width = 10;
        dialog.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.nm_tos_background_width), background.getLayoutParams().width);
    }
}
