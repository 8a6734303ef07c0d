/*
 * Checks whether the Play Games player currently signed in on the device is the same one the auth
 * server recorded under the "google" connected channel, and answers through a callback. It first
 * requires a Session, then reads the stored player id from the server's connected-channel JSON,
 * and finally compares it asynchronously with Play Games' current player id. Every failure path
 * reports false together with a reason message.
 */
package com.zalvovan.helper;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.Session;

import org.json.JSONObject;

public class PGSConnectedUIHelper {

  /**
   * Key under which the connected-channel JSON holds the Play Games player id.
   */
  private static final String PGS_KEY = "google";

  public interface ConnectStateListener {

    void onCompleted(boolean result, String message);
  }

  public static void getConnectStateWithPGS(Activity activity, final ConnectStateListener listener) {

    Session session = Session.getInstance();
    if (session == null) {
      listener.onCompleted(false, "NOT called createSession()");
      return;
    }

    // The value is parsed as a JSON object keyed by channel name, e.g. {"google":"abc"} yields
    // "abc", while a missing key yields "" and the caller is told sign-in or PGS connection is
    // missing.
    String channels = Session.getInstance().getConnectedChannelsByAuthServer();
    try {
      JSONObject channelJson = new JSONObject(channels);
      final String pgsChannelKeyByAuthServer = channelJson.optString(PGS_KEY, "");
      if (pgsChannelKeyByAuthServer.isEmpty()) {
        listener.onCompleted(false, "NOT called signIn() or NOT connected with PGS");
        return;
      }

      PlayGames.getPlayersClient(activity).getCurrentPlayerId().addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
          // Success needs a successful task, a non-empty id and exact equality with the stored id;
          // a failed task, an empty id or a different player all fall through to the single false
          // report below.
          if(task.isSuccessful() && !TextUtils.isEmpty(task.getResult())) {
            String result = task.getResult();
            if(pgsChannelKeyByAuthServer.equals(result)) {
              listener.onCompleted(true, "success");
              return;
            }
          }

          listener.onCompleted(false, "PGS is NOT logged in or NOT matched channel key");
        }
      });
    } catch (Exception e) {
      e.printStackTrace();

      listener.onCompleted(false, e.getMessage());
    }
  }
}
