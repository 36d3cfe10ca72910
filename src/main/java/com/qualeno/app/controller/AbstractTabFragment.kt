/*
 * Base class for a control tab that attaches to one light entity only once several conditions
 * hold, and releases it on pause or when the tab is hidden. Lifecycle callbacks each set a flag
 * (arguments read, view created, visibility, client from the bound service) and then call
 * bindIfReady, which fetches the entity and calls onLightBound. unbind reverses this: it calls
 * onLightUnbound, clears the shared disposables and drops the entity. Setting lightEntity also
 * moves this fragment's listener to the new light target. The remaining helpers bind the effect
 * service, show the light's context popup, animate a two-button toggle and cache view lookups.
 */
package com.qualeno.app.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.qualeno.app.FragmentCallbacks
import com.qualeno.app.MainActivity
import com.qualeno.app.controller.views.CircleImageView
import com.qualeno.app.util.ColorUtil
import com.qualeno.app.util.OnServiceBoundListener
import com.qualeno.app.util.PreviousColorManager
import com.qualeno.core.Client
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.model.TileSelectionModel
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.shareColorData
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.IEffectService
import com.qualeno.lifx.effects.ReactiveEffectService
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Subclasses supply onLightBound and onLightUnbound. bindIfReady and unbind call these, so
 * subclass code never decides when binding happens.
 */
abstract class AbstractTabFragment: Fragment(), OnServiceBoundListener, Light.LightListener {
    companion object {

    }

    /**
     * These three flags gate bindIfReady. argsLoaded is set in onCreate, viewCreated holds from
     * onViewCreated to onDestroyView, and bound holds from bindIfReady to unbind.
     */
    private var argsLoaded = false
    private var viewCreated = false
    private var bound = false
    /**
     * Created lazily by findCachedView and emptied in onDestroyView, so views from a destroyed
     * hierarchy are not handed back.
     */
    private var viewCache: HashMap<Int, View?>? = null

    var groupId: LUID? = null
        private set
    /**
     * Assigned in onCreate. Reading it earlier throws.
     */
    lateinit var entityId: LUID
    /**
     * Set only by onServiceBound, and bindIfReady waits until it is non-null.
     */
    var client: Client? = null
        private set
    protected var effectService: IEffectService? = null

    /**
     * Holds the subscriptions made while bound. unbind clears it, which also unbinds the effect
     * service connection.
     */
    val disposables = CompositeDisposable()
    /**
     * The setter removes this listener from the old target before adding it to the new one, so
     * only the current target notifies the fragment. Assigning null only removes it.
     */
    var lightTarget: LightTarget? = null
        set(h) {
            field?.removeListener(this)
            field = h
            field?.addListener(this)
        }
    /**
     * Assigning the entity also replaces lightTarget, so nulling it in unbind detaches the
     * listener.
     */
    var lightEntity: LightEntity? = null
        set (i: LightEntity?) {
            field = i
            lightTarget = i?.lightTarget
        }

    abstract fun onLightBound()
    abstract fun onLightUnbound()
    /**
     * Starts true so a fragment that never receives setUserVisibleHint can still bind.
     */
    private var userVisible = true
    protected fun isBound() = bound
    private fun setBound(value: Boolean) {
        bound = value
    }

    /**
     * Does nothing without a context, and then onComplete never runs. onComplete runs only when
     * the connection emits a non-null service. A null emission clears effectService. Disposing the
     * subscription unbinds the connection.
     */
    open fun bindEffectService(onComplete: () -> Unit) {
        val ctx = context
        if (ctx != null) {
            val c = Observable
                    .create<ServiceBindInfo<ReactiveEffectService>> {
                        val sb = ObservableServiceConnection(it, ReactiveEffectService::class.java)
                        val i = Intent(ctx, ReactiveEffectService::class.java)
                        // Binding with flags 0 does not create the service, so it is started first
                        // to make sure it exists.
                        ctx.startService(i)
                        ctx.bindService(i, sb, 0)
                        it.setCancellable { ctx.unbindService(sb) }
                    }
                    .subscribe {
                        val effectService = it.value
                        if (effectService != null) {
                            this.effectService = effectService
                            onComplete()
                        }
                        else {
                            this.effectService = null
                        }
                    }
            c.captureIn(disposables)
        }
    }

    /**
     * Returns a power-toggle callback. When the new state is off and an app effect is running on
     * the light, it stops the effect, binding the effect service first if none is held.
     */
    protected fun createDisableEffectsCallback(light: LightTarget): (Boolean) -> Unit {
        return {
            if (PowerState.fromBoolean(it) == PowerState.OFF && light.appEffectRunning) {
                val e = effectService
                if (e != null) {
                    stopEffect(light)
                }
                else {
                    bindEffectService { stopEffect(light) }
                }
            }
        }
    }

    /**
     * Does nothing if no service is bound or the service reports no effect for the light.
     * Otherwise it passes that effect's own type to setEffectType.
     */
    protected fun stopEffect(light: LightTarget) {
        val effect = effectService?.getEffect(light)
        if (effect != null) {
            effectService?.setEffectType(light, effect.type)
        }
    }

    /**
     * Clearing viewCreated keeps bindIfReady from binding while there is no view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewCreated = false
        clearViewCache()
    }

    /**
     * Only a host that implements FragmentCallbacks ever calls onServiceBound. Without one, client
     * stays null and the fragment never binds.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentCallbacks) {
            context.registerServiceBoundListener(this)
        }
    }

    /**
     * For a light without color support, the button is hidden with INVISIBLE, which keeps its
     * layout space. Each click builds a fresh popup and switches the button to the open icon.
     */
    protected fun setupContextMenu(button: ImageView, light: LightTarget, wheelUpdate: () -> Unit) {
        // The light context button isn't visible if the light doesn't support colors
        if (light.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS)) {
            val disposable = button.clickToObservable().subscribe {
                button.setImageResource(R.drawable.ic_context_open)
                context?.apply {
                    // This disposable belongs to this one popup, separate from the fragment's
                    // disposables. It is cleared on dismiss, so the popup's button subscriptions
                    // end with it.
                    val disposable = CompositeDisposable()
                    val popupWindow = PopupWindow(this)
                    val inflater = getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val view = inflater.inflate(R.layout.light_context_menu, null)
                    val addToPaletteButton = view.findViewById<TextView>(com.qualeno.app.R.id.add_to_palette)
                    addToPaletteButton.clickToObservable().subscribe {
                        // The palette is capped at 50 colors. With 50 colors a toast is shown and
                        // nothing is added. With 49, the light's color is added and the activity
                        // switches to the themes tab at index 1.
                        val maxColors = 50
                        val numColors = (client?.palette?.colors?.size ?: 0)
                        if (maxColors <= numColors) {
                            Toast.makeText(context, String.format(getString(R.string.palette_max_colors), maxColors), Toast.LENGTH_LONG).show()
                            popupWindow.dismiss()
                        } else {
                            client?.addColorToPalette(AndroidSchedulers.mainThread(), light.color)
                            popupWindow.dismiss()
                            (activity as MainActivity).switchTabs(ControlTab.THEMES, 1)
                        }
                    }.captureIn(disposable)
                    val shareButton = view.findViewById<TextView>(com.qualeno.app.R.id.share)
                    shareButton.clickToObservable().subscribe {
                        // This subscription goes into the fragment's disposables, so sharing
                        // continues after the popup closes and stops only on unbind.
                        light.shareColorData(this@AbstractTabFragment).subscribe { }.captureIn(disposables)
                        popupWindow.dismiss()
                    }
                    view.findViewById<CircleImageView>(com.qualeno.app.R.id.current_color).active = true
                    view.findViewById<CircleImageView>(com.qualeno.app.R.id.current_color).setCircleColor(ColorUtil.hsbkToColor(light.color, 0.15f, 1.0f))
                    val previousColors = listOf(view.findViewById<CircleImageView>(com.qualeno.app.R.id.previous_color1),
                            view.findViewById<CircleImageView>(com.qualeno.app.R.id.previous_color2),
                            view.findViewById<CircleImageView>(com.qualeno.app.R.id.previous_color3),
                            view.findViewById<CircleImageView>(com.qualeno.app.R.id.previous_color4))
                    // Slots 0 to 3 take the stored previous colors. A slot with no stored color
                    // stays unset and gets no click handler.
                    previousColors.forEachIndexed { index, c ->
                        val tileColor = PreviousColorManager.getColorAt(index)
                        if (tileColor != null) {
                            c.setCircleColor(ColorUtil.hsbkToColor(tileColor, 0.15f, 1.0f))
                            c.clickToObservable().subscribe {
                                // The update runs synchronously before wheelUpdate, so the
                                // caller's wheel sees the new color.
                                UpdateColorCommand(light, tileColor, 300, false, false).executeBlocking()
                                wheelUpdate()
                                popupWindow.dismiss()
                            }.captureIn(disposable)
                        }
                    }
                    popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // A focusable popup with a background set receives touches, and a tap outside
                    // it closes it.
                    popupWindow.isFocusable = true
                    popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    popupWindow.contentView = view
                    popupWindow.showAsDropDown(button)
                    // On dismiss, the icon goes back to closed and the popup's subscriptions end.
                    popupWindow.setOnDismissListener {
                        button.setImageResource(R.drawable.ic_context_closed)
                        disposable.clear()
                    }
                }
            }
            // The click subscription lives until unbind.
            disposable.captureIn(disposables)
        } else {
            button.visibility = View.INVISIBLE
        }
    }

    /**
     * For a Light with a device chain where some but not all tiles are selected, the first pixel
     * of the first selected tile's first frame buffer is returned. For example, with a chain of 5
     * and selection {2, 4}, the result comes from tile 2. With no selection or all tiles selected,
     * it falls back to getCurrentColor.
     */
    fun getDisplayColor(light: LightTarget): HSBKColor {
        if (light is Light
                && light.hasDeviceChain
                && TileSelectionModel.selectedIndexes.isNotEmpty()
                && TileSelectionModel.selectedIndexes.size != light.deviceChain.size) {
                return light.chainFrameBuffers[TileSelectionModel.selectedIndexes.first().toInt()][0].colors[0][0]
        }
        else {
            return getCurrentColor()
        }
    }

    /**
     * Moves the indicator view id under the chosen button and colors that button white and the
     * other gray. Right: it spans endId's left to right. Left: it spans from startId's left to
     * endId's left. Nothing is applied without a context.
     */
    protected fun updateToggleLayout(showRight: Boolean, layout: ConstraintLayout?, id: Int, startId: Int, endId: Int, rightButton: Button, leftButton: Button) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        context?.run {
            if (showRight) {
                constraintSet.connect(id, ConstraintSet.LEFT, endId, ConstraintSet.LEFT, 0)
                constraintSet.connect(id, ConstraintSet.RIGHT, endId, ConstraintSet.RIGHT, 0)
                constraintSet.connect(id, ConstraintSet.TOP, rightButton.id, ConstraintSet.BOTTOM, 0)
                rightButton.setTextColor(ContextCompat.getColor(this, R.color.white))
                leftButton.setTextColor(ContextCompat.getColor(this, R.color.gray))
            } else {
                constraintSet.connect(id, ConstraintSet.LEFT, startId, ConstraintSet.LEFT, 0)
                constraintSet.connect(id, ConstraintSet.RIGHT, endId, ConstraintSet.LEFT, 0)
                constraintSet.connect(id, ConstraintSet.TOP, leftButton.id, ConstraintSet.BOTTOM, 0)
                rightButton.setTextColor(ContextCompat.getColor(this, R.color.gray))
                leftButton.setTextColor(ContextCompat.getColor(this, R.color.white))
            }
            // The transition has to begin before applyTo, or the constraint change would not
            // animate.
            TransitionManager.beginDelayedTransition(layout)
            constraintSet.applyTo(layout)
        }
    }

    protected fun isMultiZone(): Boolean {
        val h = lightTarget
        // Only a Light counts, and only if it has multiple zones or a non-empty device chain. Any
        // other target type gives false.
        return h is Light && (h.hasMultiZones || h.deviceChain.isNotEmpty())
    }

    fun setRelatedViewsVisibility(relatedViews: List<View>) {
        for (view in relatedViews) {
            // isMultiZone is evaluated again for each view.
            view.visibility = if (isMultiZone()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Final, so subclasses cannot skip bindIfReady. onPause is the matching unbind.
     */
    final override fun onResume() {
        super.onResume()
        bindIfReady()
    }

    open fun getCurrentColor(): HSBKColor {
        // With no target, this falls back to the default color.
        return lightTarget?.color ?: HSBKColor.DEFAULT_COLOR
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Both ids come from the arguments under the ControlScreenFactory keys. argsLoaded tells
        // bindIfReady that entityId is now initialized.
        argsLoaded = true
        entityId = LUID(args?.getString(ControlScreenFactory.entityKey))
        groupId = LUID(args?.getString(ControlScreenFactory.locationKey))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
    }

    final override fun onPause() {
        // Unbinding before super.onPause runs the subclass cleanup while the fragment is still
        // resumed.
        unbind()
        super.onPause()
    }

    private fun bindIfReady() {
        // All six conditions must hold, whichever callback arrives last. For example, if the
        // service binds after onResume, onServiceBound is the call that triggers binding.
        if (userVisible && isAdded && argsLoaded && viewCreated && !bound && client != null) {
            setBound(true)
            lightEntity = client?.getLightEntity(entityId)
            onLightBound()
        }
    }

    private fun unbind() {
        if (bound) {
            // onLightUnbound runs while lightEntity is still set. After that, the subscriptions
            // are cleared and the entity is dropped, which detaches the listener.
            onLightUnbound()
            disposables.clear()
            lightEntity = null
            setBound(false)
        }
    }

    /**
     * Empty by default. Subclasses override it to react to property changes on the current target.
     */
    override fun onPropertyChanged(target: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Any visibility change unbinds first. A visible tab then rebinds fresh, while a hidden
        // one stays unbound because userVisible is false.
        unbind()
        userVisible = isVisibleToUser
        super.setUserVisibleHint(isVisibleToUser)
        bindIfReady()
    }

    override fun onServiceBound(activity: Activity?, service: LifxService) {
        // A detached fragment ignores the service and keeps no client.
        if (isDetached) return
        client = service.client
        bindIfReady()
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    open fun onPageChanged(position: Int) {}

    /**
     * Found views are stored by id. A miss, or a call before the view exists, returns null and
     * caches nothing.
     */
    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var v = viewCache?.get(id)
        if (v == null) {
            v = view?.findViewById<View>(id) ?: return null
            viewCache?.set(id, v)
        }
        return v
    }
}
