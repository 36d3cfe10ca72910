/*
 * Extension helpers on LightTarget convert a brightness between the app's 0-1 scale and each
 * device's supported range, decide firmware-update and grouping eligibility, share the target's
 * color as a link, and build the reactive effects its capabilities allow. The three brightness
 * helpers map every light on its own range from DeviceCapabilities and then average the results,
 * so a mixed group gets one blended value. isGroupable reads and resets the shared
 * MainActivity.claimedState flag, so what it returns depends on the order of reads.
 */
@file:JvmName("LightTargetExtensionsKt")

package com.qualeno.extensions

import android.content.Context
import android.support.v4.app.Fragment

import com.android.volley.Response
import com.qualeno.app.MainActivity
import com.qualeno.app.effects.rx.ReactiveAnimateThemeEffect
import com.qualeno.app.effects.rx.ReactiveCandleEffect
import com.qualeno.app.effects.rx.ReactiveColorCycleEffect
import com.qualeno.app.effects.rx.ReactiveMoveEffect
import com.qualeno.app.effects.rx.ReactiveMusicVisualizerEffect
import com.qualeno.app.effects.rx.ReactivePastelsEffect
import com.qualeno.app.effects.rx.ReactiveRandomEffect
import com.qualeno.app.effects.rx.ReactiveSpookyEffect
import com.qualeno.app.effects.rx.ReactiveStrobeEffect
import com.qualeno.app.effects.rx.ReactiveTileMorphEffect
import com.qualeno.app.list.OTADialogFragment
import com.qualeno.app.widget.HttpApiQuery
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.util.NormalizationUtil
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.Effect
import com.qualeno.ota.LatestFirmwareBuild

import io.reactivex.Completable

import org.json.JSONException

import kotlin.math.max

/**
 * Maps a device-level brightness into a 0-1 fraction for each light using that light's supported
 * range, then averages across lights; with no lights, average() of an empty list yields NaN.
 */
fun LightTarget.averageBrightnessFraction(brightness: Float): Float {
    return this.lights
        .map { light ->
            val range =
                DeviceCapabilities.brightnessSupportRange(light.vendorId, light.productId)
            NormalizationUtil.normalizeRange(
                range.min,
                range.max,
                0f,
                1f,
                brightness
            )
        }
        .average()
        .toFloat()
}

/**
 * Same per-light mapping as averageBrightnessFraction, but onto 0.01..1, so the result is a
 * percent that is floored at minimum.
 */
fun LightTarget.maxBrightnessPercent(brightness: Float, minimum: Int = 1): Int {
    val value = this.lights
        .map { light ->
            val range =
                DeviceCapabilities.brightnessSupportRange(light.vendorId, light.productId)
            NormalizationUtil.normalizeRange(
                range.min,
                range.max,
                0.01f,
                1f,
                brightness
            )
        }
        .average()
    // toInt truncates rather than rounds, e.g. an average of 0.456 gives 45; a NaN average from an
    // empty target converts to 0, so minimum is returned.
    return max(minimum, (value * 100).toInt())
}

/**
 * Inverse of averageBrightnessFraction: maps the app value into each light's device range and
 * averages, so one input can land at different device values per model.
 */
fun LightTarget.averageDeviceBrightness(brightness: Float): Float {
    // brightness is in the 0-1 range
    return this.lights
        .map { light ->
            val range =
                DeviceCapabilities.brightnessSupportRange(light.vendorId, light.productId)
            NormalizationUtil.normalizeRange(
                0f,
                1f,
                range.min,
                range.max,
                brightness
            )
        }
        .average()
        .toFloat()
}

/**
 * False for null and for any non-Light target; a Light needs both an old firmware build and update
 * eligibility from OTADialogFragment.
 */
val LightTarget?.needsFirmwareUpdate: Boolean
    @JvmName("needsFirmwareUpdate") get() {
        return this is Light
                && LatestFirmwareBuild.testIfFirmwareIsOld(this)
                && OTADialogFragment.isEligibleForUpdate(this)
    }

val LightTarget?.isGroupable: Boolean
    get() {
        // A claimedState of 1 is consumed here: it is reset to 0 and the call returns false
        // whatever the target is, so the next read may return true.
        return when {
            MainActivity.claimedState == 1 -> {
                MainActivity.claimedState = 0
                false
            }
            // A Light is groupable only when it has no owner and supports V2 grouping.
            this is Light -> !hasAnOwner && hasSupport(DeviceCapabilities.FEATURE_V2_GROUPING)
            else -> false
        }
    }

/**
 * Completes in both outcomes, so subscribers never receive an error; a failed permalink request
 * simply completes without sharing.
 */
fun LightTarget.shareColorData(fragment: Fragment): Completable = Completable.create { subscriber ->
    HttpApiQuery.setColorPermalink(fragment.context, this.color, Response.Listener {
        if (!subscriber.isDisposed) {
            // Completion is signaled before the share text is built, so a JSONException from a
            // missing "url" field is only printed and does not change the result.
            subscriber.onComplete()
            try {
                val resources = fragment.context?.resources
                val text = resources?.getString(R.string.share_color_prefix) + " " + it.getString("url")
                fragment.shareText(text)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }, Response.ErrorListener {
        if (!subscriber.isDisposed) {
            subscriber.onComplete()
        }
    })
}

val LightTarget.isVirtual: Boolean get() = this is Light && Light.isVirtualBulb(this)

/**
 * Capability checks decide which effects are added, and the order of the add calls fixes the list
 * order. For example, a color-capable light without tunable whites and with buildBeacons true gets
 * candle, spooky and animate theme, in that order.
 */
fun LightTarget.createReactiveEffects(buildBeacons: Boolean, context: Context): List<Effect> {
    val supportsStrobe = hasSupport(DeviceCapabilities.FEATURE_STROBE)
    val supportsMoveEffect = hasSupport(DeviceCapabilities.FEATURE_MOVE_EFFECT)
    val supportsMorph = hasSupport(DeviceCapabilities.FEATURE_MORPH_EFFECT)
    val supportsColors = hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS)
    val supportsWhiteColors = hasSupport(DeviceCapabilities.FEATURE_LIGHT_TUNABLE_WHITES)

    val dataSetForService: MutableList<Effect> = mutableListOf()

    with(dataSetForService) {
        add(ReactiveCandleEffect(this@createReactiveEffects, context))
        if (supportsColors) {
            add(ReactiveSpookyEffect(this@createReactiveEffects, context))
            add(ReactiveAnimateThemeEffect(this@createReactiveEffects, context))
        }
        if (supportsWhiteColors) {
            add(ReactiveRandomEffect(this@createReactiveEffects, context))
        }

        // Music visualizer, pastels, color cycle, move, morph and strobe are only offered when not
        // building beacons.
        if (!buildBeacons) {
            add(ReactiveMusicVisualizerEffect(this@createReactiveEffects, context))

            if (hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS)) {
                add(ReactivePastelsEffect(this@createReactiveEffects, context))
                add(ReactiveColorCycleEffect(this@createReactiveEffects, context))
            }

            if (supportsMoveEffect) {
                add(ReactiveMoveEffect(this@createReactiveEffects, context))
            }

            if (supportsMorph) {
                add(ReactiveTileMorphEffect(this@createReactiveEffects, context))
            }

            // Strobe effect
            if (supportsStrobe) {
                add(ReactiveStrobeEffect(this@createReactiveEffects, context))
            }
        }
    }
    return dataSetForService
}
