/*
 * Drives a grid of lighting effects for the bound light target: a tap toggles an effect, holding a
 * tile runs its effect only while pressed, and touching a label opens that effect's settings. When
 * the light binds, the adapter is built once, three adapter streams are subscribed into
 * disposables, and the effect service is started and bound. When it unbinds, the receiver, adapter
 * and service are dropped. Strobe never goes straight to the service; it is queued as a delayed
 * handler message, so each path that stops strobe or drops pending work removes that message
 * first.
 */
package com.qualeno.app.controller.effects

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.R
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlDialogFragment
import com.qualeno.app.dashboard.ExperimentalLightsGridFragment
import com.qualeno.app.effects.EffectSettingsFragment
import com.qualeno.app.list.tiles.LiveTileButton
import com.qualeno.app.util.AutoGridView
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.structle.Tile
import com.qualeno.extensions.createReactiveEffects
import com.qualeno.extensions.isVirtual
import com.qualeno.extensions.screenWidth
import com.qualeno.extensions.setTileColor
import com.qualeno.lifx.effects.Effect
import com.qualeno.lifx.effects.EffectType
import com.qualeno.lifx.effects.IEffectService
import com.qualeno.lifx.effects.ReactiveEffectService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import io.reactivex.Observable

class EffectsControlScreen : AbstractTabFragment(), Handler.Callback {

    // region Fields
    private var adapter: EffectsAdapter? = null
    /**
     * Created in onCreate with this fragment as its callback, so it must exist before
     * onLightBound, the receiver or any touch path uses it.
     */
    lateinit var handler: Handler
    /**
     * Stays false until showStrobeWarning runs, so the first press-and-hold on any tile only shows
     * the warning and starts nothing.
     */
    private var strobeWarningShown = false
    /**
     * The only message type sent through the handler; a pending message means a strobe start is
     * still waiting to reach the service.
     */
    private val strobeMessageId = 1447
    /**
     * Gap between a strobe press and the strobe start. A release inside this window removes the
     * message, so the service never receives that strobe.
     */
    private val strobeDelayMs: Long = 200

    // endregion

    // region Analytics

    private val screenName: String
        get() = "Effects Screen"
    private val analyticsCategory: String
        get() = "Effects"
    private val effectOnAction: String
        get() = "Turned Effect On"
    private val settingsOpenedAction: String
        get() = "Effect Settings Opened"

    // endregion

    // region Broadcast receiver

    private val effectReceiver = object : BroadcastReceiver() {
        // Runs when the effect service broadcasts its stop action: it drops any queued strobe
        // start, unchecks every grid item and redraws the tiles so none show as active.
        override fun onReceive(context: Context, intent: Intent) {
            handler.removeMessages(strobeMessageId)
            view?.findViewById<AutoGridView>(R.id.grid)?.clearChoices()
            adapter?.notifyDataSetChanged()
        }
    }

    // endregion

    private fun hasStrobeEffectSelected(): Boolean {
        // Both helpers return false when there is no light, no bound service or no current effect,
        // so one is not the negation of the other.
        val currentEffect = findCurrentEffect()
        return currentEffect != null && currentEffect.type === EffectType.STROBE
    }

    private fun hasNonStrobeEffectSelected(): Boolean {
        val currentEffect = findCurrentEffect()
        return currentEffect != null && currentEffect.type !== EffectType.STROBE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.qualeno.lifx.R.layout.fragment_effects_control, null)
    }

    override fun onLightBound() {
        // Registered on each bind and unregistered in onLightUnbound; the calls must stay paired,
        // since unregistering a receiver that isn't registered throws.
        activity?.registerReceiver(effectReceiver, IntentFilter(ReactiveEffectService.stopAction))
        val light = lightTarget
        if (light != null) {
            ensureAdapter(light)
            // bound is null only when ensureAdapter couldn't build an adapter, which happens when
            // the context is null.
            val bound = adapter?.let { effectsAdapter ->
                effectsAdapter.getGridTouches().subscribe { tileInfo ->
                    val adapterView = tileInfo.tile.parent as AdapterView<*>
                    // The label's tag_row tag holds the tile's adapter position, which is used to
                    // look up the tapped effect.
                    val effect = adapterView.getItemAtPosition(tileInfo.tile.labelView.getTag(R.id.tag_row) as Int) as Effect
                    // Taps do nothing while strobe is the current effect.
                    if (!hasStrobeEffectSelected()) {
                        // Only look for microphone permissions for Music Visualizer effect
                        if (effect.type === EffectType.MUSIC_VISUALIZER && Build.VERSION.SDK_INT >= 23) {
                            if (activity?.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                // The tapped effect is not started in this pass; only the
                                // permission request goes out.
                                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
                                return@subscribe
                            }
                        }
                        // The position from getPositionForView is what gets checked in the grid,
                        // while the tag position above only picks the effect.
                        val position: Int = (tileInfo.tile.parent as AdapterView<*>).getPositionForView(tileInfo.tile)
                        toggleEffect(effectsAdapter, effect, light, position)
                    }
                }.captureIn(disposables)
                effectsAdapter.getLabelTouches().subscribe { tileInfo ->
                    val adapterView = tileInfo.tile.parent as AdapterView<*>
                    val effect = adapterView.getItemAtPosition((tileInfo.tile.labelView.getTag(R.id.tag_row) as Int))
                    openEffectSettings(effect as Effect)
                }.captureIn(disposables)
                // Before each touch is handled, a running non-strobe effect is stopped (stopping
                // is true). Example: Morph was toggled on and the user presses the Strobe tile, so
                // Morph's type is reset, the cached tileEffect is cleared, then handleTileTouch
                // queues the strobe.
                val motionEvents = effectsAdapter.getMotionEvents().subscribe { (view, motionEvent) ->
                    if (hasNonStrobeEffectSelected()) {
                        val effect = findCurrentEffect()
                        effect?.let { currentEffect ->
                            effectService?.let { service ->
                                applyEffectToLight(light,
                                        currentEffect,
                                        true,
                                        service,
                                        handler)
                                effectsAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                    handleTileTouch(light, view, motionEvent)
                }
                motionEvents.captureIn(disposables)

                context?.let { ctx ->
                activity?.let {
                    // Column count comes from the shared dialog width on tablets and from the
                    // activity's screen width otherwise.
                    view!!.findViewById<AutoGridView>(R.id.grid).setNumColumns(ExperimentalLightsGridFragment.calculateSpanCount(ctx, if (DisplayUtil.isTablet(ctx)) ControlDialogFragment.sharedDialogWidth else it.screenWidth(), resources.displayMetrics.density))
                } }
            }
            if (bound == null) {
                // Without an adapter the screen has nothing to show, so it closes and the effect
                // service is never bound.
                activity?.onBackPressed()
                return
            }
        }
        bindEffectService { }
    }

    override fun bindEffectService(onComplete: () -> Unit) {
        context?.run {
            // startService keeps the service running apart from the binding, and flag 0 binds
            // without auto-create. Disposing the subscription through disposables unbinds via
            // setCancellable.
            val observable = Observable.create<ServiceBindInfo<ReactiveEffectService>> { e ->
                val connection = ObservableServiceConnection(e, ReactiveEffectService::class.java)
                val intent = Intent(this, ReactiveEffectService::class.java)
                startService(intent)
                bindService(intent, connection, 0)
                e.setCancellable { unbindService(connection) }
            }
            // On bind, grid checks are synced to the service's current effect, any queued strobe
            // is dropped and tiles redraw before onComplete runs. A null service is logged and
            // clears effectService.
            observable.subscribe { it.value?.let {
                effectService = it
                syncGridSelection()
                handler.removeMessages(strobeMessageId)
                adapter?.notifyDataSetChanged()
                onComplete()
            }

                ?: com.qualeno.core.util.Log.w("bindEffectServices returned service is null")
                        .also { effectService = null }
            }.captureIn(disposables)
        }
    }

    private fun toggleEffect(adapter: EffectsAdapter, effect: Effect, light: LightTarget, index: Int) {
        effectService?.let {
            // A tap on the type that is already current stops it; any other tap starts the tapped
            // effect. The result of applyEffectToLight becomes the checked state. Example: Strobe
            // is current and the user taps Strobe, so isSelected is true, applyEffectType removes
            // the queued message and calls setEffectType, and the item is unchecked.
            val isSelected = findCurrentEffect()?.type === effect.type
            view!!.findViewById<AutoGridView>(R.id.grid).setItemChecked(index, applyEffectToLight(light, effect, isSelected, effectService!!, handler))
            adapter.notifyDataSetChanged()
        } ?: com.qualeno.core.util.Log.w("EffectsAdapter.toggleEffectOnLight() No effect service available : $effectService")
    }

    /**
     * After this, findCurrentEffect returns null until the next bind.
     */
    override fun onLightUnbound() {
        activity?.unregisterReceiver(effectReceiver)
        adapter = null
        effectService = null
    }

    /**
     * Fires strobeDelayMs after a strobe start. It sets the first STROBE entry from the adapter
     * list; if the service was dropped, it rebinds and sets the effect once binding completes.
     * Returning false lets the Handler also run its own handleMessage.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == strobeMessageId) {
            val lightTarget = lightTarget
            if (lightTarget != null) {
                val strobe = adapter?.getEffects()?.firstOrNull { it.type === EffectType.STROBE }
                if (strobe != null) {
                    effectService?.run {
                        this.setEffect(lightTarget, strobe)
                    } ?: bindEffectService { effectService?.setEffect(lightTarget, strobe) }
                }
                handler.removeMessages(strobeMessageId)
            }
        }
        return false
    }

    /**
     * Builds the adapter only once per bind and copies the effect list into an ArrayList. view!!
     * requires onCreateView to have run.
     */
    private fun ensureAdapter(light: LightTarget): EffectsAdapter? {
        if (adapter == null) {
            val ctx = context
            if (ctx != null) {
                val effects = light.createReactiveEffects(light.isVirtual, ctx)
                adapter = EffectsAdapter(ctx, ArrayList(effects), this)
                view!!.findViewById<AutoGridView>(R.id.grid).adapter = adapter
            }
        }
        return adapter
    }

    private fun findCurrentEffect(): Effect? {
        // Null when no light is bound or no effect service is connected.
        return lightTarget?.let { effectService?.getEffect(it) }
    }

    /**
     * Used on each stop path; for strobe it also cancels a queued start, so a release before the
     * delay sends no strobe.
     */
    private fun applyEffectType(targetLight: LightTarget, type: EffectType, service: IEffectService, handler: Handler) {
        if (type === EffectType.STROBE) {
            handler.removeMessages(strobeMessageId)
        }
        service.setEffectType(targetLight, type)
    }

    /**
     * Dispatches the effect, then logs an analytics event with the effect name when an activity is
     * attached.
     */
    private fun startEffect(lightTarget: LightTarget, effect: Effect, service: IEffectService, handler: Handler) {
        dispatchEffect(lightTarget, effect, handler, service)
        activity?.run {
            LifxApplication.getAnalytics(application as AnalyticsApplication)
                    .sendEvent(screenName, analyticsCategory, effectOnAction, effect.name)
        }
    }

    private fun dispatchEffect(lightTarget: LightTarget, effect: Effect, handler: Handler, service: IEffectService) {
        // Every type except strobe reaches the service at once.
        when (effect.type) {
            EffectType.STROBE -> {
                // Strobe is applied after a short delay through the handler message
                if (strobeDelayMs > 0) {
                    handler.sendEmptyMessageDelayed(strobeMessageId, strobeDelayMs)
                }
            }
            else -> service.setEffect(lightTarget, effect)
        }
    }

    /**
     * The return statements inside run exit the whole function, because run is inline. Move on
     * multizone lights and Morph on device chains are judged from the settings cached on the first
     * light, not from the service. Example: a multizone light with null multiZoneEffect asked
     * about MOVE returns false without querying the service. Every other case asks the service and
     * returns false when none is bound.
     */
    fun isEffectTypeActive(type: EffectType): Boolean {
        var active = false
        lightTarget?.run {
            when {
                // Look for a matrix or multizone geometry specific effect type number
                hasMultiZones -> {
                    if (type === EffectType.MOVE) {
                        val effectSettings: MultiZone.EffectSettings? = firstLight?.multiZoneEffect
                        return effectSettings != null && effectSettings.getType() !== MultiZone.EffectType.OFF &&
                                (effectSettings.getType() === MultiZone.EffectType.MOVE)
                    }
                }
                hasDeviceChain -> {
                    if (type === EffectType.MORPH) {
                        val effectSettings: Tile.EffectSettings? = firstLight?.tileEffect
                        return effectSettings != null && effectSettings.getType() !== Tile.EffectType.OFF &&
                                (effectSettings.getType() === Tile.EffectType.MORPH)
                    }
                }
            }
            effectService?.let {
                active = it.getEffectType(this) === type
            }
        }
        return active
    }

    private fun openEffectSettings(effect: Effect) {
        activity?.run {
            LifxApplication.getAnalytics(application as AnalyticsApplication)
                .sendEvent(screenName, analyticsCategory, settingsOpenedAction, effect.name)
        }
        lightTarget?.let {
            EffectSettingsFragment.newInstance(effect, it).show(fragmentManager, "effect setting")
        }
    }

    /**
     * Toggle the effect on the light
     *
     * @param light      Bulb to change
     * @param view       Tile that was pressed
     * @param event      Motion event that triggered the change
     * @return True if handled the event, false to propagate the event to parent views
     */
    private fun handleTileTouch(light: LightTarget, view: View, event: MotionEvent): Boolean {
        // The tag must be a Number; otherwise the method returns false so the event propagates.
        val position = view.getTag(R.id.tag_row)
        if (position is Number) {
            val index = position.toInt()
            val button = view as LiveTileButton

            // The tile sits two levels below the AdapterView that holds the effects.
            val tileEffect = (view.parent.parent as AdapterView<*>).getItemAtPosition(index) as Effect
            // The first hold only shows the warning and starts nothing.
            if (!strobeWarningShown) {
                showStrobeWarning(view.context)
            } else {
                effectService?.let {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            // Keeps the grid from intercepting the gesture, so the hold continues
                            // while the finger moves.
                            view.getParent().requestDisallowInterceptTouchEvent(true)
                            startEffect(light, tileEffect, effectService!!, handler)
                            button.setTileColor(ResourcesCompat.getColor(resources, com.qualeno.lifx.R.color.lifx_blue, null))
                            button.invalidate()
                            return true
                        }
                        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                            // Release or cancel stops the held effect and turns the tile back to
                            // gray.
                            applyEffectType(light, tileEffect.type, effectService!!, handler)
                            context?.run { button.setTileColor(ResourcesCompat.getColor(resources, com.qualeno.lifx.R.color.lifx_gray, null)) }
                            button.invalidate()
                            adapter?.notifyDataSetChanged()
                            return true
                        }
                        // Moves are consumed so the parent doesn't act on them mid-hold.
                        MotionEvent.ACTION_MOVE -> return true
                        else -> {}
                    }
                }
            }
        }
        // Reached when the tag is missing, the warning was just shown, no service is bound, or the
        // action is one not handled above.
        return false
    }

    /**
     * @param lightTarget light(s) to apply or stop the effect on
     * @return True if apply an effect (not resetting to default)
     */
    private fun applyEffectToLight(lightTarget: LightTarget, effect: Effect, stopping: Boolean, service: IEffectService, handler: Handler): Boolean {
        // stopping picks the stop path through applyEffectType; otherwise the effect is started,
        // with strobe only queued.
        if (stopping) {
            applyEffectType(lightTarget, effect.type, service, handler)
        } else {
            startEffect(lightTarget, effect, service, handler)
        }

        // For MOVE and MORPH the change is mirrored into the settings cached on the Light, so
        // isEffectTypeActive sees it at once: null when stopping, new settings when starting. The
        // cast requires the target to be a Light for these two types.
        if (effect.type === EffectType.MOVE) {
            val parameter = MultiZone.EffectParameter(0, 0, 1, 0, 0, 0, 0, 0)
            (lightTarget as Light).multiZoneEffect = if (stopping) null else MultiZone.EffectSettings(Math.round(Math.random()), MultiZone.EffectType.MOVE, 0, 0, 0, 1, 0, parameter)
        } else if (effect.type === EffectType.MORPH) {
            val parameter = Tile.EffectParameter(0, 0, 1, 0, 0, 0, 0, 0)
            (lightTarget as Light).tileEffect = if (stopping) null else Tile.EffectSettings(Math.round(Math.random()), Tile.EffectType.MORPH, 0, 0, 0, 1, parameter, 0, emptyArray())
        }
        // True means the effect was started; toggleEffect uses this as the grid's checked state.
        return !stopping
    }

    private fun syncGridSelection() {
        effectService?.let { service ->
            adapter?.let { effectsAdapter ->
                view?.findViewById<AutoGridView>(R.id.grid)?.run {
                    lightTarget?.let {
                        // indexOf yields -1 when the service's current effect is null or not in
                        // the adapter's list.
                        val index = effectsAdapter.indexOf(service.getEffect(it))
                        if (index == -1) {
                            clearChoices()
                            // With no match, all choices are cleared and item 0 is unchecked.
                            setItemChecked(0, false)
                        } else {
                            setItemChecked(index, true)
                        }
                    }
                }
            }
        }
    }

    private fun showStrobeWarning(context: Context) {
        AlertDialog.Builder(context)
                .setTitle(com.qualeno.lifx.R.string.warning)
                .setMessage(com.qualeno.lifx.R.string.effect_strobe_warning)
                .setPositiveButton(com.qualeno.lifx.R.string.ok, null)
                .show()
        // Set right after the dialog shows, whether or not the user has dismissed it yet.
        strobeWarningShown = true
    }
}
