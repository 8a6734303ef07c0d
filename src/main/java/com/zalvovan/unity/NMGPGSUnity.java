package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.PGS;
import com.zalvovan.Result;

/**
 * Unity bridge for PGS. Each result comes back asynchronously as an NMGMessage tagged with the
 * caller's handlerNum.
 */
public class NMGPGSUnity {

	public static final String VERSION = "4.8.0.1.1";
	private static final String TAG = NMGPGSUnity.class.getSimpleName();

	/**
	 * Authenticates with PGS.
	 * @param handlerNum Handler is called when respond to call {@link #nmg_pgs_authenticate(int)}.
	 */
	public static void nmg_pgs_authenticate(final int handlerNum) {
		Log.i(TAG, "nmg_pgs_authenticate");
		PGS.authenticate(new PGS.AuthenticateListener() {
			@Override
			public void onAuthenticated(Result result) {
				NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
			}
		});
	}
	
	public static void nmg_pgs_recallPlayerId(final int handlerNum) {
		Log.i(TAG, "nmg_pgs_recallPlayerId");
		// The reply carries the player id under the key "recalledPlayerId".
		PGS.recallPlayerId(new PGS.RecallPlayerIdListener() {
			@Override
			public void onCompleted(Result result, String playerId) {
				NMGMessage msg = new NMGMessage(handlerNum, result);
				msg.put("recalledPlayerId", playerId);
				NMGUnityPlayer.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Checks whether the app runs on Google Play Games.
	 * @return True if it does. False otherwise.
	 */
	public static boolean nmg_pgs_isRunOnGooglePlayGames() {
		Log.i(TAG, "nmg_pgs_isRunOnGooglePlayGames");
		// The answer depends on the activity Unity currently holds.
		return PGS.isRunOnGooglePlayGames(NMGUnityPlayer.getCurrentActivity());
	}
}
