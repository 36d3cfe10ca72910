/*
 * A fragment with four sliders and four number fields for red, green, blue and white drives the
 * lights of a test screen. Any slider movement sends the current values of all four sliders as one
 * RGBW set message, either to each member of the activity's light target or, when there is none,
 * as a UDP broadcast. Each slider and its number field are cross-wired, so dragging writes the
 * field and typing moves the slider. onCreateView must inject the views before bindListeners runs.
 * bindListeners reads the client and target from the hosting FactoryTestActivity, and onResume
 * calls it only when the arguments carry no MAC string.
 */
package com.qualeno.app.factorytest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.FactoryTestActivity;
import com.qualeno.app.R;
import com.qualeno.app.factorytest.textlisteners.IntegerTextListener;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.transport.rx.TargetedMessage;
import com.qualeno.core.transport.rx.UdpTransport;
import com.qualeno.lifx.effects.LightState;

public class RGBWFragment extends Fragment {

    @InjectView(R.id.redSlider) SeekBar redBar;
    @InjectView(R.id.greenSlider) SeekBar greenBar;
    @InjectView(R.id.blueSlider) SeekBar blueBar;
    @InjectView(R.id.whiteSlider) SeekBar whiteBar;

    @InjectView(R.id.redValue) EditText redValue;
    @InjectView(R.id.greenValue) EditText greenValue;
    @InjectView(R.id.blueValue) EditText blueValue;
    @InjectView(R.id.whiteValue) EditText whiteValue;

    private Client client;
    private LightTarget lightTarget;

    /**
     * One message object is built and reused: the broadcast path sets its header to
     * LUID.BROADCAST, and the target path rewrites the header before each per-light send.
     */
    private void sendRgbw(int r, int g, int b, int w) {

        Message message = new LightDevice.SetRgbwMessage(new LightDevice.SetRgbw(new LightDevice.Rgbw(r, g, b, w)));

        if (hasNoTargetLights()) {

            // If we have no target lights, we broadcast on all lights.
            UdpTransport transport = ((FactoryTestActivity) getActivity()).getTransport();

            // With no transport from the activity, the broadcast path sends nothing.
            if (transport != null) {

                message.setHeader(LUID.BROADCAST, false);

                transport.sendMessage(new TargetedMessage(message, UdpTransport.getBroadcastAddress()));
            }
        } else {

            // This loops over getMembers, while hasNoTargetLights tests getLights; each member
            // gets its own send.
            for (LUID lightLuid : lightTarget.getMembers()) {
                message.setHeader(lightLuid, false);
                // The result is subscribed to so the send goes ahead, and no response is handled
                // here.
                client.send(message, Protocol.MessageType.LIGHT_STATE, LightState.class, false, false, false).subscribe();
            }
        }
    }

    /**
     * This is true for a missing target and for a target whose light list is empty, and in both
     * cases sendRgbw broadcasts.
     */
    private boolean hasNoTargetLights() {
        return lightTarget == null || lightTarget.getLights().size() == 0;
    }

    /**
     * The null checks skip views that are not injected yet. setOnSeekBarChangeListener replaces an
     * earlier listener, whereas addTextChangedListener adds one more on every call.
     */
    public void bindListeners(HSBKColor hsbkColor) {
        // The light and client that the activity is bound to; none before it is bound.
        lightTarget = ((FactoryTestActivity) getActivity()).getLightTarget();
        client = ((FactoryTestActivity) getActivity()).getClient();

        if (redBar != null)
            redBar.setOnSeekBarChangeListener(new SeekBarRGBWProgressListener(redValue));

        if (redValue != null)
            redValue.addTextChangedListener(new IntegerTextListener(redBar));

        if (greenBar != null)
            greenBar.setOnSeekBarChangeListener(new SeekBarRGBWProgressListener(greenValue));

        if (greenValue != null)
            greenValue.addTextChangedListener(new IntegerTextListener(greenBar));

        if (blueBar != null)
            blueBar.setOnSeekBarChangeListener(new SeekBarRGBWProgressListener(blueValue));

        if (blueValue != null)
            blueValue.addTextChangedListener(new IntegerTextListener(blueBar));

        if (whiteBar != null)
            whiteBar.setOnSeekBarChangeListener(new SeekBarRGBWProgressListener(whiteValue));

        if (whiteValue != null)
            whiteValue.addTextChangedListener(new IntegerTextListener(whiteBar));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with no parent, so the root's layout parameters from XML are not
        // applied against a container.
        View fragmentView = inflater.inflate(com.qualeno.lifx.R.layout.fragment_rgbw, null);
        // This fills the @InjectView fields; without it every view field stays null and
        // bindListeners wires nothing.
        ButterKnife.inject(this, fragmentView);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // For example, a TabsPageAdapter built with a null MAC address leaves this null, so the
        // listeners are bound here on every resume.
        String mac = getArgumentString();
        if (mac == null)
            bindListeners(null);
    }

    private String getArgumentString() {
        // Reads, from the fragment's arguments, the value under HSBKFragment's argument key.
        // TabsPageAdapter stores the MAC address under that key.
        Bundle bundle = getArguments();
        return bundle.getString(HSBKFragment.Companion.getENTITY_KEY());
    }

    public class SeekBarRGBWProgressListener implements SeekBar.OnSeekBarChangeListener {

        protected EditText valueView = null;

        public SeekBarRGBWProgressListener(EditText valueView) {
            this.valueView = valueView;
        }

        /**
         * This runs for programmatic changes too, such as those from IntegerTextListener, and
         * every call sends all four slider values, not only this one.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Send new color commands to the target bulb(s).
            sendRgbw(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress(), whiteBar.getProgress());

            // Example: dragging red to 128 writes "128.0". IntegerTextListener cannot parse that
            // as an integer and ignores it, so the slider is not moved back. Changes that do not
            // come from the user write nothing, which stops the slider and field from updating
            // each other endlessly.
            if (fromUser)
                valueView.setText(Float.toString(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }
}
