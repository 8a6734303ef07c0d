/*
 * Robolectric tests that call the static bridge methods a Unity game uses for Play Games, player
 * profile tags, security and TAS, then check what reaches Unity. The UnityMessages rule records
 * every message sent to Unity under a name such as "ZalvovanSDKManager.onNMGMessage", and
 * messages() reads that channel in send order. setUp gives each test a fresh activity as
 * UnityPlayer.currentActivity and clears the static signed-in player and installed instrumentation
 * list, which would otherwise carry over between tests. Network and looper work is waited for with
 * Device.waitUntil or by idling the main looper.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static host.Device.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;

import com.dalvoro.netmarblesdk.security.ZalvovanSecurity;
import com.google.android.gms.games.PlayGames;
import com.norritra.android.UnityMessages;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.tas.OnMessageListener;
import com.zalvovan.tas.core.TasSdk;
import com.zalvovan.unity.NMGPGSUnity;
import com.zalvovan.unity.NMGProfileUnity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import host.Device;
import host.InstrumentationPackageManager;
import nmss.app.NmssSa;
import profileserver.ProfileServer;

@RunWith(RobolectricTestRunner.class)
public class SdkBridgesTest {
    @Rule public UnityMessages unity = new UnityMessages();

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the bridges see a
        // resumed activity as their context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Static fields live for the whole process: without these resets, a sign-in or a TAS
        // manager installed by one test would change the results of the next.
        PlayGames.signedInPlayerId = null;
        InstrumentationPackageManager.installed.clear();
    }

    private List<String> messages() {
        return unity.sent("ZalvovanSDKManager.onNMGMessage");
    }

    @Test
    public void playGamesSignInAndPlayerFollowTheSignedInPlayer() {
        // The handler number is echoed back in each reply so Unity can match it to its request.
        // Before sign-in both calls answer resultCode 1, and recallPlayerId adds recalledPlayerId
        // null; once signedInPlayerId is set they answer 0 and "g-42".
        NMGPGSUnity.nmg_pgs_authenticate(5);
        NMGPGSUnity.nmg_pgs_recallPlayerId(6);
        PlayGames.signedInPlayerId = "g-42";
        NMGPGSUnity.nmg_pgs_authenticate(7);
        NMGPGSUnity.nmg_pgs_recallPlayerId(8);

        assertEquals(List.of(
                "{\"handlerNum\":5,\"resultCode\":1,\"resultMessage\":\"Not signed in to Play Games\"}",
                "{\"handlerNum\":6,\"resultCode\":1,\"resultMessage\":\"Not signed in to Play Games\",\"recalledPlayerId\":null}",
                "{\"handlerNum\":7,\"resultCode\":0,\"resultMessage\":\"Success\"}",
                "{\"handlerNum\":8,\"resultCode\":0,\"resultMessage\":\"Success\",\"recalledPlayerId\":\"g-42\"}"), messages());

        // The answer follows the package manager's system feature flag: false until the test turns
        // the feature on, then true.
        assertFalse(NMGPGSUnity.nmg_pgs_isRunOnGooglePlayGames());
        shadowOf(activity.getPackageManager()).setSystemFeature(PGS.PLAY_GAMES_PC_FEATURE, true);
        assertTrue(NMGPGSUnity.nmg_pgs_isRunOnGooglePlayGames());
    }

    @Test
    public void profileTagsAreKeptOnTheServerPerPlayerAndCharacter() throws Exception {
        ProfileServer started = null;
        try {
            // A BindException means the port taken from the configured profile URL is already in
            // use, and the test then runs against that server.
            started = ProfileServer.start(Uri.parse(Configuration.getProfileServerUrl()).getPort());
        } catch (BindException e) {
            // The README's profile server is running; tags are kept per player, and each test has a new one.
        }
        // server stays null when the port was taken; then the offline check at the end is skipped.
        ProfileServer server = started;
        try {
            // Handler 0 asks for no reply: seven calls after setCharacterID produce only five
            // messages, numbered 1 to 5, yet the "quiet" tag sent with handler 0 still appears in
            // the tag list.
            NMGProfileUnity.nmg_profile_setCharacterID("c-1");
            NMGProfileUnity.nmg_profile_setPlayerIDTag("vip", 1);
            NMGProfileUnity.nmg_profile_setPlayerIDTag("quiet", 0);
            NMGProfileUnity.nmg_profile_setCharacterIDTag("tank", "c-1", 2);
            NMGProfileUnity.nmg_profile_requestMyPlayerIDTag(0);
            NMGProfileUnity.nmg_profile_requestMyPlayerIDTag(3);
            NMGProfileUnity.nmg_profile_requestMyCharacterIDTag("c-1", 4);
            NMGProfileUnity.nmg_profile_requestMyCharacterIDTag("c-2", 5);
            // Replies come back from the network on other threads, so this polls in real time
            // while idling the main looper, failing after 15 s.
            waitUntil(() -> messages().size() == 5);
        } finally {
            // Stopping in finally keeps the port free even when the wait times out.
            if (server != null)
                server.stop();
        }
        // Player tags come back in the order they were set, and an unknown character "c-2" gives
        // an empty list rather than an error.
        assertEquals(List.of(
                "{\"handlerNum\":1,\"resultCode\":0,\"resultMessage\":\"Success\"}",
                "{\"handlerNum\":2,\"resultCode\":0,\"resultMessage\":\"Success\"}",
                "{\"handlerNum\":3,\"resultCode\":0,\"resultMessage\":\"Success\",\"tagList\":[\"vip\",\"quiet\"]}",
                "{\"handlerNum\":4,\"resultCode\":0,\"resultMessage\":\"Success\",\"tagList\":[\"tank\"]}",
                "{\"handlerNum\":5,\"resultCode\":0,\"resultMessage\":\"Success\",\"tagList\":[]}"), messages());
        assertEquals("c-1", activity.getSharedPreferences("ZalvovanS.Profile", Context.MODE_PRIVATE).getString("characterID", null));

        if (server != null) {
            // With the server gone the answer is a network failure.
            NMGProfileUnity.nmg_profile_requestMyPlayerIDTag(6);
            waitUntil(() -> messages().size() == 6);
            // Only the handler number and code 2 are checked; the rest of the message is not.
            assertTrue(messages().get(5).startsWith("{\"handlerNum\":6,\"resultCode\":2,"));
        }
    }

    @Test
    public void securityCallsReachTheEngineAndTheCertValueReachesUnity() {
        // The cert value is posted to the main looper, so Unity gets nothing until the looper
        // runs. The expected value is asked of the same engine instance for the same token.
        ZalvovanSecurity.NmssInit();
        ZalvovanSecurity.NmssRun("pid-1");
        ZalvovanSecurity.getCertValue("token-1");
        assertEquals(List.of(), unity.sent("ZalvovanSDKManager.onNmssCertValue"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(NmssSa.getInstObj().getCertValue("token-1")), unity.sent("ZalvovanSDKManager.onNmssCertValue"));
    }

    @Test
    public void tasInitRunsTheContentExchangeOnlyWithTheTasManager() throws Exception {
        OnMessageListener listener = (type, message) -> { };
        TasSdk tas = TasSdk.getInstance();
        // With no TAS manager instrumentation installed, every init fails, whether it gets an
        // activity, the application context or a null listener.
        assertFalse(tas.init(activity, listener));
        assertTrue(logged("SDK initialized fail - Not Supported Environment"));
        assertFalse(tas.init(activity.getApplicationContext(), listener));
        assertFalse(tas.init(activity, null));

        File jar = new File(activity.getFilesDir(), "tas/expansion.jar");
        // The manager answers without a permission here, so init rejects the reply and no
        // expansion jar is written.
        Device.installTasManager(activity, "sent by another app".getBytes(), null);
        assertFalse(tas.init(activity, listener));
        assertFalse(jar.exists());

        byte[] expansion = "expansion sent by the TAS manager".getBytes();
        // Once the reply is sent under the TAS content permission, init succeeds and writes the
        // received bytes to tas/expansion.jar. A second init fails and logs that init already ran.
        Device.installTasManager(activity, expansion, "com.zalvovan.tas.permission.TAS_CONTENT");
        assertTrue(tas.init(activity, listener));
        assertEquals(new String(expansion), new String(Files.readAllBytes(jar.toPath())));
        assertTrue(logged("SDK initialized success"));
        assertFalse(tas.init(activity, listener));
        assertTrue(logged("SDK has already proceed init process"));

        // After a successful init, neither send call may log its exception message.
        tas.sendMessage(1, "m");
        tas.sendAsyncMessage("m");
        assertFalse(logged("sendMessage exception") || logged("sendAsyncMessage exception"));
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        assertEquals(size, tas.getPhysicalScreenSize(activity));
        assertEquals("v1.3.7", tas.getVersion());
    }

    private static boolean logged(String message) {
        // Matches exact log text under the "TAS-SDK" tag; a substring would not count.
        return ShadowLog.getLogsForTag("TAS-SDK").stream().anyMatch(item -> item.msg.equals(message));
    }
}
