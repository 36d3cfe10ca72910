/*
 * Provides the action-bar item that shows a light's firmware-update state and acts on taps. update
 * stores the activity and light and works out two things. The item shows when the light is
 * reachable over LAN and either has old firmware or is a WAN light without an owner, and that
 * unowned case is the finalize state. updateIndicators then cross-fades the two indicator views
 * and refreshes visibility. isVisible returns the stored showing flag, which the menu uses because
 * overridesItemVisibility returns true. A tap either opens onboarding to claim the light or shows
 * the update dialog.
 */
package com.qualeno.app.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.qualeno.app.list.OTADialogFragment;
import com.qualeno.app.onboarding.OnboardingActivity;
import com.qualeno.app.util.SimpleAnimatorListener;
import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.R;
import com.qualeno.ota.LatestFirmwareBuild;

import java.util.ArrayList;

public class UpgradeActionProvider extends ActionProvider {

    private Context context;

    @InjectView(R.id.loading)
    View loadingView;

    @InjectView(R.id.finalize)
    ImageButton finalizeIndicator;

    private boolean showing;
    /**
     * The fade-out listener in updateIndicators reads this after it has been set to the new state,
     * so the swapped icon matches it.
     */
    boolean finalized;
    private Light light;
    private Activity activity;

    public UpgradeActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateActionView() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.action_upgrade, null);
        ButterKnife.inject(this, view);
        // The views exist only after inflation, so they are synced here to the state left by
        // earlier update calls.
        updateIndicators(needsUpdate(light), isUnownedWanLight(light));
        return view;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return showing;
    }

    @Override
    public View onCreateActionView(MenuItem forItem) {
        return onCreateActionView();
    }


    private static boolean needsUpdate(Light light) {
        // A null light, or one not reachable over LAN, never shows the item.
        if (light != null && light.getReachability().isReachableViaLAN()) {
            if (LatestFirmwareBuild.testIfFirmwareIsOld(light) || isUnownedWanLight(light)) {
                return true;
            } else if (!isUnownedWanLight(light) && !light.hasSupport(DeviceCapabilities.PROTOCOL_OTAv1) && !light.hasSupport(DeviceCapabilities.PROTOCOL_OTAv2)) {
                // no OTA protocol supported; nothing to show
            }
        }
        return false;
    }

    private static boolean isUnownedWanLight(Light light) {
        return light != null && light.hasSupport(DeviceCapabilities.TRANSPORT_WAN) && !light.hasAnOwner();
    }

    /**
     * Updates the indicators for the given light
     *
     * @param activity Activity used to show the update dialog
     * @param light    Light to show the update state for
     * @return true if the visibility of the item is changed
     */
    public final boolean update(Activity activity, Light light) {
        this.activity = activity;
        boolean shouldBeShowing = needsUpdate(light);
        boolean finalizing = isUnownedWanLight(light);
        // Indicators are redrawn only when visibility or the finalize state changes. The return
        // value covers visibility only.
        boolean visibleChanged = (shouldBeShowing != showing);
        if (visibleChanged || finalizing != finalized) {
            updateIndicators(shouldBeShowing, finalizing);
        }
        this.light = light;
        return visibleChanged;
    }

    private void updateIndicators(boolean needsUpdate, boolean finalizing) {
        // Until onCreateActionView has run, both views are null and only the showing and finalized
        // flags change.
        if (finalizeIndicator != null && loadingView != null) {
            // A fresh appearance starts with the spinner fully visible and the finalize icon
            // hidden.
            if (!showing && needsUpdate) {
                loadingView.setAlpha(1.0f);
                finalizeIndicator.setAlpha(0.0f);
            }
            if (needsUpdate) {
                // When a shown item changes finalize state, the loading view pulses 0 to 1 to 0
                // over 3.6s. Meanwhile the icon fades out in 0.9s, swaps and fades back in over
                // 0.9s.
                if (showing && finalized != finalizing) {
                    loadingView.clearAnimation();
                    finalizeIndicator.clearAnimation();
                    loadingView.setAlpha(0.0f);
                    finalizeIndicator.setAlpha(1.0f);
                    ObjectAnimator.ofFloat(loadingView, View.ALPHA, 0.0f, 1.0f, 0.0f).setDuration(3600L).start();
                    finalizeIndicator.animate().alpha(0.0f).setDuration(900L).setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finalizeIndicator.setImageResource(finalized ? R.drawable.ic_menu_finalize : R.drawable.ic_menu_updating_noanim);
                            finalizeIndicator.animate().alpha(1.0f).setDuration(900L).start();
                        }
                    }).start();
                } else {
                    // Otherwise the icon is set directly and fades in after 0.8s if it is not
                    // already opaque, while the spinner fades out after 0.5s.
                    finalizeIndicator.setImageResource(finalizing ? R.drawable.ic_menu_finalize : R.drawable.ic_menu_updating_noanim);
                    finalizeIndicator.clearAnimation();
                    if (finalizeIndicator.getAlpha() < 0.999f) {
                        finalizeIndicator.animate().alpha(1.0f).setDuration(1000).setStartDelay(800).start();
                    }
                    if (loadingView.getAlpha() > 0.001) {
                        loadingView.clearAnimation();
                        loadingView.animate().alpha(0.0f).setStartDelay(500).setDuration(1300).start();
                    }
                }
            } else {
                finalizeIndicator.clearAnimation();
                // A shown item fades its icon out in 0.2s. A hidden one just sets both views to
                // zero alpha.
                if (showing) {
                    finalizeIndicator.animate().alpha(0.0f).setDuration(200L).start();
                } else {
                    finalizeIndicator.setAlpha(0.0f);
                    loadingView.setAlpha(0.0f);
                }
            }
        }
        if (showing != needsUpdate) {
            showing = needsUpdate;
            // ActionProvider.refreshVisibility only exists from API 16, so older versions skip the
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {    //this is only available on 4.1+
                refreshVisibility();
            }
        }
        // Updated on every call, even without views, so the next call compares against the latest
        // state.
        finalized = finalizing;
    }

    @OnClick({R.id.loading, R.id.finalize})
    @SuppressWarnings("unused")
    public final void onIndicatorClick() {
        // An unowned WAN light is claimed through onboarding, which receives a list holding only
        // this light's id.
        if (isUnownedWanLight(light)) {
            ArrayList<String> lightIds = new ArrayList<String>(1);
            lightIds.add(light.getID().toString());
            context.startActivity(new Intent(context, OnboardingActivity.class).putExtra(OnboardingActivity.EXTRA_CLAIM, lightIds));
        } else {
            // The update dialog needs an activity, which only update supplies.
            if (activity != null) {
                OTADialogFragment.Companion.showIfNeeded(activity, true);
            } else {
                // no activity to show the dialog from, so show a simple toast instead
                Toast.makeText(context, R.string.updating_alert_message, Toast.LENGTH_SHORT).show();
            }

        }
    }

}
