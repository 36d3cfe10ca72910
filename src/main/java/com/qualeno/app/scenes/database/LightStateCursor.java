/*
 * Wraps a cursor over per-light scene state rows and resolves the light, power and color column
 * indices once. readColor assembles the current row's hue, saturation, brightness and kelvin into
 * one color. buildSetStateMessage is a separate static helper that turns a light's current color
 * and power into a device message.
 */
package com.qualeno.app.scenes.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;

class LightStateCursor extends CursorWrapper {

	final int lightColumn;
	final int powerColumn;
	private final int hueColumn;
	private final int saturationColumn;
	private final int brightnessColumn;
	private final int kelvinColumn;

	public LightStateCursor(final Cursor cursor) {
		super(cursor);

		lightColumn = cursor.getColumnIndex("light");
		powerColumn = cursor.getColumnIndex("power");
		hueColumn = cursor.getColumnIndex("hue");
		saturationColumn = cursor.getColumnIndex("saturation");
		brightnessColumn = cursor.getColumnIndex("brightness");
		kelvinColumn = cursor.getColumnIndex("kelvin");
	}

	/**
	 * Reads only the current row, so the caller must first move the cursor onto a valid row.
	 */
	public final HSBKColor readColor() {
		// Color of the current row
		final float hue = getFloat(hueColumn);
		final float saturation = getFloat(saturationColumn);
		final float brightness = getFloat(brightnessColumn);
		final int kelvin = getInt(kelvinColumn);

		return new HSBKColor(hue, saturation, brightness, kelvin);
	}

	public static Message buildSetStateMessage(final Light light) {
		final HSBKColor currentColor = light.getColor();
		final PowerState powerState = light.getPowerState();

		// Build a sine waveform with the light's current color
		final LightDevice.SetWaveform setWaveformMessage = new LightDevice.SetWaveform((short) 0, false, currentColor.getHsbk(), 0, 0.5f, (short) 0, LightDevice.Waveform.SINE);
		final LightDevice.SetSimpleEvent setSimpleEvent = new LightDevice.SetSimpleEvent((short) 0, 0, powerState.toLevel(), 0, setWaveformMessage);

		// Build a structle message that captures the color and power levels
		return new LightDevice.SetSimpleEventMessage(setSimpleEvent).setHeader(light.getID());
	}

}
