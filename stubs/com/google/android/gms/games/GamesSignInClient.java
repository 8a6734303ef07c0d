// Stand-in for Play Games sign-in (not rebuilt here): signing in succeeds only while the host has
// set a player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {
    public Task<AuthenticationResult> signIn() {
        return new Task<>(true, new AuthenticationResult(PlayGames.signedInPlayerId != null));
    }
}
