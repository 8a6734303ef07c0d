/*
 * Static entry points that forward profile calls to Profile: setting the character ID, setting a
 * tag for the player or a character, and looking up your own tags. Each method with a handlerNum
 * treats 0 as "no reply wanted" and passes a null listener. Any other value gets a listener that
 * sends the Result back through NMGUnityPlayer in an NMGMessage carrying that handler number. The
 * lookups also add the received tag list.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Profile;
import com.zalvovan.Result;

import java.util.List;

public class NMGProfileUnity {

    public static final String VERSION = "4.8.0.0.1";
    private static final String TAG = NMGProfileUnity.class.getSimpleName();

    public static void nmg_profile_setCharacterID(String characterID) {
        Log.i(TAG, "nmg_profile_setCharacterID (characterID: " + characterID + ")");
        Profile.setCharacterID(characterID);
    }

    public static void nmg_profile_setPlayerIDTag(String tag, final int handlerNum) {
        Log.i(TAG, "nmg_profile_setTag (tag: " + tag + ")");
        // Zero skips the listener, so Unity gets no NMGMessage for this call.
        if (handlerNum == 0) {
            Profile.setTag(tag, null);
        } else {
            Profile.setTag(tag, new Profile.SetTagListener() {

                @Override
                public void onReceived(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    /**
     * Same flow as the player tag, but scoped to characterID through the three-argument setTag.
     */
    public static void nmg_profile_setCharacterIDTag(String tag, String characterID, final int handlerNum) {
        Log.i(TAG, "nmg_profile_setTag (tag: " + tag + ", characterID: " + characterID + ")");
        if (handlerNum == 0) {
            Profile.setTag(tag, characterID, null);
        } else {
            Profile.setTag(tag, characterID, new Profile.SetTagListener() {

                @Override
                public void onReceived(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    public static void nmg_profile_requestMyPlayerIDTag(final int handlerNum) {
        Log.i(TAG, "nmg_profile_requestMyTag");
        if (handlerNum == 0) {
            Profile.requestMyTag(null);
        } else {
            Profile.requestMyTag(new Profile.RequestMyTagListener() {

                @Override
                public void onReceived(Result result, List<String> tagList) {
                    // The message carries the handler number and the result, with the received
                    // list stored under "tagList".
                    NMGMessage msg = new NMGMessage(handlerNum, result);
                    msg.put("tagList", tagList);
                    NMGUnityPlayer.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Character-scoped form of the tag lookup; the reply uses the same "tagList" key as the player
     * form.
     */
    public static void nmg_profile_requestMyCharacterIDTag(String characterID, final int handlerNum) {
        Log.i(TAG, "nmg_profile_requestMyTag (characterID: " + characterID + ")");
        if (handlerNum == 0) {
            Profile.requestMyTag(characterID, null);
        } else {
            Profile.requestMyTag(characterID, new Profile.RequestMyTagListener() {

                @Override
                public void onReceived(Result result, List<String> tagList) {
                    NMGMessage msg = new NMGMessage(handlerNum, result);
                    msg.put("tagList", tagList);
                    NMGUnityPlayer.sendMessage(msg);
                }
            });
        }
    }

}
