package com.dravovio.eva.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class AudioSettings {

    /**
     * Returns a coarse link quality from 0 to 3. 0 means no connected network or an unlisted
     * non-mobile type. 1 means 2G-class mobile or Bluetooth. 2 means 3G/LTE-class mobile. 3 means
     * Wi-Fi, Ethernet, WiMAX or any unlisted mobile subtype. Unlike getNetworkTypeName, nothing
     * here catches exceptions; a failure reaches the caller.
     */
    public static int getNetworkGeneration() {
        int result = 0;
        ConnectivityManager conManager = (ConnectivityManager) SipApplication
                .getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo current = conManager.getActiveNetworkInfo();
        if (current != null && current.getState() == NetworkInfo.State.CONNECTED) {
            Log.v("Network", String.format("Network type is %s", current.getTypeName()));
            switch (current.getType()) {
                case ConnectivityManager.TYPE_MOBILE: {
                    Log.v("Network", String.format("Network subtype is %s", current.getSubtypeName()));
                    // A mobile subtype missing from this list, including NETWORK_TYPE_UNKNOWN,
                    // falls to the default and counts as 3. For example, a subtype not listed
                    // below gets 3, not 0.
                    switch (current.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            result = 1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            result = 1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            result = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            result = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            result = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            result = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            result = 1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            result = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            result = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            result = 2;
                            break;
                        default:
                            result = 3;
                            break;
                    }
                    break;
                }
                // Bluetooth tethering is ranked with the slowest mobile links.
                case ConnectivityManager.TYPE_BLUETOOTH:
                    result = 1;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    result = 3;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    result = 3;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    result = 3;
                    break;
                // Any other connected type keeps result at 0.
                default:
                    Log.v("Network", String.format("Network type is %s", "NONE"));
                    break;
            }
        } else {
            Log.v("Network", String.format("Network type is %s", "NONE"));
        }
        return result;
    }

    /**
     * Returns a label such as "WIFI" or "MOBILE/LTE". Mobile labels carry the subtype after a
     * slash.
     */
    public static String getNetworkTypeName() {
        try {
            ConnectivityManager manager = (ConnectivityManager)(
                    SipApplication.getAppContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE));
            NetworkInfo info = manager.getActiveNetworkInfo();
            // When no network is connected the method falls through to "EXCEPTION", the same value
            // returned when a lookup throws.
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                switch (info.getType()) {
                    default:
                        return "UNKNOWN";
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        return "BLUETOOTH";
                    case ConnectivityManager.TYPE_DUMMY:
                        return "DUMMY";
                    case ConnectivityManager.TYPE_ETHERNET:
                        return "ETHERNET";
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                        return "MOBILE_DUN";
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        return "MOBILE_HIPRI";
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                        return "MOBILE_MMS";
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        return "MOBILE_SUPL";
                    case ConnectivityManager.TYPE_WIMAX:
                        return "WIMAX";
                    case ConnectivityManager.TYPE_WIFI:
                        return "WIFI";
                    case ConnectivityManager.TYPE_MOBILE: {
                        switch (info.getSubtype()) {
                            default:
                                return "MOBILE/UNKNOWN";
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                return "MOBILE/1xRTT";
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                return "MOBILE/CDMA";
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                return "MOBILE/EDGE";
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                return "MOBILE/EVDO_0";
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                return "MOBILE/EVDO_A";
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                return "MOBILE/EVDO_B";
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                return "MOBILE/EHRPD";
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                return "MOBILE/GPRS";
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                return "MOBILE/HSDPA";
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                return "MOBILE/HSPA";
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                return "MOBILE/HSPAP";
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                return "MOBILE/HSUPA";
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                return "MOBILE/IDEN";
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                return "MOBILE/LTE";
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                return "MOBILE/UMTS";
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Network", "getNetworkType() failed", e);
        }
        return "EXCEPTION";
    }
}
