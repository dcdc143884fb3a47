/*
 * Classifies the device's networks and wraps ConnectivityManager for the rest of the library.
 * NetworkState takes a snapshot of a NetworkInfo's connected flag, type and subtype.
 * getConnectionType turns that snapshot into a ConnectionType, and stringConnectionType turns the
 * ConnectionType into the word that gets reported. ConnectivityManagerDelegate holds one
 * ConnectivityManager for a context and answers questions about a given network: its state, name
 * server, netId, internet capability and link addresses. It also keeps at most one cellular
 * NetworkCallback between requestMobileNetwork and releaseCallback. The ipInfo map is static, so
 * every delegate shares it, and each access locks on the map itself.
 */
package com.alibaba.netspeed.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network side of a detection: which networks the device has, their type, their netId for
 * native code, and a cellular network on request.
 */
@SuppressLint("NewApi")
public class Channel {
    private static final String TAG = "ns-channel";

    /**
     * CONNECTION_NONE means not connected, while CONNECTION_UNKNOWN means connected on a type that
     * getConnectionType does not handle.
     */
    public enum ConnectionType {
        CONNECTION_UNKNOWN,
        CONNECTION_NONE,
        CONNECTION_ETHERNET,
        CONNECTION_WIFI,
        CONNECTION_2G,
        CONNECTION_3G,
        CONNECTION_4G,
        CONNECTION_5G,
        CONNECTION_UNKNOWN_CELLULAR,
        CONNECTION_VPN
    }

    /**
     * Mobile subtypes are grouped by generation as in Utils.getAPNType; an unknown subtype is
     * CONNECTION_UNKNOWN_CELLULAR.
     */
    public static ConnectionType getConnectionType(boolean isConnected, int type, int subType) {
        // Being disconnected wins over any type: (false, TYPE_WIFI, 0) gives CONNECTION_NONE, as
        // the test checks. A NetworkState built from null info has connected false, so it always
        // ends here, whatever its type of -1.
        if (!isConnected) {
            return ConnectionType.CONNECTION_NONE;
        }

        // Only TYPE_MOBILE goes on to the subtype switch. For every other type the subtype is
        // ignored, and a connected type not listed here, such as TYPE_BLUETOOTH, gives
        // CONNECTION_UNKNOWN.
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.CONNECTION_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.CONNECTION_ETHERNET;
            case ConnectivityManager.TYPE_VPN:
                return ConnectionType.CONNECTION_VPN;
            case ConnectivityManager.TYPE_MOBILE:
                break;
            default:
                return ConnectionType.CONNECTION_UNKNOWN;
        }

        // For example, (true, TYPE_MOBILE, NETWORK_TYPE_LTE) gives CONNECTION_4G. (true,
        // TYPE_MOBILE, NETWORK_TYPE_UNKNOWN) reaches the default branch and gives
        // CONNECTION_UNKNOWN_CELLULAR.
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionType.CONNECTION_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return ConnectionType.CONNECTION_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionType.CONNECTION_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return ConnectionType.CONNECTION_5G;
            default:
                return ConnectionType.CONNECTION_UNKNOWN_CELLULAR;
        }
    }

    /**
     * The words of Utils.getAPNType, passed to native code and reported as "interface".
     */
    public static String stringConnectionType(ConnectionType type) {
        // CONNECTION_UNKNOWN has no case of its own and takes the default branch. A null type
        // throws NullPointerException from the enum switch.
        switch (type) {
            case CONNECTION_WIFI:
                return "wifi";
            case CONNECTION_2G:
                return "2G";
            case CONNECTION_3G:
                return "3G";
            case CONNECTION_4G:
                return "4G";
            case CONNECTION_5G:
                return "5G";
            case CONNECTION_UNKNOWN_CELLULAR:
                return "cellular";
            case CONNECTION_ETHERNET:
                return "ethernet";
            case CONNECTION_VPN:
                return "vpn";
            case CONNECTION_NONE:
                return "none";
            default:
                return "unknow";
        }
    }

    private static ConnectivityManager connectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Reads the application that Utils keeps, so the application must be stored first, as
     * ChannelTest.setUp does with Utils.storeApplication.
     */
    public static Network[] getAllNetworks() {
        return connectivityManager(Utils.getApplication().getApplicationContext()).getAllNetworks();
    }

    /**
     * The handle that native code binds its sockets with (android_setsocknetwork).
     */
    public static long networkToNetId(Network network) {
        // Network.getNetworkHandle exists only from API 23. The class-wide NewApi suppression
        // hides that requirement, so code running on an older level must not reach this method.
        return network.getNetworkHandle();
    }

    /**
     * Values are fixed at construction. Null info gives connected false and both type and subtype
     * -1, which getConnectionType maps to CONNECTION_NONE.
     */
    public static class NetworkState {
        private final boolean connected;
        private final int type;
        private final int subType;

        NetworkState(NetworkInfo info) {
            connected = info != null && info.isConnected();
            type = info == null ? -1 : info.getType();
            subType = info == null ? -1 : info.getSubtype();
        }

        public boolean isConnected() {
            return connected;
        }

        public int getNetworkType() {
            return type;
        }

        public int getNetworkSubType() {
            return subType;
        }
    }

    public static class ConnectivityManagerDelegate {
        /**
         * One map for the whole process, shared by every delegate. Keys are the codes given to
         * setIpInfoWithCode, and a second call with the same code replaces the earlier info.
         */
        private static final JSONObject ipInfo = new JSONObject();

        private final ConnectivityManager cm;
        /**
         * The cellular request this delegate registered, or null. A second requestMobileNetwork
         * overwrites it, so releaseCallback unregisters only the latest one.
         */
        private ConnectivityManager.NetworkCallback callback;

        public ConnectivityManagerDelegate(Context context) {
            cm = connectivityManager(context);
        }

        /**
         * Keeps the IP information (geo of the policy) under code; every netInfo carries it.
         */
        public static void setIpInfoWithCode(String code, JSONObject info) {
            synchronized (ipInfo) {
                try {
                    // org.json throws JSONException for a null code; it is logged and the info is
                    // dropped. A null info removes that code's entry.
                    ipInfo.put(code, info);
                } catch (JSONException e) {
                    Log.e(TAG, "setIpInfoWithCode: " + e.getMessage());
                }
            }
        }

        public NetworkState getNetworkState() {
            Network network = getDefaultNetwork();
            // With no default network this still returns a state rather than null: not connected,
            // with type -1.
            return network == null ? new NetworkState(null) : getNetworkState(network);
        }

        public NetworkState getNetworkState(Network network) {
            // getNetworkInfo returns null for a network the manager doesn't know, and NetworkState
            // turns that into "not connected".
            return new NetworkState(cm.getNetworkInfo(network));
        }

        /**
         * The legacy active network, below API 23.
         */
        public NetworkState getNetworkStateBak() {
            return new NetworkState(cm.getActiveNetworkInfo());
        }

        /**
         * "dns" is the network's first name server; "ipInfo" what setIpInfoWithCode keeps.
         */
        public JSONObject getNetInfo(Network network) {
            // Either key may be missing. With a null network and nothing kept in ipInfo, the
            // result is an empty object.
            JSONObject netInfo = new JSONObject();
            try {
                LinkProperties lp = network == null ? null : cm.getLinkProperties(network);
                if (lp != null && !lp.getDnsServers().isEmpty()) {
                    // Only the first of several name servers is kept; the test gives two and
                    // expects the first.
                    netInfo.put("dns", lp.getDnsServers().get(0).getHostAddress());
                }
                synchronized (ipInfo) {
                    if (ipInfo.length() > 0) {
                        // Copies ipInfo by reparsing its text inside the lock. The caller gets an
                        // object that later setIpInfoWithCode calls do not change, and that it can
                        // add to without touching the shared map.
                        netInfo.put("ipInfo", new JSONObject(ipInfo.toString()));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "getNetInfo: " + e.getMessage());
            }
            return netInfo;
        }

        public JSONObject getNetInfoBak() {
            // A null active network reaches getNetInfo as null, so no "dns" key is written.
            return getNetInfo(getDefaultNetwork());
        }

        public long getDefaultNetId() {
            Network network = getDefaultNetwork();
            // -1 stands for "no default network", since a real handle is never derived from a null
            // network here.
            return network == null ? -1 : networkToNetId(network);
        }

        public Network getDefaultNetwork() {
            return cm.getActiveNetwork();
        }

        public boolean hasInternetCapability(Network network) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // A network with no registered capabilities yields null and so false; the test checks
            // this before setting capabilities.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }

        public void requestMobileNetwork(ConnectivityManager.NetworkCallback callback) {
            // Asks for a network with cellular transport that has internet capability. The
            // callback is stored before requestNetwork so that releaseCallback can unregister it,
            // and it stays registered until then.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            this.callback = callback;
            cm.requestNetwork(request, callback);
        }

        public void releaseCallback() {
            // Clearing the field makes a second call do nothing, instead of unregistering the same
            // callback twice.
            if (callback != null) {
                cm.unregisterNetworkCallback(callback);
                callback = null;
            }
        }

        /**
         * Addresses come out in LinkProperties order. getHostAddress writes IPv6 in full form, so
         * "fe80::2" comes out as "fe80:0:0:0:0:0:0:2". An unknown network gives an empty array.
         */
        public String[] getLinkAddress(Network network) {
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null) {
                return new String[0];
            }
            List<LinkAddress> addresses = lp.getLinkAddresses();
            String[] result = new String[addresses.size()];
            for (int i = 0; i < result.length; ++i) {
                InetAddress address = addresses.get(i).getAddress();
                result[i] = address.getHostAddress();
            }
            return result;
        }
    }
}
