/*
 * Wraps two Play Games tasks, sign-in and fetching the current player ID, each started on the
 * current Unity activity and answered once through the caller's listener when the task completes.
 * Every unsuccessful outcome is reported as NOT_AUTHENTICATED, whatever its cause.
 * isRunOnGooglePlayGames only checks a system feature and needs no sign-in.
 */
package com.zalvovan;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.unity.NMGUnityPlayer;

/**
 * Google Play Games: sign-in and the signed-in player, through Play Games on the current Unity
 * activity.
 */
public class PGS {
	private static final String TAG = PGS.class.getSimpleName();
	/**
	 * System feature that Google Play Games for PC reports.
	 */
	public static final String PLAY_GAMES_PC_FEATURE = "com.google.android.play.feature.HPE_EXPERIENCE";

	public interface AuthenticateListener {
		void onAuthenticated(Result result);
	}

	public interface RecallPlayerIdListener {
		void onCompleted(Result result, String playerId);
	}

	public static void authenticate(final AuthenticateListener listener) {
		Activity activity = NMGUnityPlayer.getCurrentActivity();
		PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
			@Override
			public void onComplete(Task<AuthenticationResult> task) {
				// A sign-in task can succeed yet report the player as not authenticated; that case
				// gets the same NOT_AUTHENTICATED result as a failed task, and getResult is only
				// read after isSuccessful.
				if (task.isSuccessful() && task.getResult().isAuthenticated()) {
					listener.onAuthenticated(new Result(Result.SUCCESS, "Success"));
				} else {
					Log.w(TAG, "authenticate: not signed in to Play Games");
					listener.onAuthenticated(new Result(Result.NOT_AUTHENTICATED, "Not signed in to Play Games"));
				}
			}
		});
	}

	public static void recallPlayerId(final RecallPlayerIdListener listener) {
		Activity activity = NMGUnityPlayer.getCurrentActivity();
		PlayGames.getPlayersClient(activity).getCurrentPlayerId().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (task.isSuccessful()) {
					listener.onCompleted(new Result(Result.SUCCESS, "Success"), task.getResult());
				} else {
					// The listener gets a null player ID whenever the task failed, so callers must
					// check the Result before using the ID.
					listener.onCompleted(new Result(Result.NOT_AUTHENTICATED, "Not signed in to Play Games"), null);
				}
			}
		});
	}

	public static boolean isRunOnGooglePlayGames(Activity activity) {
		return activity.getPackageManager().hasSystemFeature(PLAY_GAMES_PC_FEATURE);
	}
}
