/*
 * Covers the byte store and three Util helpers, with the expected results written out as examples.
 */
package com.norritra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StoreAndUtilTest {

    @Test
    public void storedBytesAreReadOnce() {
        NativeObjectStore store = NativeObjectStore.getInstance();
        store.putBytes("k", new byte[]{1, 2});
        store.putBytes("empty", null);

        assertArrayEquals(new byte[]{1, 2}, store.getBytes("k"));
        // Reading removes the entry: the second read of k and the read of a stored null both give
        // an empty array, not null.
        assertArrayEquals(new byte[0], store.getBytes("k"));
        assertArrayEquals(new byte[0], store.getBytes("empty"));
    }

    @Test
    public void bytesToHexWritesTwoUppercaseDigitsPerByte() {
        // Each byte prints as two uppercase hex digits, read as unsigned: (byte) 0x80, which is
        // -128, gives 80, and 0x0A keeps its leading zero.
        assertEquals("0AFF7F80", Util.bytesToHex(new byte[]{0x0A, (byte) 0xFF, 0x7F, (byte) 0x80}));
    }

    @Test
    public void packageAndNetworkChecksUseUnitysActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Both helpers work through UnityPlayer.currentActivity, so it is set first.
        assertTrue(Util.isPackageExisted(activity.getPackageName()));
        assertFalse(Util.isPackageExisted("com.example.absent"));

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The expectations make the network type count: a connected Ethernet network reads as
        // unavailable, a mobile one still connecting reads as available, and no active network
        // reads as unavailable.
        assertTrue(Util.isNetworkEnable());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(Util.isNetworkEnable());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(Util.isNetworkEnable());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Util.isNetworkEnable());
    }
}
