// Stand-in for Play Games sign-in (a sign-in service, not rebuilt here): the signed-in player is
// whatever the host sets in signedInPlayerId, none at first.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    public static String signedInPlayerId;

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }
}
