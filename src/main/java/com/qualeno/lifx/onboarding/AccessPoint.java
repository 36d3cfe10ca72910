/*
 * Describes a Wi-Fi network for onboarding by name, optional interface type and security. Equality
 * and hashing use the name only, and ordering uses a locale-aware Collator. toMessage builds a
 * SetAccessPointMessage carrying a password, using the STATION interface when none was given. The
 * parcel holds the name, then the interface code (-1 when absent), then the security code.
 */
package com.qualeno.lifx.onboarding;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wifi;

import java.text.Collator;

public final class AccessPoint implements Parcelable, Comparable {

    public static final Parcelable.Creator<AccessPoint> CREATOR
            = new Parcelable.Creator<AccessPoint>() {
        public AccessPoint createFromParcel(Parcel in) {
            String name = in.readString();
            // Fields are read in the order writeToParcel writes them.
            Wifi.Interface anInterface = Wifi.Interface.valueOf(in.readInt());
            Wifi.Security security = Wifi.Security.valueOf(in.readInt());
            return new AccessPoint(name, anInterface, security);
        }

        public AccessPoint[] newArray(int size) {
            return new AccessPoint[size];
        }
    };
    /**
     * The default-locale Collator orders "apple" before "Banana", whereas String.compareTo puts
     * "Banana" first.
     */
    private static final Collator collator = Collator.getInstance();
    private final String name;
    private final Wifi.Interface interfaceType;
    public final Wifi.Security security;

    public AccessPoint(String name, Wifi.Security security) {
        this(name, null, security);
    }

    public AccessPoint(String name, Wifi.Interface interfaceType, Wifi.Security security) {
        this.name = name;
        this.interfaceType = interfaceType;
        this.security = security;
    }

    public String getName() {
        return name;
    }

    public Message toMessage(String password) {
        // A missing interface type defaults to STATION.
        Wifi.Interface toUse = (interfaceType == null ? Wifi.Interface.STATION : interfaceType);
        Wifi.SetAccessPoint setAccessPoint = new Wifi.SetAccessPoint(toUse, name, password, security);
        return new Wifi.SetAccessPointMessage(setAccessPoint);
    }

    @Override
    public String toString() {
        return name;
    }

    public int compareByName(AccessPoint a) {
        return collator.compare(name, a.name);
    }

    /**
     * Two access points with the same name but different security compare equal; a null name
     * throws when the method is called.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof AccessPoint)) {
            return false;
        } else {
            return this.getName().equals(((AccessPoint) o).getName());
        }
    }

    @Override
    public int hashCode() {
        return this.getName().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        if (interfaceType == null) {
            // -1 stands in the parcel for a missing interface type.
            dest.writeInt(-1);
        } else {
            dest.writeInt(interfaceType.toInteger());
        }
        // security must be non-null here.
        dest.writeInt(security.toInteger());

    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not an AccessPoint throws ClassCastException.
        AccessPoint ap = (AccessPoint) o;
        return compareByName(ap);
    }

}
