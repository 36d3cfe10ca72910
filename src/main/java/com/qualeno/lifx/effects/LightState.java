/*
 * Snapshot of a light's id, power state and colors: one color per zone for a multizone light,
 * otherwise its single color. The parcel holds the id string, the power state name, the color
 * count, then four parallel arrays (hue, saturation, brightness, kelvin). The private constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.qualeno.lifx.effects;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LightState implements Parcelable {

    public final LUID id;
    public final PowerState powerState;
    public final List<HSBKColor> colors;

    public LightState(Light light) {
        this.id = light.getId();
        this.powerState = light.getPowerState();

        if (light.getHasMultiZones()) {
            // A new list, so later changes to the light's zone list do not alter this snapshot's
            // list.
            colors = new ArrayList<>(light.getLightZones().getColors());
        } else {
            colors = new ArrayList<>();
            colors.add(light.getColor());
        }
    }

    private LightState(Parcel in) {

        // The read order must match writeToParcel exactly; swapping any two reads misassigns the
        // fields.
        this.id = new LUID(in.readString());
        this.powerState = PowerState.valueOf(in.readString());

        // The arrays are sized to the written count because readFloatArray and readIntArray fill a
        // preallocated array.
        int length = in.readInt();

        float[] hue = new float[length];
        float[] saturation = new float[length];
        float[] brightness = new float[length];
        int[] kelvin = new int[length];

        in.readFloatArray(hue);
        in.readFloatArray(saturation);
        in.readFloatArray(brightness);
        in.readIntArray(kelvin);

        colors = new ArrayList<>();
        // Color i is rebuilt from element i of each array; for two zones, length is 2 and colors
        // holds two HSBKColor values.
        for (int i = 0; i < length; i++) {
            colors.add(new HSBKColor(hue[i], saturation[i], brightness[i], kelvin[i]));
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id.toString());
        dest.writeString(powerState.name());

        List<Float> hue = new LinkedList<>();
        List<Float> saturation = new LinkedList<>();
        List<Float> brightness = new LinkedList<>();
        List<Integer> kelvin = new LinkedList<>();

        for (HSBKColor color : colors) {
            // Saturation is added after brightness here, but each channel has its own list, so the
            // written order is unaffected.
            hue.add(color.getHue());
            brightness.add(color.getBrightness());
            saturation.add(color.getSaturation());
            kelvin.add(color.getKelvin());
        }

        // Colour count, read back by the parcel constructor before the arrays
        dest.writeInt(colors.size());
        dest.writeFloatArray(toFloatArray(hue));
        dest.writeFloatArray(toFloatArray(saturation));
        dest.writeFloatArray(toFloatArray(brightness));
        dest.writeIntArray(toIntArray(kelvin));

    }

    private float[] toFloatArray(List<Float> list) {
        float[] array = new float[list.size()];
        int i = 0;
        for (Float color : list) {
            // A null entry is written as NaN, so every array keeps one slot per color.
            array[i++] = (color != null ? color : Float.NaN);
        }
        return array;
    }

    private int[] toIntArray(List<Integer> list) {
        int[] array = new int[list.size()];
        int i = 0;
        for (Integer color : list) {
            // A null kelvin is written as -1, for the same reason.
            array[i++] = (color != null ? color : -1);
        }
        return array;
    }

    public static final Parcelable.Creator<LightState> CREATOR
            = new Parcelable.Creator<LightState>() {
        public LightState createFromParcel(Parcel in) {
            return new LightState(in);
        }

        public LightState[] newArray(int size) {
            return new LightState[size];
        }
    };

}
