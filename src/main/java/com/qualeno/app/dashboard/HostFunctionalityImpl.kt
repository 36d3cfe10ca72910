/*
 * Carries out dashboard actions for a MainActivity, turning each request into a dialog, an
 * activity launch, an analytics event or a one-shot call into a bound service. Service work
 * repeats one pattern three times. An Observable binds LifxService or ReactiveEffectService, and
 * take(1) keeps only the first bind info emitted. The cancellable set on the emitter then unbinds
 * once take(1) disposes upstream. Most actions first log an event to the analytics object from
 * LifxApplication, and dialogs are shown through showDialog on the activity's support fragment
 * manager.
 */
package com.qualeno.app.dashboard

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.MainActivity
import com.qualeno.app.edit.CloudClaimDialog
import com.qualeno.app.list.OTADialogFragment
import com.qualeno.app.scenes.EditSceneActivity
import com.qualeno.app.schedules.EditScheduleActivity
import com.qualeno.app.util.AppPreferences
import com.qualeno.app.util.ConcurrentVolley
import com.qualeno.core.cloud.remotecontent.RemoteMessage
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.lifx.effects.ReactiveEffectService
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import com.qualeno.lifx.util.NetworkUtil
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer

class HostFunctionalityImpl(val activity: MainActivity) : HostFunctionality {
    override fun dismiss() {
        // The cloud claim dialog is offered only when the user has not opted out, auto claim is
        // still off and no OTA dialog is showing.
        if (!AppPreferences.isNeverShowCloudClaimDialog(activity) && !CloudClaimDialog.autoClaimEnabled && !OTADialogFragment.isDialogShowing) {
            // Set before the dialog is shown, so a second call cannot stack another claim dialog
            // on top.
            CloudClaimDialog.autoClaimEnabled = true
            // The first argument becomes true once the user has cancelled at least twice: a count
            // of 2 passes true, a count of 1 passes false.
            val dialog = CloudClaimDialog.newInstance(AppPreferences.getCloudClaimCancelledCount(activity) >= 2, activity.activeLocation)
            showDialog(dialog, "cloud_claim_dialog")
        }
    }

    override fun toggleScheduleEnabled(schedule: Schedule) {
        // The flag flips in memory at once and reaches the service only if the binding below
        // delivers a client.
        schedule.isEnabled = !schedule.isEnabled
        val context: Context = activity
        Observable.create(ObservableOnSubscribe<ServiceBindInfo<LifxService>> { emitter ->
            val serviceConnection: ServiceConnection = ObservableServiceConnection<LifxService>(emitter, LifxService::class.java)
            val intent = Intent(context, LifxService::class.java)
            // The service is only bound, never started
            if (false) {
                context.startService(intent)
            }
            // With flags 0 there is no auto-create, so the connection reports only when
            // LifxService is already running.
            context.bindService(intent, serviceConnection, 0)
            // take(1) disposes upstream after the first item, which runs this cancellable and
            // unbinds, so each call binds once, uses the client and unbinds.
            emitter.setCancellable(Cancellable { context.unbindService(serviceConnection) })
        }).take(1).subscribe(Consumer { bindInfo ->
            bindInfo?.value?.client?.saveSchedule(schedule)
        })
    }

    override fun saveSchedule(schedule: Schedule) {
        // Opens the schedule editor for this id instead of saving directly; request code 3 comes
        // back with the editor's result.
        activity.startActivityForResult(Intent(activity, EditScheduleActivity::class.java).putExtra(EditScheduleActivity.idKey, schedule.id.toString()), 3)
    }

    override fun applySceneToLight(scene: Scene, locationId: LUID) {
        // Opens the scene editor for this scene and location; nothing is applied here.
        activity.startActivity(Intent(activity, EditSceneActivity::class.java).putExtra(EditSceneActivity.getSceneIdExtraKey(), scene.id.toString()).putExtra(EditSceneActivity.getLocationExtraKey(), locationId.toString()))
    }

    override fun applyScene(scene: Scene, duration: Long) {
        val analytics = LifxApplication.getAnalytics(activity.application as AnalyticsApplication)
        val screen: String = "Dashboard Screen"
        val category: String = "Dashboard"
        // The event action is the dashed form of the scene id and the label is the plain form of
        // the same id.
        val action: String = scene.id.toStringWithDashes()
        val label: String = scene.id.toString()
        analytics.sendEvent(screen, category, action, label)
        val context: Context = activity
        Observable.create(ObservableOnSubscribe<ServiceBindInfo<LifxService>> { emitter ->
            val serviceConnection: ServiceConnection = ObservableServiceConnection<LifxService>(emitter, LifxService::class.java)
            val intent = Intent(context, LifxService::class.java)
            // The service is only bound, never started
            if (false) {
                context.startService(intent)
            }
            // Same bind, use and unbind cycle as in toggleScheduleEnabled; if the bind info,
            // service or client is null, the scene is not applied.
            context.bindService(intent, serviceConnection, 0)
            emitter.setCancellable(Cancellable { context.unbindService(serviceConnection) })
        }).take(1).subscribe(Consumer { bindInfo ->
            bindInfo?.value?.client?.applyScene(scene, duration)
        })
    }

    override fun executeRemoteContent(context: Context, identifier: String, text: String, url: String?, remoteMessage: RemoteMessage?) {
        // Handles a tapped message option: silent options only request the link in the background
        fun showNotification(link: String?, background: Boolean) {
            // A null link makes the tapped option do nothing.
            if (link != null) {
                if (!background) {
                    val analytics = LifxApplication.getAnalytics(activity.application as AnalyticsApplication)
                    val screen: String = "Dashboard"
                    val category: String = "Dashboard"
                    val action: String = "Service Selected"
                    analytics.sendEvent(screen, category, action, null)
                    NetworkUtil.openUrl(activity, link)
                } else {
                    // Both listeners are null, so the response and any error are ignored.
                    ConcurrentVolley.getOrCreateRequestQueue(context).add(StringRequest(Request.Method.GET, link, null, null))
                }
            }
        }
        val analytics = LifxApplication.getAnalytics(activity.application as AnalyticsApplication)
        val screen: String = "Dashboard"
        val category: String = "Dashboard"
        val action: String = "Cloud Section Item"
        // Logged on every call, before the choice between link and message.
        analytics.sendEvent(screen, category, action, identifier, text)
        // A direct url wins, and the message is shown only when url is null; with both null, only
        // the event above is sent.
        if (url != null) {
            val analytics = LifxApplication.getAnalytics(activity.application as AnalyticsApplication)
            val screen: String = "Dashboard"
            val category: String = "Dashboard"
            val action: String = "Service Selected"
            analytics.sendEvent(screen, category, action, null)
            NetworkUtil.openUrl(context, url)
        } else if (remoteMessage != null) {
            val builder = AlertDialog.Builder(activity)
                    .setTitle(remoteMessage.title)
                    .setMessage(remoteMessage.description)

            // Options map by position to the positive, neutral and negative buttons. With four
            // options the fourth is dropped, and with none the range is empty and the dialog has
            // no buttons.
            for (i in 0..remoteMessage.options.size - 1) {
                val option = remoteMessage.options[i]
                val clickListener = DialogInterface.OnClickListener { _, _ -> showNotification(option.url, option.isSilent) }
                if (i == 0) {
                    builder.setPositiveButton(option.label, clickListener)
                } else if (i == 1) {
                    builder.setNeutralButton(option.label, clickListener)
                } else if (i == 2) {
                    builder.setNegativeButton(option.label, clickListener)
                }
            }
            builder.create()
            builder.show()
        }
    }

    override fun setLightColor(entityId: LUID, hue: Int, saturation: Int, brightness: Int) {
        // Hands the entity id and the three color values to the activity unchanged.
        activity.showLocation(entityId, hue, saturation, brightness)
    }

    /**
     * No result is requested here. The text argument is a string resource id used as the analytics
     * action, and the intent goes to NetworkUtil.startActivityWithFlags with null.
     */
    override fun startActivityForResult(intent: Intent, text: Int) {
        val analytics = LifxApplication.getAnalytics(activity.application as AnalyticsApplication)
        val screen: String = "Dashboard"
        val category: String = "Service Selected"
        val action: String = activity.resources.getString(text)
        analytics.sendEvent(screen, category, action, null)
        NetworkUtil.startActivityWithFlags(activity, intent, null)
    }

    override fun getPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(activity)
    }

    override fun <T : DialogFragment> showDialog(dialog: T, tag: String): T {
        dialog.show(activity.supportFragmentManager, tag)
        // Returns the same dialog so callers keep its concrete type.
        return dialog
    }

    override fun disableEffects(light: Light): Completable {
        // Nothing is bound until the Completable is subscribed, because the binding happens inside
        // subscribe.
        return Completable.create(object : CompletableOnSubscribe {
            override fun subscribe(completableEmitter: CompletableEmitter) {
                val context: Context = activity
                val disposables = Observable.create(ObservableOnSubscribe<ServiceBindInfo<ReactiveEffectService>> { emitter ->
                    val serviceConnection: ServiceConnection = ObservableServiceConnection<ReactiveEffectService>(emitter, ReactiveEffectService::class.java)
                    val intent = Intent(context, ReactiveEffectService::class.java)
                    // The service is only bound, never started
                    if (false) {
                        context.startService(intent)
                    }
                    context.bindService(intent, serviceConnection, 0)
                    emitter.setCancellable(Cancellable { context.unbindService(serviceConnection) })
                }).take(1).subscribe(Consumer { bindInfo ->
                    val service = bindInfo?.value
                    // Looks up the light's current effect and sets that same type back on the
                    // service, then completes.
                    val effect = service?.getEffect(light)
                    if (service != null && effect != null) {
                        service.setEffectType(light, effect.type)
                        completableEmitter.onComplete()
                    } else {
                        // If there is no service or no effect for this light, the Completable ends
                        // with an error; if the service never connects, it neither completes nor
                        // errors.
                        completableEmitter.onError(IllegalStateException("Wasn't able to find effect"))
                    }
                })
                if (disposables != null) {
                } else {
                    throw IllegalStateException("Wasn't able to bind service effect")
                }
            }
        })
    }
}
