/*
 * A list entry pairing a display name with an optional LUID kept as a string. It is Parcelable so
 * lists of entries can travel in fragment argument bundles.
 */
package com.qualeno.app.onboarding;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeno.core.entity.LUID;

public class SpinnerItem implements Parcelable {

    /**
     * Because the Creator is a raw type, createFromParcel and newArray return Object; both
     * delegate to the typed helpers below.
     */
    public static final Parcelable.Creator<SpinnerItem> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return createSpinnerItem(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newSpinnerItemArray(size);
        }

        public SpinnerItem createSpinnerItem(Parcel source) {
            return new SpinnerItem(source);
        }

        public SpinnerItem[] newSpinnerItemArray(int size) {
            return new SpinnerItem[size];
        }
    };


    private final String name;
    private final String luid;



    public SpinnerItem(String name) {
        this.name = name;
        this.luid = null;
    }

    public SpinnerItem(String name, String luid) {
        this.name = name;
        this.luid = luid;
    }

    /**
     * A null LUID gives a null luid string, which the "Other..." list entry relies on.
     */
    public SpinnerItem(String name, LUID luid) {
        this.name = name;
        if (luid != null) {
            this.luid = luid.toString();
        } else {
            this.luid = null;
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, name then luid. Changing one
     * order without the other swaps the two values.
     */
    protected SpinnerItem(Parcel in) {
        this.name = in.readString();
        this.luid = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(luid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getLuid() {
        return luid;
    }

    @Override
    public String toString() {
        return name;
    }

    public LUID toLuid() {
        return new LUID(this.luid);
    }
}
