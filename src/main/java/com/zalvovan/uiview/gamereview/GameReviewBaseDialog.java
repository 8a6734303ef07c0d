package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.zalvovan.uiview.GameReviewViewConfiguration;

/**
 * Base of the review dialogs: a window without title or frame, so only the layout's round content
 * shows, over the screen dimmed as the configuration says. Touches outside do not close it.
 */
public class GameReviewBaseDialog extends Dialog
{
	protected final GameReviewViewConfiguration configuration;

	public GameReviewBaseDialog(Activity activity, int theme, GameReviewViewConfiguration configuration)
	{
		super(activity, theme);
		this.configuration = configuration;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setDimAmount(configuration.dimAmount);
		setCanceledOnTouchOutside(false);
	}
}
