/*
 * Inflates the placeholder layout, starts a repeating pulse of the logo's alpha and fades in the
 * hint text later.
 */
package com.qualeno.app.views;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeno.lifx.R;

/**
 * Displayed while no data has been synced yet.
 */
public final class NoDataFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_data_synced, container, false);

        ImageView logo = (ImageView) view.findViewById(R.id.lifx_logo);
        Animation pulseAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.pulse_alpha);
        logo.setAnimation(pulseAnimation);

        TextView hintText = (TextView) view.findViewById(R.id.loading_hint_text);
        // The 3000 ms start delay keeps the hint at its starting alpha for three seconds before it
        // fades to fully opaque.
        hintText.animate().alpha(1f).setStartDelay(3000).start();

        return view;
    }
}
