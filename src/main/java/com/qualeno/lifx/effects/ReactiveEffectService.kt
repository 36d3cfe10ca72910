/*
 * Runs light effects as a foreground Android service, keeping one running effect per light target
 * and restoring the lights' earlier state when an effect stops. setEffect stores an EffectInfo for
 * the target, marks its lights, powers them on and calls onEffectStarted, which takes a wake lock
 * and shows the notification. Stop paths go through removeEffectEntry and onEffectStopped, which
 * release those holds again. A broadcast receiver turns app-internal intents into theme updates or
 * stop calls, looking entities up through a LifxService that is bound in onCreate and may still be
 * null.
 */
package com.qualeno.lifx.effects

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.RestoreLightStatesCommand
import com.qualeno.core.entity.command.UpdatePowerStateCommand
import com.qualeno.core.entity.lightState
import com.qualeno.core.model.PowerState
import com.qualeno.core.util.Log
import com.qualeno.lifx.service.IServiceBinder
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.RefCountingBoundService
import com.qualeno.lifx.service.ServiceBindInfo
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable

class ReactiveEffectService : RefCountingBoundService(), IEffectService {
    companion object {

        val entityIdKey = "effect_entity_id"
        val effectDataKey = "effect_data"
        val applicationStyleKey = "application_style"
        val themeAppliedAction = "com.qualeno.lifx.effects.ThemeAppliedAction"

        private val notificationCreatorKey = "com.qualeno.EFFECT_NOTIFICATION_CREATOR"
        val stopAction = "com.qualeno.EffectService.stop"
        val stoppedAction = "com.qualeno.EffectService.stopped"
        val entityExtraKey = "com.qualeno.EffectService.entity"
        val locationExtraKey = "com.qualeno.EffectService.location"
        val restoreAction = "com.qualeno.EffectService.restore"

        /**
         * Builds the intent that stopReceiver handles. With neither id, every effect is stopped;
         * with only a location, that location's effect is stopped. setPackage keeps the broadcast
         * inside this app.
         */
        @JvmStatic
        fun sendStopRequest(context: Context, luid: LUID?, entity: LightEntity?, restore: Boolean) {
            val intent = Intent(stopAction)
            intent.setPackage(context.packageName)

            if (luid != null) {
                intent.putExtra(locationExtraKey, luid.toString())
            }

            if (entity != null) {
                intent.putExtra(entityExtraKey, entity.id.toString())
            }

            // The restore flag is stored under the restoreAction string as its extra key; the
            // receiver reads it with a default of true.
            intent.putExtra(restoreAction, restore)
            context.sendBroadcast(intent)
        }
    }

    inner class ReactiveEffectServiceBinder : Binder(), IServiceBinder<ReactiveEffectService> {
        override fun getService(): ReactiveEffectService = this@ReactiveEffectService
    }

    lateinit private var notificationCreator: EffectNotificationCreator
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return

            // Only MORPH and ANIMATE_THEME effects take new theme data here; other effect types
            // ignore the broadcast. The notification is rebuilt so it shows the changed settings.
            if (intent.action == themeAppliedAction) {
                val id = LUID(intent.getStringExtra(entityIdKey))
                val entity = lifxService?.client?.getLightEntity(id) ?: return
                val effect = getEffect(entity.lightTarget) ?: return

                when (effect.type) {
                    EffectType.MORPH, EffectType.ANIMATE_THEME -> {
                        effect.restoreSettings(intent.getParcelableExtra(effectDataKey))
                        effect.applySettings(intent.getParcelableExtra(applicationStyleKey))
                        showForegroundNotification()
                    }
                    else -> {}
                }
            } else if (intent.action == stopAction) {
                val restore = intent.getBooleanExtra(restoreAction, true)

                if (intent.hasExtra(entityExtraKey)) {
                    // With a location, the entity is looked up inside it first. If that fails and
                    // the id is a device LUID, the lookup falls back to the light itself.
                    val entity = if (intent.hasExtra(locationExtraKey)) {
                        val location = LUID(intent.getStringExtra(locationExtraKey))
                        val entityId = LUID(intent.getStringExtra(entityExtraKey))
                        var searchedEntity = lifxService?.client?.getLightEntity(location, entityId)
                        if (searchedEntity == null && entityId.isDeviceLUID) {
                            searchedEntity = lifxService?.client?.getLight(entityId)
                        }
                        searchedEntity
                    } else {
                        lifxService?.client?.getLightEntity(LUID(intent.getStringExtra(entityExtraKey)))
                    }

                    // Passing a null type makes stopEffectFor stop whatever effect type the target
                    // runs.
                    if (entity != null) {
                        stopEffectFor(entity.lightTarget, null, restore)
                    }
                } else if (intent.hasExtra(locationExtraKey)) {
                    val location = lifxService?.client?.getLocation(LUID(intent.getStringExtra(locationExtraKey)))
                    if (location != null) {
                        stopEffectFor(location.lightTarget, null, restore)
                    }
                } else {
                    // Only this stop-everything branch sends stoppedAction.
                    stopAllEffects()
                    sendBroadcast(Intent(stoppedAction))
                }
            }
        }
    }

    private lateinit var serviceDisposable: Disposable
    /**
     * Null until the bind started in onCreate delivers a service, so every lookup through it uses
     * safe calls and does nothing while unbound.
     */
    private var lifxService: LifxService? = null

    override fun getEffect(target: LightTarget): Effect? = findEffectEntry(target)?.second?.effect
    override fun getEffectType(target: LightTarget): EffectType? = findEffectEntry(target)?.second?.effect?.type
    override fun setEffect(target: LightTarget, effect: Effect) {
        val reactiveEffect = effect as? ReactiveEffect

        if (reactiveEffect == null) {
            Log.e("can only set ReactiveEffect on ReactiveEffectService")
        } else {
            val existingEntryForType = findEffectEntry(target)
            // Earlier state is reused only when the existing entry belongs to exactly the same
            // target. If the match came from a larger target that contains this light, its state
            // is not reused and the current state is read instead.
            val savedState = existingEntryForType?.takeIf { it.first == reactiveEffect.target }?.second?.originalState
            if (existingEntryForType != null) {
                if (existingEntryForType.second.effect.type == reactiveEffect.type) {
                    Log.d("changing settings for existing effect stopping and restarting")
                    removeEffectEntry(findEffectEntry(target))
                } else {
                    removeEffectEntry(findEffectEntry(target))
                }
            }

            // lightState is read before start() and before the power-on command, or kept from a
            // replaced effect on the same target, so a later restore returns the lights to their
            // state before the effect, including off.
            effectsByTarget.put(reactiveEffect.target, EffectInfo(reactiveEffect, savedState ?: reactiveEffect.target.lightState, reactiveEffect.start(this)))

            reactiveEffect.target.lights.forEach {
                it.appEffectRunning = true
            }

            // The lights are switched on after their state has been saved, so restoring can turn
            // them off again.
            UpdatePowerStateCommand(reactiveEffect.target, PowerState.ON).execute()

            // When an effect is replaced, removeEffectEntry does not release anything, so start
            // and stop are called together. Example: one effect held once, replaced, acquire
            // brings the count to two, then release brings it back to one. The map still holds the
            // new entry, so the foreground notification stays.
            onEffectStarted()
            if (existingEntryForType != null) {
                onEffectStopped()
            }
        }
    }

    override fun setEffectType(target: LightTarget, type: EffectType) {
        stopEffectFor(target, type, true)
    }

    /**
     * The effect is stopped only if its type matches or type is null. It is disposed, removed,
     * then optionally restored to the state saved when it started.
     */
    private fun stopEffectFor(target: LightTarget, type: EffectType?, restore: Boolean) {
        val entry = findEffectEntry(target)

        if (entry != null) {
            if (entry.second.effect.type == type || type == null) {
                removeEffectEntry(entry)
                if (restore) {
                    RestoreLightStatesCommand(entry.second.originalState).execute()
                }

                onEffectStopped()
            }
        }
    }

    private fun stopAllEffects() {
        // The entries are copied first because each setEffectType call removes from
        // effectsByTarget while the loop runs, which would otherwise break iteration over the live
        // map. Every stop restores the lights' state.
        val entryset = ArrayList(effectsByTarget.entries)

        for ((key, value) in entryset) {
            setEffectType(key, value.effect.type)
        }
    }

    private fun removeEffectEntry(entry: Pair<LightTarget, EffectInfo>?) {
        if (entry != null) {

            val target = entry.first
            // Disposing the subscription from start() ends the effect before its entry disappears.
            entry.second.disposable.dispose()

            effectsByTarget.remove(target)

            // A light may still belong to another target with a running effect, so its flag is
            // recomputed rather than simply cleared.
            target.lights.forEach {
                it.appEffectRunning = findEffectEntry(it) != null
            }
        }
    }

    /**
     * An exact key match wins. Otherwise, for a single Light only, it returns the first entry
     * whose effect covers that light, paired with that entry's own key. Example: light L inside
     * group G running an effect gives (G, info), so stopping L stops G's effect.
     */
    fun findEffectEntry(target: LightTarget): Pair<LightTarget, EffectInfo>? {
        val entry = effectsByTarget[target]

        val targetAndEffectInfo = if (entry != null)
            Pair(target, entry)
        else
            null

        if (targetAndEffectInfo != null) {
            return targetAndEffectInfo
        } else {
            // a single light may be part of a larger target that runs an effect
            var light = target as? Light ?: return null
            return effectsByTarget
                    .filter {
                        it.value.effect.target.lights.contains(light)
                    }
                    .toList()
                    .firstOrNull()
        }
    }

    /**
     * Keyed by each effect's own target, with at most one effect per target. mutableMapOf keeps
     * insertion order, so the fallback search in findEffectEntry checks older effects first.
     */
    private val effectsByTarget = mutableMapOf<LightTarget, EffectInfo>()

    override fun createBinder(): IBinder = ReactiveEffectServiceBinder()
    lateinit private var wakeLock: PowerManager.WakeLock

    override fun onCreate() {
        // On subscribe, LifxService is started and bound. Disposing the subscription in onDestroy
        // unbinds it.
        val serviceObservable = Observable.create(ObservableOnSubscribe<ServiceBindInfo<LifxService>> {
            val connection = ObservableServiceConnection(it, LifxService::class.java)
            val intent = Intent(this, LifxService::class.java)
            startService(intent)
            bindService(intent, connection, 0)

            it.setCancellable {
                unbindService(connection)
            }
        })

        serviceDisposable = serviceObservable.subscribe { lifxService = it.value }

        // the notification creator class is named in the service's manifest meta-data
        notificationCreator = Class.forName(packageManager.getServiceInfo(ComponentName(this, ReactiveEffectService::class.java), android.content.pm.PackageManager.GET_META_DATA)
                .metaData
                .getString(notificationCreatorKey))
                .getConstructor()
                .newInstance() as EffectNotificationCreator

        val intentFilter = IntentFilter()
        intentFilter.addAction(themeAppliedAction)
        intentFilter.addAction(stopAction)

        // From Android 13, a runtime receiver must be declared exported or not; it is registered
        // as not exported, so only this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stopReceiver, intentFilter)
        }

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // PowerManager wake locks count references by default, so each acquire in onEffectStarted
        // must be matched by one release in onEffectStopped.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, "effect service")
    }

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        serviceDisposable.dispose()

        super.onDestroy()
    }

    private fun onEffectStarted() {
        acquire()
        wakeLock.acquire()
        showForegroundNotification()
    }

    private fun onEffectStopped() {
        // Foreground status and its notification are dropped only when no effect remains;
        // otherwise the notification stays up.
        if (effectsByTarget.size == 0) {
            stopForeground(true)
        }

        wakeLock.release()
        release()
    }

    private fun showForegroundNotification() {
        // The notification lists every running effect. Reusing the same id replaces the one
        // already shown.
        val notification = notificationCreator.createNotification(this, effectsByTarget.map { it.value.effect })

        startForeground(16787, notification)
    }

}
