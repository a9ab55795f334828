/*
 * Covers two helpers that read Android system state under Robolectric. ConnectivityChangeReceiver
 * passes a connection type to its callback on each broadcast it receives.
 * OrientationUtil.getOrientation combines the configured orientation with the display rotation.
 * Shadows set the active network or the rotation before each call, so every step reads freshly set
 * state.
 */
package com.evtetec.diteccommon.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;
import android.view.WindowManager;

import com.evtetec.diteccommon.util.OrientationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A null state means there is no active network. Otherwise it builds a NetworkInfo of the
     * given type whose State is CONNECTED only when the detailed state is CONNECTED, and
     * CONNECTING in every other case.
     */
    private void setActiveNetwork(NetworkInfo.DetailedState state, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(state, type, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING));
    }

    @Test
    public void receiverReportsWifiMobileOrNone() {
        List<ConnectivityUtil.CONNECTION_TYPE> reported = new ArrayList<>();
        // reported::add records each report, in the order the broadcasts are handled.
        ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver(reported::add);
        // The same intent, with no extras, is reused for every broadcast, so the differing results
        // come from the ConnectivityManager state set before each call.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        setActiveNetwork(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI);
        receiver.onReceive(context, change);
        setActiveNetwork(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE);
        receiver.onReceive(context, change);
        // A Wi-Fi network that is still connecting is reported as NONE, as the third expected
        // entry shows.
        setActiveNetwork(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI);
        receiver.onReceive(context, change);
        setActiveNetwork(null, 0);
        receiver.onReceive(context, change);

        assertEquals(List.of(ConnectivityUtil.CONNECTION_TYPE.WIFI, ConnectivityUtil.CONNECTION_TYPE.MOBILE,
                ConnectivityUtil.CONNECTION_TYPE.NONE, ConnectivityUtil.CONNECTION_TYPE.NONE), reported);
    }

    @Test
    public void orientationCombinesConfigurationAndRotation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // "+port" makes the configuration portrait. Rotation 0 then gives PORTRAIT and rotation
        // 180 gives REVERSE_PORTRAIT.
        RuntimeEnvironment.setQualifiers("+port");
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        assertEquals(OrientationUtil.ORIENTATION_PORTRAIT, OrientationUtil.getOrientation(context));
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        assertEquals(OrientationUtil.ORIENTATION_REVERSE_PORTRAIT, OrientationUtil.getOrientation(context));

        // "+land" makes the configuration landscape. Rotation 90 then gives LANDSCAPE and rotation
        // 270 gives REVERSE_LANDSCAPE.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(OrientationUtil.ORIENTATION_LANDSCAPE, OrientationUtil.getOrientation(context));
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(OrientationUtil.ORIENTATION_REVERSE_LANDSCAPE, OrientationUtil.getOrientation(context));
    }
}
