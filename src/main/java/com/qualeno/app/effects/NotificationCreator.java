/*
 * Builds the notification for running effects. It first collects a label for each effect, then
 * ensures a low-importance channel exists on Android O and later. The result is a notification
 * whose tap opens MainActivity and whose Stop action broadcasts ReactiveEffectService's stop
 * action.
 */
package com.qualeno.app.effects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.qualeno.app.MainActivity;
import com.qualeno.lifx.R;
import com.qualeno.lifx.effects.Effect;
import com.qualeno.lifx.effects.EffectNotificationCreator;
import com.qualeno.lifx.effects.ReactiveEffect;
import com.qualeno.lifx.effects.ReactiveEffectService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationCreator implements EffectNotificationCreator {

	/**
	 * Channel id used by both the channel creation and the builder, so the two must match.
	 */
	final String channelId = "effects";

	@Override
	public Notification createNotification(Context context, List<Effect> effects) {
		// A set, so effects with identical labels appear once; HashSet iteration gives no fixed
		// order in the joined text.
		Set<String> enabledEffects = new HashSet<>();
		for (Effect e : effects) {
			if (e instanceof ReactiveEffect) {
				// Reactive effects use the string resource from getNotificationTextId, formatted with
				// their description when one exists. Other effects show their class's simple name.
				String desc = context.getString(((ReactiveEffect)e).getNotificationTextId());
				String customDesc = ((ReactiveEffect)e).getDescription();
				if (customDesc != null) {
					desc = context.getString(((ReactiveEffect)e).getNotificationTextId(), customDesc);
				}
				enabledEffects.add(desc);
			} else {
				enabledEffects.add(e.getClass().getSimpleName());
			}
		}

		Intent pauseIntent = new Intent(ReactiveEffectService.Companion.getStopAction());
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
		// stacking a new one.
		Intent intent = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


		String channelName = context.getString(R.string.main_effects);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from API 26; creating one whose id already exists does not add a
		// duplicate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(this.channelId,  channelName, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}


		// FLAG_UPDATE_CURRENT makes a repeat build reuse the existing broadcast PendingIntent with
		// this request code while refreshing its intent.
		return new NotificationCompat.Builder(context, channelId)
				.setColor(ResourcesCompat.getColor(context.getResources(), R.color.black, null)).setVisibility(1).setContentTitle(context.getString(R.string.notification_title)).setContentText(TextUtils.join(", ", enabledEffects))
				.setSmallIcon(R.drawable.ic_notif).setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
				.addAction(R.drawable.ic_power_translucent, "Stop", PendingIntent.getBroadcast(context, 2345413, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
	}
}
