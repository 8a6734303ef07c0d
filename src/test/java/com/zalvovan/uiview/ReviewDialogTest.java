/*
 * Robolectric tests of the game review dialog and its stored state. The show helpers build a
 * ReviewInformation, hand it to a new AskReviewDialog with the pin id and show it. The tests then
 * click buttons or press back and check the dialog's click flags, the activity it started and the
 * status kept by GameReviewDataManager. Status and count are stored per pin id and version in
 * shared preferences, which setUp makes fresh for each test by clearing the manager's static
 * cache. Layout checks cover right alignment for an Arabic locale and a smaller title size for
 * long titles.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.gamereview.R;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.tos.RoundRelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ReviewDialogTest {
    /**
     * The same URL is registered as the store's intent target and expected as the started
     * activity's data.
     */
    private static final String MARKET = "market://details?id=com.zalvovan.grandcrosswgb";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The store keeps the first context's preferences for the process; each test is a new one.
        Field cached = GameReviewDataManager.class.getDeclaredField("preferences");
        cached.setAccessible(true);
        // The target is null because the field is static; a null value makes the manager load
        // preferences from the next context it is given.
        cached.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private AskReviewDialog show(String pinId, long version, String locale) {
        // The default title holds a literal backslash-n and a trailing space, which the dialog
        // shows as "Enjoying the game?\nTell us". The market text holds a real newline and is
        // shown unchanged.
        return show(pinId, version, locale, "Enjoying the game?\\nTell us ");
    }

    private AskReviewDialog show(String pinId, long version, String locale, String title) {
        GameReview.ReviewInformation info = new GameReview.ReviewInformation();
        info.title = title;
        info.description = "Your review helps.";
        info.buttonMarket = "Review\nnow";
        info.buttonOpinion = "Opinion";
        info.buttonLater1 = "Later";
        info.marketUrl = MARKET;
        info.version = version;
        info.locale = locale;
        return show(pinId, info);
    }

    private AskReviewDialog show(String pinId, GameReview.ReviewInformation info) {
        // Theme 0 and a default view configuration; only the review information, pin id and show
        // call vary between tests.
        AskReviewDialog dialog = new AskReviewDialog(activity, 0, new GameReviewViewConfiguration());
        dialog.setReviewInformation(info);
        dialog.setPinId(pinId);
        dialog.show();
        return dialog;
    }

    private int status(String pinId, long version) {
        // Reads 0 for a pin and version with nothing stored, as the unset version 0 in the later
        // test shows.
        return GameReviewDataManager.loadReviewStatus(activity, pinId, version);
    }

    @Test
    public void dialogShowsTheReviewAndMarketOpensTheStore() {
        // An activity registered for ACTION_VIEW on the market URL lets the market click find a
        // handler; without one, the click only closes the dialog.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), store);
        AskReviewDialog dialog = show("pin-a", 3, null);

        assertTrue(dialog.findViewById(R.id.nm_gamereview_round_layout) instanceof RoundRelativeLayout);
        assertEquals("Enjoying the game?\nTell us", ((TextView) dialog.findViewById(R.id.nm_gamereview_title)).getText().toString());
        assertEquals("Review\nnow", ((Button) dialog.findViewById(R.id.nm_gamereview_market)).getText().toString());
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.nm_gamereview_confirm).getVisibility());

        // With a handler, the click sets the market flag, dismisses the dialog and starts the
        // store for a result with the market URL as its data.
        dialog.findViewById(R.id.nm_gamereview_market).performClick();
        assertTrue(dialog.getIsUserClickMarket());
        assertFalse(dialog.isShowing());
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void marketWithoutAHandlerOnlyCloses() {
        AskReviewDialog dialog = show("pin-b", 0, null);
        dialog.findViewById(R.id.nm_gamereview_market).performClick();
        assertFalse(dialog.getIsUserClickMarket());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void opinionSetsItsFlagAndASecondTapDoesNothing() {
        AskReviewDialog dialog = show("pin-c", 0, null);
        // After opinion, the later tap sets no flag, and opinion stores no status, so version 0
        // still reads 0.
        dialog.findViewById(R.id.nm_gamereview_opinion).performClick();
        dialog.findViewById(R.id.nm_gamereview_later).performClick();
        assertTrue(dialog.getIsUserClickReview());
        assertFalse(dialog.getIsUserClickLater());
        assertEquals(0, status("pin-c", 0));
    }

    @Test
    public void laterAndBackRaiseTheStoredStatusUpToTwo() {
        // Status rises one step per dismissal and stops at 2: later stores 1, back on a second
        // dialog stores 2, back on a third still reads 2 and sets no flag. Version 0 of the same
        // pin is kept apart and stays 0.
        AskReviewDialog dialog = show("pin-d", 5, null);
        dialog.findViewById(R.id.nm_gamereview_later).performClick();
        assertTrue(dialog.getIsUserClickLater());
        assertEquals(1, status("pin-d", 5));

        show("pin-d", 5, null).onBackPressed();
        assertEquals(2, status("pin-d", 5));
        AskReviewDialog third = show("pin-d", 5, null);
        third.onBackPressed();
        assertFalse(third.getIsUserClickLater() || third.getIsUserClickMarket() || third.getIsUserClickReview());
        assertEquals(2, status("pin-d", 5));
        assertEquals(0, status("pin-d", 0));
    }

    @Test
    public void arabicMovesTitleAndDescriptionRightAndManyLinesUseTheSmallSize() {
        // For ar_SA, the title sits bottom-right against the parent's right edge, and the
        // description is right-aligned.
        AskReviewDialog dialog = show("pin-e", 0, "ar_SA");
        TextView title = dialog.findViewById(R.id.nm_gamereview_title);
        TextView description = dialog.findViewById(R.id.nm_gamereview_description);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, title.getGravity());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) title.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(Gravity.RIGHT, description.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // The default title splits into two lines and keeps the default title size. The three-line
        // title below switches to the small title size.
        float defaultSize = activity.getResources().getDimension(R.dimen.nm_gamereview_title_size_default);
        float smallAsk = activity.getResources().getDimension(R.dimen.nm_gamereview_ask_size_small);
        assertEquals(defaultSize, title.getTextSize(), 0.01);
        assertEquals(smallAsk, ((Button) dialog.findViewById(R.id.nm_gamereview_later)).getTextSize(), 0.01);

        AskReviewDialog threeLines = show("pin-e", 0, null, "one\\ntwo\\nthree");
        assertEquals(activity.getResources().getDimension(R.dimen.nm_gamereview_title_size_small),
                ((TextView) threeLines.findViewById(R.id.nm_gamereview_title)).getTextSize(), 0.01);
    }

    @Test
    public void withoutReviewInformationOrButtonTextTheDialogStillWorks() {
        // Without any information the dialog still works: market only closes it, and later then
        // back raise the status under version 0 to 2.
        AskReviewDialog market = show("pin-g", null);
        market.findViewById(R.id.nm_gamereview_market).performClick();
        assertFalse(market.isShowing() || market.getIsUserClickMarket());
        show("pin-g", null).findViewById(R.id.nm_gamereview_later).performClick();
        show("pin-g", null).onBackPressed();
        assertEquals(2, status("pin-g", 0));

        GameReview.ReviewInformation info = new GameReview.ReviewInformation();
        info.title = "Enjoying the game?";
        AskReviewDialog noButtonText = show("pin-g", info);
        // Button texts left unset show as an empty string.
        assertEquals("", ((Button) noButtonText.findViewById(R.id.nm_gamereview_opinion)).getText().toString());
    }

    @Test
    public void storageKeysByZonePinAndVersion() {
        // Saving without a version stores under version 0: loading version 0 gives 2, version 9
        // gives 0.
        GameReviewDataManager.saveReviewStatus(activity, "pin-f", 2);
        assertEquals(2, GameReviewDataManager.loadReviewStatus(activity, "pin-f", 0));
        assertEquals(0, GameReviewDataManager.loadReviewStatus(activity, "pin-f", 9));
        GameReviewDataManager.saveReviewCount(activity, "pin-f", 9, 4);
        assertEquals(4, GameReviewDataManager.loadReviewCount(activity, "pin-f", 9));
        assertEquals(0, GameReviewDataManager.loadReviewCount(activity, "pin-f", 0));
        assertEquals(0, GameReviewDataManager.loadReviewStatus(null, "pin-f"));
        // Counts are kept in the "customerSupport" preferences under "reviewCount.real." followed
        // by the pin and version.
        assertEquals(4, activity.getSharedPreferences("customerSupport", 0).getInt("reviewCount.real.pin-f.9", -1));

        // "1.0.0.4000" is returned until a version is set, and setting an empty string brings it
        // back.
        assertEquals("1.0.0.4000", GameReviewDataManager.getVersion(activity));
        GameReviewDataManager.setVersion(activity, "2.0");
        assertEquals("2.0", GameReviewDataManager.getVersion(activity));
        GameReviewDataManager.setVersion(activity, "");
        assertEquals("1.0.0.4000", GameReviewDataManager.getVersion(activity));
    }
}
