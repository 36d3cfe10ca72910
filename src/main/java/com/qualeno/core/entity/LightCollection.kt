/*
 * Groups lights keyed by their id into a concurrent map and exposes them as a read-only set that
 * also serves as a light target. Each added light gets this collection as its listener, so a
 * property change from any member arrives in onPropertyChanged. That method recomputes the
 * aggregate power state, color and reachable count, then forwards the event to the registered
 * light listeners. Aggregates are recomputed after every add or remove. Collection listeners hear
 * of each add and remove, and of an aggregate only when its new value differs from the stored one.
 */
package com.qualeno.core.entity

import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.util.WhitesUtil
import com.qualeno.core.util.max
import com.qualeno.core.util.min
import java.util.concurrent.ConcurrentHashMap

class LightCollection : Light.LightListener, LightTarget, Set<Light> {

    /**
     * The collection is its own set of lights for LightTarget.
     */
    override val lights: LightCollection get() = this

    interface LightCollectionListener {
        fun onColorChanged(collection: LightCollection, color: HSBKColor)
        fun onPowerStateChanged(collection: LightCollection, state: PowerState)
        fun onReachableCountChanged(collection: LightCollection, count: Int)
        fun onLightAdded(collection: LightCollection, light: Light)
        fun onLightRemoved(collection: LightCollection, light: Light)
    }

    private val mListeners: ArrayList<LightCollectionListener> = ArrayList()
    /**
     * Receive each member light's property changes forwarded through this collection; mListeners
     * only hear collection-level events.
     */
    private val lightListeners: ArrayList<Light.LightListener> = ArrayList()
    private val mLightMap: ConcurrentHashMap<LUID, Light> = ConcurrentHashMap()

    override var powerState: PowerState = PowerState.UNKNOWN
        private set

    /**
     * Null until the first recalculation, so color falls back to the default; afterwards never
     * null, since calculateColor returns the zero color even when no light is reachable.
     */
    private var mColor: HSBKColor? = null
    /**
     * Aggregates over lights that support colors and over lights currently showing white;
     * updateColor sets them without notifying any listener.
     */
    override var colorExtractHue: HSBKColor = HSBKColor.DEFAULT_COLOR
    override var colorExtractKelvin: HSBKColor = HSBKColor.DEFAULT_COLOR

    override val members: List<LUID> get() = this.map { it.id }

    /**
     * First light in the map's iteration order, which follows hashing, not the order lights were
     * added.
     */
    override val firstLight: Light?
        get() = if (size == 0) null else lights.toTypedArray()[0]

    var reachableCount: Int = 0
        private set

    override val color: HSBKColor
        get() = mColor ?: HSBKColor.DEFAULT_COLOR

    override var appEffectRunning: Boolean = false

    override val hasMultiZones: Boolean get() = false

    override val hasDeviceChain: Boolean get() = false

    /**
     * True only when the collection is non-empty and every member reports multizone effect
     * support.
     */
    override val hasMultiZonesForEffects: Boolean get() = if (size == 0) {
        false
    } else {
        var hasMZFE = true
        forEach { light -> hasMZFE = light.hasMultiZonesForEffects and hasMZFE }
        hasMZFE
    }

    override val size: Int get() = mLightMap.size
    @Synchronized
    operator fun get(lightID: LUID): Light? = mLightMap[lightID]

    /**
     * Registers a listener for per-light property changes forwarded from members; adding the same
     * listener twice has no effect.
     */
    override fun addListener(listener: Light.LightListener) {
        synchronized(lightListeners) {
            if (!lightListeners.contains(listener)) {
                lightListeners.add(listener)
            }
        }
    }

    override fun removeListener(listener: Light.LightListener) {
        synchronized(lightListeners) {
            lightListeners.remove(listener)
        }
    }

    fun addListener(listener: LightCollectionListener) {
        synchronized(mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener)
            }
        }
    }

    fun removeListener(listener: LightCollectionListener) {
        synchronized(mListeners) {
            mListeners.remove(listener)
        }
    }

    /**
     * Ignores a light whose id is already present; the light is stored first, so listeners and the
     * recalculations that follow already see it as a member.
     */
    @Synchronized
    fun addLightInternal(light: Light) {
        if (!mLightMap.containsKey(light.id)) {
            mLightMap[light.id] = light
            onLightAdded(light)
            light.addListener(this)
            updatePowerState()
            updateColor()
            updateReachableCount()
        }
    }

    /**
     * Acts only if a light with that id was present; unsubscribing keeps its later changes out of
     * the aggregates.
     */
    @Synchronized
    fun removeLightInternal(light: Light) {
        if (mLightMap.remove(light.id) != null) {
            onLightRemoved(light)
            light.removeListener(this)
            updatePowerState()
            updateColor()
            updateReachableCount()
        }
    }

    private fun onLightAdded(light: Light) {
        // The listener list is copied under its lock and called outside it, so a listener can add
        // or remove listeners during the callback.
        synchronized(mListeners) { ArrayList(mListeners) }.forEach { it.onLightAdded(this, light) }
    }

    private fun onLightRemoved(light: Light) {
        synchronized(mListeners) { ArrayList(mListeners) }.forEach { it.onLightRemoved(this, light) }
    }

    private fun onColorChanged(color: HSBKColor) {
        synchronized(mListeners) { ArrayList(mListeners) }.forEach { it.onColorChanged(this, color) }
    }

    private fun onPowerStateChanged(state: PowerState) {
        synchronized(mListeners) { ArrayList(mListeners) }.forEach { it.onPowerStateChanged(this, state) }
    }

    private fun onReachableCountChanged(count: Int) {
        synchronized(mListeners) { ArrayList(mListeners) }.forEach { it.onReachableCountChanged(this, count) }
    }

    private fun dispatchOnPropertyChanged(light: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {
        synchronized(lightListeners) { ArrayList(lightListeners) }.forEach { listener ->
            listener.onPropertyChanged(light, key, oldValue, newValue, source)
        }
    }

    @Synchronized
    private fun calculateColor(predicate: Light.() -> Boolean = { true }): HSBKColor {
        val lights = filter { it.reachability.isReachable }
        val matchedLights = lights.filter { predicate(it) }

        val whiteCount = matchedLights.filter { it.color.isWhite() }.count()

        return if ((matchedLights.size - whiteCount) > whiteCount /*mostly colors*/) {
            var color = HSBKColor(360f, 1f, 1f, 3500)
            matchedLights.forEach { light ->
                if (!light.color.isWhite() && light.color.hue <= color.hue) {
                    color = light.color
                }
            }
            color
        } else /*mostly whites or perfectly split*/ {
            val whiteColors = matchedLights.filter { it.color.isWhite() }
                    .map { it.color to WhitesUtil.kelvinSupportRange(it) }
            var expectedBase = 0
            // expectedBase becomes the highest minimum kelvin among the white lights' support
            // ranges, starting from 0.
            whiteColors.forEach { expectedBase = if (it.second.min() > expectedBase) it.second.min() else expectedBase }

            var baseWhite = HSBKColor(0f, 0f, 0f, 0)
            // Finds the white with the lowest kelvin; a white at 9000 or above never replaces the
            // zero color.
            var whiteValue = 9000
            whiteColors.forEach {
                if (it.first.kelvin < whiteValue) {
                    baseWhite = it.first
                    whiteValue = it.first.kelvin
                }
            }

            // Example: whites at 2700 (range 2500 to 9000) and 6500 (range 2700 to 6500) give
            // expectedBase 2700 and lowest 2700, so expectedPeak is 6500 and the 6500 white is
            // returned; had the first been 2500, 2500 < 2700 returns that 2500 white.
            if (whiteValue >= expectedBase) {
                var expectedPeak = 9000
                whiteColors.forEach { expectedPeak = if (it.second.max() < expectedPeak) it.second.max() else expectedPeak }

                var calculatedWhite = HSBKColor(0f, 0f, 0f, 0)
                var peakKelvin = 0
                whiteColors.forEach {
                    if (it.first.kelvin > peakKelvin) {
                        calculatedWhite = it.first
                        peakKelvin = it.first.kelvin
                    }
                }

                if (peakKelvin >= expectedPeak) {
                    baseWhite = calculatedWhite
                }
            }

            // With no matching lights this is HSBKColor(0, 0, 0, 0): whiteValue stays 9000, which
            // passes, but peakKelvin 0 is below expectedPeak 9000.
            baseWhite
        }
    }

    @Synchronized
    private fun calculatePowerState(): PowerState {
        var powerState = PowerState.UNKNOWN
        forEach { light ->
            if (light.reachability.isReachable) {
                if (powerState == PowerState.UNKNOWN) {
                    powerState = light.powerState
                } else {
                    if (powerState != light.powerState) {
                        return PowerState.MIXED
                    }
                }
            }
        }
        return powerState
    }

    @Synchronized
    private fun calculateReachableCount(): Int {
        return filter { it.reachability.isReachable }.count()
    }

    internal fun updateColor() {
        val newColor: HSBKColor = calculateColor()
        if (newColor != mColor) {
            mColor = newColor
            onColorChanged(newColor)
        }

        // The white filter means colorExtractKelvin always takes the whites branch of
        // calculateColor.
        val hueColor = calculateColor { hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS) }
        val whiteColor = calculateColor { color.isWhite() }

        if (hueColor != colorExtractHue) {
            colorExtractHue = hueColor
        }
        if (whiteColor != colorExtractKelvin) {
            colorExtractKelvin = whiteColor
        }
    }

    private fun updatePowerState() {
        val newPowerState = calculatePowerState()
        if (newPowerState != powerState) {
            powerState = newPowerState
            onPowerStateChanged(newPowerState)
        }
    }

    private fun updateReachableCount() {
        val newCount = calculateReachableCount()
        if (reachableCount != newCount) {
            reachableCount = newCount
            onReachableCountChanged(newCount)
        }
    }

    /**
     * Equality is by identity, as Any defines it, not by membership.
     */
    override fun equals(other: Any?): Boolean = super.equals(other)

    /**
     * Each key recomputes only the aggregates it affects; reachability recomputes all three
     * because every calculation skips unreachable lights. The event is forwarded afterwards for
     * any key, so light listeners see it once the aggregates are current.
     */
    override fun onPropertyChanged(target: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {
        //propagate changes to overall property
        if (key == "reachability") {
            updatePowerState()
            updateColor()
            updateReachableCount()
        } else if (key == "color") {
            updateColor()
        } else if (key == "power_state") {
            updatePowerState()
        }

        dispatchOnPropertyChanged(target, key, oldValue, newValue, source)
    }

    override fun isEmpty(): Boolean = mLightMap.isEmpty()

    @Synchronized
    override fun hasSupport(capability: DeviceCapabilities) = any { it.hasSupport(capability) }

    override fun iterator(): Iterator<Light> = mLightMap.values.iterator()
    /**
     * Tested by id, so a different Light object with the same id counts as contained.
     */
    override fun contains(element: Light): Boolean = mLightMap.containsKey(element.id)
    override fun containsAll(elements: Collection<Light>): Boolean = mLightMap.values.containsAll(elements)
    override fun hashCode(): Int  = mLightMap.hashCode()
}
