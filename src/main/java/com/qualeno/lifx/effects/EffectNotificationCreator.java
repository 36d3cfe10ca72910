/*
 * Declares the single hook that turns the list of running effects into a Notification, built with
 * the context passed in.
 */
package com.qualeno.lifx.effects;

import android.app.Notification;
import android.content.Context;

import java.util.List;

/**
 * Builds the foreground notification of ReactiveEffectService for the effects that run. The
 * implementing class is named in the service's manifest meta-data and needs a no-arg constructor.
 */
public interface EffectNotificationCreator {

    Notification createNotification(Context context, List<Effect> effects);

}
