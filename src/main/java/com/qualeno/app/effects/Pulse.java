/*
 * Computes a flash brightness, turns the light on if needed and sends a sine waveform toward that
 * brightness. It returns a LightState constructed before any command is executed.
 */
package com.qualeno.app.effects;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.command.SetWaveformOptionalCommand;
import com.qualeno.core.entity.command.UpdatePowerStateCommand;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.lifx.effects.LightState;

/**
 * Creates a pulse effect at a known brightness level.
 */
public class Pulse {
	public static LightState createPulse(Client targetSystem, Light light, long duration, float flashLow, float flashHigh) {
		HSBKColor hsbColor = light.getColor();
		float origBrightness = hsbColor.getBrightness();

		float brightness;
		// pick the farther value
		if (Math.abs(origBrightness - flashLow) < Math.abs(origBrightness - flashHigh)) {
			brightness = flashHigh;
		} else {
			brightness = flashLow;
		}

		HSBKColor color = new HSBKColor(hsbColor.getHue(),
				hsbColor.getSaturation(),
				brightness,
				hsbColor.getKelvin());

		// Constructed before the power and waveform commands are executed.
		LightState lightState = new LightState(light);

		if (light.getPowerState() != PowerState.ON) {
			new UpdatePowerStateCommand(light, PowerState.ON).execute();
		}
		new SetWaveformOptionalCommand(light, color, duration, 20, (short) 0, LightDevice.Waveform.SINE, false, false,
				true, false, false, false).execute();
		return lightState;
	}
}
