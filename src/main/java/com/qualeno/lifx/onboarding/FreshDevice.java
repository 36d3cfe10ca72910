/*
 * An unconfigured device seen as a Wi-Fi network, identified by name and address. The name also
 * serves as the SSID when removeFromWifi asks WifiConnection.instance to forget the network.
 * equals and hashCode use both fields, while ordering uses the name alone through
 * String.compareTo. The static isLifxNetwork overloads test a BSSID prefix or an SSID pattern
 * taken from a ScanResult or a WifiInfo.
 */
package com.qualeno.lifx.onboarding;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Parcel;
import android.os.Parcelable;

public final class FreshDevice implements Parcelable, Comparable {

    public static final Parcelable.Creator<FreshDevice> CREATOR
            = new Parcelable.Creator<FreshDevice>() {
        public FreshDevice createFromParcel(Parcel in) {
            return new FreshDevice(in);
        }

        public FreshDevice[] newArray(int size) {
            return new FreshDevice[size];
        }
    };
    public final String name;
    public final String address;

    public FreshDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public FreshDevice(Parcel in) {
        this.name = in.readString();
        this.address = in.readString();
    }

    public int compareByName(FreshDevice a) {
        // A null argument returns -1, so this device sorts before a null entry.
        return (a == null ? -1 : name.compareTo(a.name));
    }

    public boolean removeFromWifi(Context context) {
        return WifiConnection.instance.removeNetwork(context, name);
    }

    public boolean isLifxBulb() {
        // Requires an exact, case-sensitive match of the whole name.
        return "LIFX Bulb".equals(name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj == null || !(obj instanceof FreshDevice)) {
                return false;
            } else {
                FreshDevice d = (FreshDevice) obj;
                // Address is compared first, then name; a null field on either side throws.
                if (!address.equals(d.address)) {
                    return false;
                } else if (!name.equals(d.name)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines both fields that equals uses, so equal devices share a hash.
        int hc = name.hashCode();
        hc = 31 * hc + address.hashCode();
        return hc;
    }

    private static boolean isLifxNetwork(String bssid, String ssid) {
        // startsWith is case-sensitive, so only a BSSID in lowercase form matches this prefix.
        boolean redundantBssid = (bssid != null && bssid.startsWith("d0:73:d5"));
        // "AJ_12" and "Home_AJ" match, but "MyAJ" does not.
        boolean redundantSsid = (ssid != null && (ssid.startsWith("AJ_") || ssid.endsWith("_AJ")));
        return redundantBssid || redundantSsid;
    }

    /**
     * Check if a scan result matches the device BSSID prefix or the device SSID pattern
     */
    public static boolean isLifxNetwork(ScanResult scanResult) {
        return isLifxNetwork(scanResult.BSSID, scanResult.SSID);
    }

    /**
     * Check if a wifi info matches the device BSSID prefix or the device SSID pattern
     */
    public static boolean isLifxNetwork(WifiInfo wifiInfo) {
        // WifiInfo.getSSID returns the name in double quotes when it decodes as UTF-8, so the
        // quotes are removed before matching; a null wifiInfo gives false.
        return (wifiInfo != null && isLifxNetwork(wifiInfo.getBSSID(), unquote(wifiInfo.getSSID())));
    }

    private static String unquote(String ssid) {
        // "\"AJ_12\"" becomes "AJ_12". The length check keeps a lone quote character from reaching
        // substring(1, 0), which would throw.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a FreshDevice throws ClassCastException.
        FreshDevice fd = (FreshDevice) o;
        return compareByName(fd);
    }

}
