/*
 * Tests Channel under Robolectric through ShadowConnectivityManager. setUp stores the application
 * for Utils and builds the delegate on the same ConnectivityManager that the shadow controls. Each
 * test feeds NetworkInfo, LinkProperties or capabilities into the shadow, then checks the type
 * words, netIds, netInfo, link addresses, fixPrefer and the cellular request's lifecycle, reaching
 * private Diagnosis methods through Behind.
 */
package com.alibaba.netspeed.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private ConnectivityManager cm;
    private ShadowConnectivityManager shadowCm;
    private Channel.ConnectivityManagerDelegate delegate;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Both getAllNetworks and Utils.getAPNType read the stored application, so this must come
        // before any test body.
        Utils.storeApplication(RuntimeEnvironment.getApplication());
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowCm = shadowOf(cm);
        delegate = new Channel.ConnectivityManagerDelegate(context);
    }

    private static NetworkInfo info(int type, int subType, boolean connected) {
        // The detailed state follows connected, and the network is always reported as available.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subType, true, connected);
    }

    @Test
    public void connectionTypesSpeakTheWordsOfGetApnType() {
        // Each case is classified both by Channel and by Utils.getAPNType on the same active info,
        // so the two must agree word for word: NR gives "5G" from both.
        int[][] cases = {
                {ConnectivityManager.TYPE_WIFI, 0},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR},
        };
        for (int[] c : cases) {
            shadowCm.setActiveNetworkInfo(info(c[0], c[1], true));
            Channel.NetworkState state = delegate.getNetworkStateBak();
            String word = Channel.stringConnectionType(Channel.getConnectionType(state.isConnected(), state.getNetworkType(), state.getNetworkSubType()));
            assertEquals(Utils.getAPNType(), word);
        }

        assertEquals(Channel.ConnectionType.CONNECTION_UNKNOWN_CELLULAR,
                Channel.getConnectionType(true, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals(Channel.ConnectionType.CONNECTION_VPN, Channel.getConnectionType(true, ConnectivityManager.TYPE_VPN, 0));
        assertEquals(Channel.ConnectionType.CONNECTION_ETHERNET, Channel.getConnectionType(true, ConnectivityManager.TYPE_ETHERNET, 0));
        assertEquals(Channel.ConnectionType.CONNECTION_NONE, Channel.getConnectionType(false, ConnectivityManager.TYPE_WIFI, 0));
        // Diagnosis does not count an unknown cellular subtype as a cellular network.
        assertFalse(Diagnosis.isCellularNetwork(Channel.ConnectionType.CONNECTION_UNKNOWN_CELLULAR));
    }

    @Test
    public void defaultNetworkAndItsNetId() {
        shadowCm.setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI, 0, true));
        Network network = delegate.getDefaultNetwork();
        assertEquals(cm.getActiveNetwork(), network);
        assertEquals(network.getNetworkHandle(), delegate.getDefaultNetId());
        assertEquals(ConnectivityManager.TYPE_WIFI, delegate.getNetworkState().getNetworkType());

        // With no active info the shadow has no active network, so getDefaultNetId gives -1 and
        // the state is not connected.
        shadowCm.setActiveNetworkInfo(null);
        assertEquals(-1, delegate.getDefaultNetId());
        assertFalse(delegate.getNetworkState().isConnected());
    }

    @Test
    public void netInfoCarriesTheFirstNameServerAndLinkAddresses() throws Exception {
        Network network = ShadowNetwork.newInstance(7);
        shadowCm.addNetwork(network, info(ConnectivityManager.TYPE_WIFI, 0, true));
        LinkProperties lp = new LinkProperties();
        // Two servers are given, so the assertion shows that only the first is kept.
        lp.setDnsServers(java.util.Arrays.asList(InetAddress.getByName("127.0.0.53"), InetAddress.getByName("::1")));
        lp.addLinkAddress(new LinkAddress("192.168.1.2/24"));
        lp.addLinkAddress(new LinkAddress("fe80::2/64"));
        shadowCm.setLinkProperties(network, lp);

        assertEquals("127.0.0.53", delegate.getNetInfo(network).getString("dns"));
        assertArrayEquals(new String[] {"192.168.1.2", "fe80:0:0:0:0:0:0:2"}, delegate.getLinkAddress(network));

        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Before capabilities are set the shadow returns none, which the delegate reads as no
        // internet.
        assertFalse(delegate.hasInternetCapability(network));
        shadowCm.setNetworkCapabilities(network, caps);
        assertTrue(delegate.hasInternetCapability(network));
        assertTrue(java.util.Arrays.asList(Channel.getAllNetworks()).contains(network));
    }

    @Test
    public void fixPreferDropsIpv6PreferenceOnlyWithoutAnIpv6Address() throws Exception {
        Network v4Only = ShadowNetwork.newInstance(8);
        Network dualStack = ShadowNetwork.newInstance(9);
        LinkProperties v4 = new LinkProperties();
        v4.addLinkAddress(new LinkAddress("10.0.0.2/8"));
        LinkProperties dual = new LinkProperties();
        dual.addLinkAddress(new LinkAddress("10.0.0.3/8"));
        dual.addLinkAddress(new LinkAddress("2001:db8::3/64"));
        shadowCm.setLinkProperties(v4Only, v4);
        shadowCm.setLinkProperties(dualStack, dual);

        // One config is reused across the calls, so each expected value depends on the call before
        // it.
        PingConfig config = new PingConfig("prefer", "127.0.0.1", 1, 1000, null, null);
        config.setPrefer(DetectConfig.PROTOCOL_PREFER.PREFER_IPV6);
        Behind.call("fixPrefer", config, delegate, dualStack);
        assertEquals(DetectConfig.PROTOCOL_PREFER.PREFER_IPV6.ordinal(), config.prefer);
        // With no IPv6 address on the network, PREFER_IPV6 falls back to PREFER_IPV4.
        Behind.call("fixPrefer", config, delegate, v4Only);
        assertEquals(DetectConfig.PROTOCOL_PREFER.PREFER_IPV4.ordinal(), config.prefer);

        // Resets after the fallback above; ONLY_IPV6 survives a network with only IPv4.
        config.setPrefer(DetectConfig.PROTOCOL_PREFER.ONLY_IPV6);
        Behind.call("fixPrefer", config, delegate, v4Only);
        assertEquals(DetectConfig.PROTOCOL_PREFER.ONLY_IPV6.ordinal(), config.prefer);
    }

    @Test
    public void cellularRequestIsRegisteredAndReleased() {
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback();
        delegate.requestMobileNetwork(callback);
        // Exactly one callback is registered, and it is the one passed in.
        assertEquals(Collections.singleton(callback), shadowCm.getNetworkCallbacks());

        delegate.releaseCallback();
        assertTrue(shadowCm.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void anUnansweredCellularRequestIsReleasedAndAnotherMayFollow() throws Exception {
        Diagnosis.init("any-secret-key", "device-1", null, null);  // starts the release thread
        // One unanswered request is enough to mark the request limit as reached.
        Behind.call("requestCellular", delegate, new ConnectivityManager.NetworkCallback());
        assertTrue((Boolean) Behind.call("isNetReqOverflow"));

        // Ages the request past the 15 s spacing and its 30 s release.
        Field last = Diagnosis.class.getDeclaredField("lastReqCellularTime");
        last.setAccessible(true);
        // A last request time of zero makes the spacing look long past.
        last.set(null, 0L);
        Field cmdList = Diagnosis.class.getDeclaredField("mCmdList");
        cmdList.setAccessible(true);
        // Zeroing each command's createTime makes the release thread treat it as expired.
        for (Object node : (List<?>) cmdList.get(null)) {
            Field created = node.getClass().getDeclaredField("createTime");
            created.setAccessible(true);
            created.set(node, 0L);
        }
        // Waits up to 120 polls of 100 ms, about twelve seconds, for the release thread.
        for (int i = 0; i < 120 && (Boolean) Behind.call("isNetReqOverflow"); ++i) {
            Thread.sleep(100);
        }
        assertFalse((Boolean) Behind.call("isNetReqOverflow"));
        // Releasing the request also unregisters its callback from the manager.
        assertTrue(shadowCm.getNetworkCallbacks().isEmpty());
    }
}
