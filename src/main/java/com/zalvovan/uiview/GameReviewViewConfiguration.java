package com.zalvovan.uiview;

/**
 * How the review dialog's window looks behind its content.
 */
public class GameReviewViewConfiguration {
	/**
	 * How far the screen behind the dialog is dimmed, from 0 (not at all) to 1 (black).
	 */
	public float dimAmount = 0.6f;
}
