// Stand-in for Play Games' players client (not rebuilt here): the current player is the one the
// host signed in; with none the task fails.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    public Task<String> getCurrentPlayerId() {
        String playerId = PlayGames.signedInPlayerId;
        return new Task<>(playerId != null, playerId);
    }
}
