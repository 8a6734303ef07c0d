package com.zalvovan.uiview.gamereview;

import com.zalvovan.Log;

/**
 * The review dialog's platform log: which button the player pressed, 1 market, 2 opinion, 3 later.
 */
public class GameReviewLog
{
	private static final String TAG = GameReviewLog.class.getSimpleName();

	public static void clickReviewButton(int button)
	{
		Log.i(TAG, "clickReviewButton: " + button);
	}
}
