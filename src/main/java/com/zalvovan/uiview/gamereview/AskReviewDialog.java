/*
 * Shows a review-request dialog whose background, title, description and three buttons (market,
 * opinion, later) are filled from a GameReview.ReviewInformation given before the dialog is
 * created. onCreate inflates a layout looked up by name and runs the init steps in order, and each
 * step logs and stops early when its view or data is missing. Title, description and button text
 * sizes come from measuring the widest line with the view's paint and comparing it to a width
 * budget read from dimension resources. The first button click sets one of three flags and blocks
 * all later clicks. Clicking later or pressing back raises a stored per-pin review status through
 * GameReviewDataManager, up to 2.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AskReviewDialog extends GameReviewBaseDialog
{
	private static final String TAG = AskReviewDialog.class.getName();

	/**
	 * Source of the application context, resources and startActivityForResult; dismiss sets it to
	 * null.
	 */
	private Activity activity;

	private GameReview.ReviewInformation reviewInfo;

	private String pinId;

	/**
	 * Each flag is set by one button; once any of the three is true, all three click handlers
	 * return at once, so only the first click counts.
	 */
	private boolean isUserClickMarket = false;
	private boolean isUserClickReview = false;
	private boolean isUserClickLater = false;

	public AskReviewDialog(Activity activity, int theme, GameReviewViewConfiguration configuration)
	{
		super(activity, theme, configuration);

		this.activity = activity;
	}

	/**
	 * True only when the market intent was actually started; a click with an unsupported URL still
	 * dismisses but leaves this false.
	 */
	public boolean getIsUserClickMarket()
	{
		return this.isUserClickMarket;
	}

	public boolean getIsUserClickLater()
	{
		return this.isUserClickLater;
	}

	public boolean getIsUserClickReview()
	{
		return this.isUserClickReview;
	}

	/**
	 * Must be called before the dialog is created, since onCreate reads it once; null leaves the
	 * layout's own image and texts in place.
	 */
	public void setReviewInformation(final GameReview.ReviewInformation reviewInfo)
	{
		this.reviewInfo = reviewInfo;
	}

	/**
	 * Read when later or back is handled, to build the preference key for the stored review
	 * status.
	 */
	public void setPinId(final String pinId)
	{
		this.pinId = pinId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout and the view ids below are resolved from resource names at runtime, so
		// renaming a resource makes the lookup fail rather than the build.
		setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_view"));

		initRoundLayout();
		initImageView();
		initTitleView();
		initDescriptionView();
		initButtons();
	}

	/**
	 * Only checks that the rounded container exists; nothing is configured on it.
	 */
	private void initRoundLayout()
	{
		final Context context = activity.getApplicationContext();
		final View layout = findViewById(Utils.getViewId(context, "nm_gamereview_round_layout"));
		if(layout == null)
			Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
	}

	private void initImageView()
	{
		final Context context = activity.getApplicationContext();
		ImageView background = (ImageView)findViewById(Utils.getViewId(context, "nm_gamereview_background"));
		if(background == null)
		{
			Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		if(reviewInfo == null || TextUtils.isEmpty(reviewInfo.bgImgUrl))
		{
			Log.d(TAG, "reviewInfo or bgImgUrl is null.");
			return;
		}

		// The bitmap is set only if it is already loaded; a non-empty URL with no bitmap keeps the
		// layout's default image.
		if(reviewInfo.bgImgBitmap != null)
			background.setImageBitmap(reviewInfo.bgImgBitmap);
	}

	private void initTitleView()
	{
		final Context context = activity.getApplicationContext();
		TextView titleView = (TextView)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
		if(titleView == null)
		{
			Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		if(reviewInfo == null || TextUtils.isEmpty(reviewInfo.title))
		{
			Log.d(TAG, "reviewInfo or title is null");
			return;
		}

		// Resize
		float textSize = getProperTitleTextSize(titleView, reviewInfo.title);
		// -1 means the text could not be measured, and the layout's own size is kept.
		if(textSize != -1.0f)
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		String locale = reviewInfo.locale;
		if(!TextUtils.isEmpty(locale))
		{
			// Takes the language part of the locale, so "ar_SA" becomes "ar-SA" and then "ar";
			// only Arabic gets the right-aligned layout below.
			locale = locale.replace("_", "-");
			String[] splitBuffer = locale.split("-");
			locale = splitBuffer[0];
			
			if(!TextUtils.isEmpty(locale) && locale.equalsIgnoreCase("ar"))
			{
				final Resources resource = context.getResources();
				final int resourceId = Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right");
				final float titleMarginRight = resource.getDimension(resourceId);
				// The cast requires the title's parent to be a RelativeLayout.
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
				params.leftMargin = 0;
				params.rightMargin = (int)titleMarginRight;
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				titleView.setLayoutParams(params);
				titleView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			}
		}

		// Modify
		String title = reviewInfo.title;
		// Turns the two-character backslash-n marker in the server text into a real line break,
		// the same substitution splitLine uses when measuring.
		title = title.replace("\\n", System.getProperty("line.separator"));
		titleView.setText(title.trim());
	}

	/**
	 * The title gets a three-line limit against the title width dimension; see getProperTextSizePx
	 * for how the size is picked.
	 */
	protected float getProperTitleTextSize(TextView titleTextView, String title)
	{
		final Context context = activity.getApplicationContext();
		final Resources resources = context.getResources();
		final float scalableWidthPx = resources.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_title_width);
		final float defaultTextSizePx = resources.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_title_size_default);
		final float smallTextSizePx = resources.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_title_size_small);
		final int lineLimit = 3;

		return getProperTextSize(titleTextView, title, scalableWidthPx, defaultTextSizePx, smallTextSizePx, lineLimit);
	}

	private void initDescriptionView()
	{
		final Context context = activity.getApplicationContext();
		TextView descriptionView = (TextView)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
		if(descriptionView == null)
		{
			Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		if(reviewInfo == null || TextUtils.isEmpty(reviewInfo.description))
		{
			Log.d(TAG, "reviewInfo or description is null");
			return;
		}

		// Resize
		float textSize = getProperDescriptionTextSize(descriptionView, reviewInfo.description);
		if(textSize != -1.0f)
			descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		String locale = reviewInfo.locale;
		if(!TextUtils.isEmpty(locale))
		{
			locale = locale.replace("_", "-");
			String[] splitBuffer = locale.split("-");
			locale = splitBuffer[0];
			
			// Same Arabic handling as the title, but with the description margin and no bottom
			// alignment.
			if(!TextUtils.isEmpty(locale) && locale.equalsIgnoreCase("ar"))
			{
				final Resources resource = context.getResources();
				final int resourceId = Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right");
				final float descriptionMarginRight = resource.getDimension(resourceId);
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)descriptionView.getLayoutParams();
				params.leftMargin = 0;
				params.rightMargin = (int)descriptionMarginRight;
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				descriptionView.setLayoutParams(params);
				descriptionView.setGravity(Gravity.RIGHT);
			}
		}

		// Modify
		String description = reviewInfo.description;
		description = description.replace("\\n", System.getProperty("line.separator"));
		descriptionView.setText(description.trim());
	}

	/**
	 * The description gets a four-line limit against its own width dimension, one more line than
	 * the title.
	 */
	protected float getProperDescriptionTextSize(TextView descriptionTextView, String description)
	{
		final Context context = activity.getApplicationContext();
		final Resources resources = context.getResources();
		final float scalableWidthPx = resources.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_description_width);
		final float defaultTextSizePx = resources.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_description_size_default);
		final float smallTextSizePx = resources.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_description_size_small);
		final int lineLimit = 4;

		return getProperTextSize(descriptionTextView, description, scalableWidthPx, defaultTextSizePx, smallTextSizePx, lineLimit);
	}

	/**
	 * Each missing view stops the method, leaving every button after it without a click listener
	 * and all buttons with their layout text.
	 */
	private void initButtons()
	{
		final Context context = activity.getApplicationContext();
		final LinearLayout askLayout = (LinearLayout)findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
		if(askLayout == null)
		{
			Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
			return;
		}
		askLayout.setVisibility(View.VISIBLE);

		Button confirm = (Button)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
		if(confirm == null)
		{
			Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
			return;
		}
		// This dialog uses the ask row only, so the single confirm button is hidden.
		confirm.setVisibility(View.GONE);

		Button market = (Button)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_market"));
		if(market == null)
		{
			Log.w(TAG, "nm_gamereview_market is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		market.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Log.i(TAG, "User Clicked : market Button");

				if(isUserClickMarket || isUserClickReview || isUserClickLater)
				{
					Log.i(TAG, "Processing now... You already touch the button.");
					return;
				}

				// When the URL cannot be handled, the dialog still logs the click and dismisses,
				// but the market flag stays false. The result returns to the activity's
				// onActivityResult under request code 40407.
				if(reviewInfo != null && Utils.isAvailableIntent(context, reviewInfo.marketUrl))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewInfo.marketUrl));
					activity.startActivityForResult(intent, 40407);
					isUserClickMarket = true;
				}
				else
					Log.i(TAG, "Market url not supported : " + (reviewInfo == null ? null : reviewInfo.marketUrl));

				// Button codes passed to the log are 1 for market, 2 for opinion and 3 for later.
				GameReviewLog.clickReviewButton(1);
				dismiss();
			}
		});

		Button opinion = (Button)findViewById(Utils.getResourceId(context, "id", "nm_gamereview_opinion"));
		if(opinion == null)
		{
			Log.w(TAG, "nm_gamereview_opinion is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		opinion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Log.i(TAG, "User clicked : opinion Button");

				if(isUserClickMarket || isUserClickReview || isUserClickLater)
				{
					Log.i(TAG, "Processing now... You already touch the button.");
					return;
				}

				isUserClickReview = true;

				GameReviewLog.clickReviewButton(2);
				dismiss();
			}
		});

		Button later = (Button)findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_later"));
		if(later == null)
		{
			Log.w(TAG, "nm_gamereview_later is not found. nm_gamereview_view.xml is modified?");
			return;
		}

		later.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Log.i(TAG, "User Clicked : later Button");

				if(isUserClickMarket || isUserClickReview || isUserClickLater)
				{
					Log.i(TAG, "Processing now... You already touch the button.");
					return;
				}

				// activity becomes null after dismiss, so this guards a click that arrives after
				// the dialog has closed.
				if(activity == null)
					Log.e(TAG, "activity is null");
				else
				{
					// Version 0 makes the data manager use the key without a version suffix.
					final long version = reviewInfo == null ? 0 : reviewInfo.version;
					int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, version);
					// The status climbs 0 to 1 to 2 and then stays at 2, however many more times
					// later is pressed.
					if(reviewStatus < 2)
						GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, version, reviewStatus + 1);
				}

				isUserClickLater = true;

				GameReviewLog.clickReviewButton(3);
				dismiss();
			}
		});

		// The listeners above work without reviewInfo; only the texts and sizes below need it.
		if(reviewInfo == null)
		{
			Log.d(TAG, "reviewInfo is null");
			return;
		}

		List<Button> buttonList = new ArrayList<Button>();
		buttonList.add(market);
		buttonList.add(opinion);
		buttonList.add(later);

		List<String> buttonTextList = new ArrayList<String>();

		// A missing text becomes an empty string, so the button ends up with empty text rather
		// than its layout default.
		String marketText = "";
		if(!TextUtils.isEmpty(reviewInfo.buttonMarket))
			marketText = reviewInfo.buttonMarket;
		buttonTextList.add(marketText);

		String opinionText = "";
		if(!TextUtils.isEmpty(reviewInfo.buttonOpinion))
			opinionText = reviewInfo.buttonOpinion;
		buttonTextList.add(opinionText);

		String later1Text = "";
		if(!TextUtils.isEmpty(reviewInfo.buttonLater1))
			later1Text = reviewInfo.buttonLater1;
		buttonTextList.add(later1Text);

		// One size is shared by all three buttons so they match, chosen from the widest line and
		// the largest line count among them.
		float textSize = getProperButtonTextSize(buttonList, buttonTextList);
		
		String buttonMarket = marketText;
		buttonMarket = buttonMarket.replace("\\n", System.getProperty("line.separator"));
		if(textSize != -1.0f)
			market.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		market.setText(buttonMarket.trim());

		String buttonOpinion = opinionText;
		buttonOpinion = buttonOpinion.replace("\\n", System.getProperty("line.separator"));
		if(textSize != -1.0f)
			opinion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		opinion.setText(buttonOpinion.trim());

		String buttonLater1 = later1Text;
		buttonLater1 = buttonLater1.replace("\\n", System.getProperty("line.separator"));
		if(textSize != -1.0f)
			later.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		later.setText(buttonLater1.trim());
	}

	/**
	 * Each button gets a third of the dialog width minus padding on both sides; for example, a
	 * 600px width and 10px padding give 200 - 20 = 180px.
	 */
	protected float getProperButtonTextSize(List<Button> buttonList, List<String> buttonTextList)
	{
		final Context context = activity.getApplicationContext();
		final Resources resources = context.getResources();

		int resId = Utils.getResourceId(context, "dimen", "nm_gamereview_width");
		final float width = resources.getDimension(resId) / 3.0f;

		resId = Utils.getResourceId(context, "dimen", "nm_gamereview_ask_button_padding");
		final float scalableWidthPx = width - resources.getDimension(resId) * 2;

		float textWidth = 0.0f;
		int textLineCount = 0;
		for(int i = 0; i < buttonList.size(); ++i)
		{
			final Button button = buttonList.get(i);
			final String text = buttonTextList.get(i);
			final String[] lineSplitText = splitLine(text);
			// An empty text measures as -1, and the max with 0 ignores it; with all texts empty,
			// width and line count stay 0 and the default size is returned.
			textWidth = Math.max(textWidth, getTextMaxWidthPx(button, lineSplitText));
			textLineCount = Math.max(textLineCount, lineSplitText.length);
		}

		final float defaultTextSizePx = resources.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_ask_size_default);
		final float smallTextSizePx = resources.getDimension(com.zalvovan.gamereview.R.dimen.nm_gamereview_ask_size_small);
		final int lineLimit = 2;
		
		return getProperTextSizePx(scalableWidthPx, textWidth, textLineCount, defaultTextSizePx, smallTextSizePx, lineLimit);
	}

	/**
	 * Returns -1 for a null view or empty text, which callers treat as "keep the current size".
	 */
	private float getProperTextSize(TextView textView, String text, float widthLimitPx, float defaultTextSizePx, float smallTextSizePx, int lineLimit)
	{
		if(textView == null || TextUtils.isEmpty(text))
		{
			Log.d(TAG, "textView is null or text is empty" + "\ntextView : " + textView + ", text : " + text);
			return -1.0f;
		}

		final String[] lineSplitText = splitLine(text);
		float textWidth = getTextMaxWidthPx(textView, lineSplitText);

		if(textWidth == -1.0f)
			return -1.0f;
		
		return getProperTextSizePx(widthLimitPx, textWidth, lineSplitText.length, defaultTextSizePx, smallTextSizePx, lineLimit);
	}

	/**
	 * A width that fits gives the default size below the line limit and the small size at or above
	 * it. Otherwise the default size is scaled by the fit ratio: a 180px limit, a 240px line and a
	 * 24px default give 180*24/240 = 18. With lines at or over the limit, the result is capped at
	 * the small size, so for a 200px line (ratio 21.6) and a small size of 18 the result is 18.
	 */
	private float getProperTextSizePx(float widthLimitPx, float textWidth, int textLineCount, float defaultTextSizePx, float smallTextSizePx, int lineLimit)
	{
		float ratioTextSizePx;
		float resultPx;

		Log.v(TAG, "widthLimitPx : " + widthLimitPx + ", textWidth : " + textWidth + ", textLineCount : " + textLineCount
				+ ", defaultTextSizePx : " + defaultTextSizePx + ", smallTextSizePx : " + smallTextSizePx + ", lineLimit : " + lineLimit);

		if(textWidth <= widthLimitPx)
		{
			if(textLineCount < lineLimit)
			{
				Log.v(TAG, "textWidth <= widthLimitPx && textLineCount < lineLimit");
				resultPx = defaultTextSizePx;
			}
			else
			{
				Log.v(TAG, "textWidth <= widthLimitPx && textLineCount >= lineLimit");
				resultPx = smallTextSizePx;
			}
		}
		else
		{
			float ratioSize = (widthLimitPx * defaultTextSizePx) / textWidth;
			Log.v(TAG, "ratioSize : " + ratioSize);
			if(textLineCount >= lineLimit) 
			{
				if(ratioSize > smallTextSizePx)
				{
					Log.v(TAG, "ratioTextSizePx > smallTextSizePx");
					resultPx = smallTextSizePx;
				}
				else
				{
					ratioTextSizePx = ratioSize;
					resultPx = ratioTextSizePx;
				}
			}
			else
			{
				if(ratioSize > defaultTextSizePx)
				{
					Log.v(TAG, "ratioTextSizePx > defaultTextSizePx");
					resultPx = smallTextSizePx;
				}
				else
				{
					ratioTextSizePx = ratioSize;
					resultPx = ratioTextSizePx;
				}
			}
		}
		
		Log.v(TAG, "resultPx : " + resultPx);
		
		return resultPx;
	}

	/**
	 * The server's backslash-n marker becomes a line break first, as it does for display; the
	 * pattern is an escaped newline, so it splits on each '\n'. Null or empty text gives an empty
	 * array, not one empty line.
	 */
	private String[] splitLine(final String text)
	{
		String[] lineSplitText = {};
		if(TextUtils.isEmpty(text))
			return lineSplitText;

		lineSplitText = text.replace("\\n", System.getProperty("line.separator")).split("\\\n");

		return lineSplitText;
	}

	/**
	 * Width is measured with the view's current paint, so it reflects the text size set in the
	 * layout, and the ratio formula treats it as a width taken at defaultTextSizePx.
	 */
	private float getTextMaxWidthPx(TextView textView, String[] lineSplitText)
	{
		if(textView == null || lineSplitText == null || lineSplitText.length == 0)
		{
			Log.d(TAG, "textView is null or lineSplitText is empty" + "\ntextView : " + textView + ", lineSplitText : " + lineSplitText);
			return -1.0f;
		}

		final TextPaint textPaint = textView.getPaint();

		float ret = 0.0f;

		for(String text : lineSplitText)
		{
			final float textWidth = textPaint.measureText(text);
			ret = Math.max(ret, textWidth);
		}

		return ret;
	}

	@Override
	public void dismiss()
	{
		// The activity reference is dropped before the base dismiss, so the click handlers and
		// onBackPressed see null afterwards.
		activity = null;
		super.dismiss();
	}

	@Override
	public void onBackPressed()
	{
		// Back is counted the same way as later in the stored status, but no click flag is set and
		// no click is logged.
		final long version = reviewInfo == null ? 0 : reviewInfo.version;
		int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, version);
		if(reviewStatus < 2)
			GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, version, reviewStatus + 1);

		super.onBackPressed();
	}
}
