package com.zalvovan.uiview;

import android.graphics.Bitmap;

/**
 * The SDK's game review: what the review dialog shows and where its market button leads.
 */
public class GameReview {

	public static class ReviewInformation {
		public String title;
		public String description;
		public String buttonMarket;
		public String buttonOpinion;
		public String buttonLater1;
		public String marketUrl;
		/**
		 * Language of the texts, such as "ar_SA"; Arabic moves title and description right.
		 */
		public String locale;
		/**
		 * 0 shares the stored review status of reviews without a version.
		 */
		public long version;
		public String bgImgUrl;
		/**
		 * The image at bgImgUrl once loaded, not part of the review's JSON; the dialog never loads it
		 * itself.
		 */
		public transient Bitmap bgImgBitmap;
	}
}
