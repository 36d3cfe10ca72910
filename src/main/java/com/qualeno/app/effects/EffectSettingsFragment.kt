/*
 * Shows a dialog for editing the settings of one effect on one light. newInstance stores settings
 * picked by the light's capabilities, along with the target id, in the fragment arguments, and
 * onCreate reads them back. onViewCreated starts and binds the effect service, and only after it
 * connects does it bind the LIFX service. It then looks up the light, may swap in fresh settings
 * from the service's effect, and builds the list, the description header and the reset button.
 * Every subscription lands in disposables, and clearing them in onDestroyView unbinds both
 * services.
 */
package com.qualeno.app.effects

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.qualeno.app.R as AppR
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.requireView
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.Effect
import com.qualeno.lifx.effects.IEffectSettings
import com.qualeno.lifx.effects.ReactiveEffectService
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Cancellable

/**
 * Implements EffectDelegate so the adapter built below can report edits through onSettingChanged.
 */
class EffectSettingsFragment : DialogFragment(), EffectSettingAdapter.EffectDelegate {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Without arguments both lateinit fields stay unset, and a later read throws
            // UninitializedPropertyAccessException.
            effectSettings = args.getParcelable<IEffectSettings>(effectKey)
            targetId = LUID(args.getString(targetKey))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_effect_dialog, container, false)

    /**
     * Applies the whole settings object, not just the changed entry; does nothing while the
     * fragment has no context.
     */
    override fun onSettingChanged() {
        context?.let {
            effectSettings.apply(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no context nothing is bound or drawn.
        val context = context ?: return

        // The effect service is started as well as bound; the LIFX service is only bound once the effect service is connected
        val reactiveEffects = Observable.create(ObservableOnSubscribe<ServiceBindInfo<ReactiveEffectService>> { observer ->
            val connection = ObservableServiceConnection(observer, ReactiveEffectService::class.java)
            val intent = Intent(context, ReactiveEffectService::class.java)
            context.startService(intent)
            context.bindService(intent, connection, 0)
            // Because of share(), this cancellable runs once the last subscriber is disposed,
            // unbinding the effect service.
            observer.setCancellable(Cancellable { context.unbindService(connection) })
        }).share()


        // Emissions whose bound service value is null are ignored.
        reactiveEffects.subscribe {
            val reactiveEffectService = it.value
            if (reactiveEffectService != null) {

                // Created per connected effect-service emission, so the light lookup can also
                // reach reactiveEffectService.
                val lifxObservable = Observable.create(ObservableOnSubscribe<ServiceBindInfo<LifxService>> { observer ->
                    val connection = ObservableServiceConnection(observer, LifxService::class.java)
                    val intent = Intent(context, LifxService::class.java)
                    context.bindService(intent, connection, 0)
                    observer.setCancellable(Cancellable { context.unbindService(connection) })
                }).share()


                lifxObservable
                        .subscribe { lightInfo ->
                            val lifxService = lightInfo.value
                            if (lifxService != null) {
                                // If the light or its lightTarget is missing, the settings from
                                // the arguments are kept.
                                val light = lifxService.client.getLight(targetId)
                                val lightTarget = light?.lightTarget
                                val newSettings = if (light == null || lightTarget == null) effectSettings else {
                                    val effect = reactiveEffectService.getEffect(lightTarget)
                                    // && binds tighter than ||, so the flag is true when the light
                                    // supports neither zones nor a device chain, or when it has
                                    // the restrict-multizone feature; a zoned strip without the
                                    // restriction gives false. A null effect or result falls back
                                    // to the current settings.
                                    effect?.createSettings(!lightTarget.hasSupport(DeviceCapabilities.FEATURE_ZONES) &&
                                            !lightTarget.hasSupport(DeviceCapabilities.FEATURE_DEVICE_CHAIN) ||
                                            lightTarget.hasSupport(DeviceCapabilities.FEATURE_RESTRICT_MULTIZONE_EFFECT)) ?: effectSettings
                                }

                                // Stored so that the reset handler and onSettingChanged work on
                                // the settings now shown.
                                effectSettings = newSettings
                                dialog?.setTitle(newSettings.titleId)
                                // The reset footer is hidden when there is nothing to reset.
                                requireView().findViewById<RelativeLayout>(AppR.id.reset_footer).visibility =
                                        if (newSettings.settings.isEmpty()) View.GONE else View.VISIBLE

                                val descriptionId = newSettings.descriptionId
                                // descriptionId is passed to setText as a string resource id, so 0
                                // means no description header.
                                if (descriptionId != 0) {
                                    val headerView = LayoutInflater.from(requireView().findViewById<ListView>(android.R.id.list).context)
                                            .inflate(com.qualeno.lifx.R.layout.view_effect_description, requireView().findViewById<ListView>(android.R.id.list), false)
                                    (headerView.findViewById<View>(android.R.id.text2) as TextView).setText(descriptionId)
                                    // The header is added before the adapter is assigned below.
                                    requireView().findViewById<ListView>(android.R.id.list).addHeaderView(headerView)
                                }
                                val adapter = EffectSettingAdapter(requireView().findViewById<ListView>(android.R.id.list).context, newSettings.settings, this@EffectSettingsFragment)
                                requireView().findViewById<ListView>(android.R.id.list).adapter = adapter

                                requireView().findViewById<Button>(AppR.id.btn_reset).clickToObservable()
                                        .subscribe {
                                            // Reads the field at click time, so it uses whichever
                                            // settings were stored most recently.
                                            for (setting in effectSettings.settings) {
                                                setting.apply(context)
                                            }
                                            // Refreshes the rows so they show the values after
                                            // apply, then pushes the whole set through
                                            // onSettingChanged.
                                            adapter.notifyDataSetChanged()
                                            onSettingChanged()
                                        }
                                        .captureIn(disposables)
                            }
                        }
                        .captureIn(disposables)

            }
        }
                .captureIn(disposables)

    }

    override fun onDestroyView() {
        // clear() disposes the subscriptions and fires the unbind cancellables, but the composite
        // stays usable for the next view.
        disposables.clear()
        super.onDestroyView()
    }

    private lateinit var effectSettings: IEffectSettings
    private lateinit var targetId: LUID
    val disposables = CompositeDisposable()

    companion object {
        // Keys are prefixed with the class name so they do not collide with other bundle entries.
        private val effectKey = EffectSettingsFragment::class.java.name + ".effect"
        private val targetKey = EffectSettingsFragment::class.java.name + ".target"

        fun newInstance(effect: Effect, light: LightTarget): EffectSettingsFragment {
            val args = Bundle()

            // Uses the same capability expression as onViewCreated, so the initial settings match
            // those the service would create.
            args.putParcelable(effectKey, effect.createSettings(!light.hasSupport(DeviceCapabilities.FEATURE_ZONES) &&
                    !light.hasSupport(DeviceCapabilities.FEATURE_DEVICE_CHAIN) ||
                    light.hasSupport(DeviceCapabilities.FEATURE_RESTRICT_MULTIZONE_EFFECT)) as Parcelable?)
            // If firstLight is null, toString() on the null gives the string "null", which
            // onCreate then wraps in a LUID.
            args.putString(targetKey, light.firstLight?.id.toString())

            val fragment = EffectSettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
