/*
 * Tests which string the DraraTixConnection singleton reports as the connection type for requests.
 * typeWith builds shadow capabilities with INTERNET, optionally VALIDATED, plus the given
 * transports, puts them on the active network and asks the singleton. The tests pin a forced type,
 * naming by transport, and cellular subtype or roaming. Since the singleton keeps a forced type
 * between tests, tearDown sets it back to ACTUAL. A last test checks DraraTixErrors' display
 * names.
 */
package com.draratix.android.sdk.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.draratix.android.sdk.core.DraraTixErrors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DraraTixConnectionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * A shared singleton, so anything one test sets on it carries into the next unless tearDown
     * resets it.
     */
    private final DraraTixConnection connection = DraraTixConnection.INSTANCE;

    @After
    public void tearDown() {
        connection.setConnectionType(DraraTixConnection.ConnectionType.ACTUAL);
    }

    private String typeWith(boolean validated, int... transports) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        // Replaces the active network's capabilities on each call, so successive typeWith calls in
        // one test do not add up.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return connection.getConnectionTypeForRequest(context);
    }

    @Test
    public void forcedTypeIsReturnedAsIs() {
        // A forced type is reported as its short name, here "3g", whatever the network is.
        connection.setConnectionType(DraraTixConnection.ConnectionType.THREE_G);

        assertEquals("3g", connection.getConnectionTypeForRequest(context));
    }

    @Test
    public void validatedNetworkIsNamedByTransport() {
        // With WIFI and VPN both present WIFI is reported, VPN alone gives "VPN", and without
        // VALIDATED even wifi gives "Undetermined".
        assertEquals("WIFI", typeWith(true, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN));
        assertEquals("VPN", typeWith(true, NetworkCapabilities.TRANSPORT_VPN));
        assertEquals("Undetermined", typeWith(false, NetworkCapabilities.TRANSPORT_WIFI));
    }

    @Test
    public void cellularIsRoamingOrItsSubtype() {
        // A connected mobile network of LTE subtype becomes the active network info.
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // The subtype name is written straight into the field, and that name is what a non-roaming
        // cellular network reports.
        ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
        shadowOf(cm).setActiveNetworkInfo(lte);
        assertEquals("LTE", typeWith(true, NetworkCapabilities.TRANSPORT_CELLULAR));

        // Roaming wins over the subtype: the same LTE network now reports "roaming".
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        assertEquals("roaming", typeWith(true, NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    @Test
    public void errorsHaveDisplayNames() {
        assertEquals("No Fill", DraraTixErrors.NO_FILL.toString());
        assertEquals("Display Error", DraraTixErrors.DISPLAY_ERROR.toString());
        assertEquals("Placement Does Not Exist", DraraTixErrors.PLACEMENT_DOES_NOT_EXIST.toString());
    }
}
