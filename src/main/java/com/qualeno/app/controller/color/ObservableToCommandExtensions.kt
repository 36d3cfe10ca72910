/*
 * Turns RxJava streams of UI values into light commands: each bind function subscribes to its
 * Observable and, for every emitted value, builds and executes power, colour, brightness or tile
 * commands against the given LightTarget. Each function returns the Disposable, which the caller
 * must keep in order to end the binding. The colour bindings share one routing rule. When only
 * part of a Light's tile chain is selected, each contiguous selected range gets a
 * SetTileColor64Command built from that tile's rewritten first frame buffer. Otherwise the whole
 * light gets a single command. The remaining bindings open a copy/paste popup, send an analytics
 * event or show an infrared details dialog.
 */
package com.qualeno.app.controller.color

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.PopupMenu
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.controller.IrDetailsDialogFragment
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.MultiZoneDevice
import com.qualeno.core.entity.command.SetBrightnessCommand
import com.qualeno.core.entity.command.SetTileColor64Command
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.entity.command.UpdatePowerStateCommand
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.model.TileSelectionModel
import com.qualeno.core.util.Log
import com.qualeno.extensions.readColorFromClipboard
import com.qualeno.extensions.toShareUrl
import com.qualeno.lifx.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.Locale

/**
 * Each emitted Boolean is converted and sent straight away with no deduplication, so repeated
 * equal values each execute a command.
 */
fun Observable<Boolean>.bindPowerState(light: LightTarget): Disposable {
    return subscribe {
        val state = PowerState.fromBoolean(it)
        UpdatePowerStateCommand(light, state).execute()
    }
}

/**
 * Command bindings
 */
fun Observable<Float>.bindHueCommand(light: LightTarget, selectionModel: TileSelectionModel): Disposable {
    return subscribe {
        // Here the light is switched on before the colour is sent, whereas the brightness and
        // kelvin bindings switch it on afterwards.
        if (light.powerState == PowerState.OFF) {
            UpdatePowerStateCommand(light, PowerState.ON).execute()
        }
        // The per-tile path runs only when the selection is non-empty and its count differs from
        // the chain size. With a 5-tile chain, 2 selected tiles take this branch, while 0 or 5
        // selected tiles fall to the else branch and colour the whole light.
        if (light is Light && selectionModel.selectedIndexes.isNotEmpty() && selectionModel.selectedIndexes.size != light.deviceChain.size) {
            for (indices in selectionModel.getContiguousIndexes()) {
                val chainIndex = indices.first
                val tileIndex = indices.second
                // The emitted hue is scaled here (180 gives 180 / 360 * 65535 = 32767.5), while
                // the whole-light branch passes the raw value on unchanged.
                val frameColors = light.chainFrameBuffers[chainIndex][0].colors.transformColors { lastColor ->
                    HSBKColor(it / 360.0f * 65535, lastColor.saturation, lastColor.brightness, lastColor.kelvin)
                }
                // Throws ClassCastException if the chain entry is not a MultiZoneDevice. Its width
                // sets the rectangle width for the tile write.
                val mdc = light.deviceChain[chainIndex] as MultiZoneDevice
                // Assume the tiles are all of the same size
                SetTileColor64Command(light, chainIndex, tileIndex, 0, 0, 0, mdc.width, frameColors, 300L).execute()
            }
        } else {
            val hue: Float = it
            val saturation = light.colorExtractHue.saturation
            val brightness = light.colorExtractHue.brightness
            val kelvin = light.colorExtractHue.kelvin
            var newHSBKColor = HSBKColor(hue, saturation, brightness, kelvin)
            // A hue shown at zero saturation is grey, so saturation is raised to 1 to make the new
            // hue visible.
            if (newHSBKColor.saturation == 0f)
                newHSBKColor = HSBKColor(newHSBKColor.hue, 1f, newHSBKColor.brightness, newHSBKColor.kelvin)
            UpdateColorCommand(light, newHSBKColor, 300L).execute()
        }
    }
}

fun Observable<Float>.bindSaturationCommand(light: LightTarget, selectionModel: TileSelectionModel): Disposable {
    return subscribe {
        // Zero is replaced so the value never reaches exactly 0: 0 sends 0.01, while 0.5 passes
        // through. The tile branch then multiplies it by 65535, so 0.01 becomes 655.35.
        val sat = if (it == 0f) 0.01f else it
        Log.w("update saturation : $sat")
        if (light.powerState == PowerState.OFF) {
            UpdatePowerStateCommand(light, PowerState.ON).execute()
        }
        if (light is Light && selectionModel.selectedIndexes.isNotEmpty() && selectionModel.selectedIndexes.size != light.deviceChain.size) {
            for (indices in selectionModel.getContiguousIndexes()) {
                val chainIndex = indices.first
                val tileIndex = indices.second
                val mdc = light.deviceChain[chainIndex] as MultiZoneDevice
                val frameColors = light.chainFrameBuffers[chainIndex][0].colors.transformColors { lastColor ->
                    HSBKColor((lastColor.hue), sat * 65535, lastColor.brightness, lastColor.kelvin)
                }
                // Assume the tiles are all of the same size
                SetTileColor64Command(light, chainIndex, tileIndex, 0, 0, 0, mdc.width, frameColors, 300L).execute()
            }
        } else {
            val hue = light.colorExtractHue.hue
            val saturation: Float = sat
            val brightness = light.colorExtractHue.brightness
            val kelvin = light.colorExtractHue.kelvin
            val newHSBKColor = HSBKColor(hue, saturation, brightness, kelvin)
            UpdateColorCommand(light, newHSBKColor, 300L).execute()
        }
    }
}

/**
 * Defaults to the TileSelectionModel object itself, so callers without their own model still
 * follow its shared selection.
 */
fun Observable<Float>.bindBrightnessCommand(light: LightTarget, selectionModel: TileSelectionModel = TileSelectionModel): Disposable {
    return subscribe {
        if (light is Light && selectionModel.selectedIndexes.isNotEmpty() && selectionModel.selectedIndexes.size != light.deviceChain.size) {
            for (indices in selectionModel.getContiguousIndexes()) {
                val chainIndex = indices.first
                val tileIndex = indices.second
                val mdc = light.deviceChain[chainIndex] as MultiZoneDevice
                val frameColors = light.chainFrameBuffers[chainIndex][0].colors.transformColors { lastColor ->
                    HSBKColor(lastColor.hue, lastColor.saturation, it * 65535, lastColor.kelvin)
                }
              // Assume the tiles are all of the same size
              SetTileColor64Command(light, chainIndex, tileIndex, 0, 0, 0, mdc.width, frameColors, 300L).execute()
            }
        } else {
            val bri: Float = it
            // A light that is off gets the brightness with zero duration, so the level is already
            // set when it is switched on below, instead of fading.
            val time = if (light.powerState == PowerState.OFF) 0L else 300L
            SetBrightnessCommand(light, bri, time).execute()
        }
        // Power comes on only after the brightness command, so the light comes up at the new
        // level.
        if (light.powerState == PowerState.OFF) {
            UpdatePowerStateCommand(light, PowerState.ON).execute()
        }
    }
}

/**
 * Replaces every row of the receiver in place through apply and returns that same array. The array
 * held by the caller (here a frame buffer's colors) is therefore changed, not copied. Each cell
 * becomes transformer applied to its current colour.
 */
fun Array<Array<HSBKColor>>.transformColors(transformer: ((lastColor: HSBKColor) -> HSBKColor)): Array<Array<HSBKColor>> =
    this.apply {
        for (y in indices) {
            this[y] = this[y].map {
                transformer(it)
            }.toTypedArray()
        }
    }

fun Observable<Int>.bindKelvinCommand(light: LightTarget, selectionModel: TileSelectionModel): Disposable {
    return subscribe {
        if (light is Light && selectionModel.selectedIndexes.isNotEmpty() && selectionModel.selectedIndexes.size != light.deviceChain.size) {
            for (indices in selectionModel.getContiguousIndexes()) {
                val chainIndex = indices.first
                val tileIndex = indices.second
                val mdc = light.deviceChain[chainIndex] as MultiZoneDevice
                // Hue and saturation are set to 0 so the kelvin white shows, and only each cell's
                // brightness is kept.
                val frameColors = light.chainFrameBuffers[chainIndex][0].colors.transformColors { lastColor ->
                    HSBKColor(0f, 0f, lastColor.brightness, it)
                }
                // Assume the tiles are all of the same size
                SetTileColor64Command(light, chainIndex, tileIndex, 0, 0, 0, mdc.width, frameColors, 300L).execute()
            }
        } else {
            val hue: Float = light.color.hue
            // Saturation is forced to 0 for the same reason as the tile branch, so the kelvin
            // value, not the previous hue, decides the colour.
            val saturation: Float = 0f
            val brightness: Float = light.color.brightness
            val kelvin: Int = it
            val newHSBKColor = HSBKColor(hue, saturation, brightness, kelvin)
            UpdateColorCommand(light, newHSBKColor, 300L).execute()
        }
        if (light.powerState == PowerState.OFF) {
            UpdatePowerStateCommand(light, PowerState.ON).execute()
        }
    }
}

/**
 * Other bindings
 */
fun Observable<View>.bindToSharePopup(light: LightTarget): Disposable {
    return subscribe {
        val context = it.context
        // A colour found on the clipboard now decides whether the menu offers a paste entry.
        val clip = context.readColorFromClipboard()

        val menuRes = if (clip != null) R.menu.context_menu else R.menu.context_menu_without_paste
        val popup = PopupMenu(it.context, it)
        // Both listeners are cleared on the first click and again on dismiss, so the popup drops
        // its references to the light and context after use.
        popup.setOnMenuItemClickListener { item ->
            popup.setOnMenuItemClickListener(null)
            popup.setOnDismissListener(null)
            when (item.itemId) {
                R.id.copy -> {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The light's colour at click time is converted to a share URL and placed on
                    // the clipboard as plain text.
                    val clip = ClipData.newPlainText("LIFX-shareable-color", light.color.toShareUrl(context))
                    clipboard.setPrimaryClip(clip)
                    true
                }
                R.id.paste -> {
                    // The clipboard is read again at click time. If no colour can be read by then,
                    // no command runs, but the item still reports that it was handled.
                    context.readColorFromClipboard()?.let { hsbkColor ->
                        UpdateColorCommand(light, hsbkColor).execute()
                    }
                    true
                }
                else -> false
            }
        }
        popup.setOnDismissListener {
            popup.setOnMenuItemClickListener(null)
            popup.setOnDismissListener(null)
        }
        popup.inflate(menuRes)
        popup.show()
    }

}

/**
 * Every emission, whatever its value, sends one event with the fixed screen, category and action
 * strings.
 */
fun <T> Observable<T>.bindAnalytics(application: AnalyticsApplication, screenName: String, category: String, action: String): Disposable {
    return subscribe {
        LifxApplication.getAnalytics(application).sendEvent(screenName, category, action)
    }

}

fun <T> Observable<T>.bindIrDetails(light: LightTarget, fragment: Fragment): Disposable {

    // Throws ClassCastException if the target is not a Light. A null infrared value counts as 0,
    // and 32768 gives 32768 * 100 / 65535 ≈ 50.0008.
    fun infrardBrightnessPercent(light: LightTarget): Float {
        return with(light as Light) {
            (infraredBrightness?.toFloat() ?: 0f) * 100 / 65535
        }
    }

    return subscribe {
        val irDetailsDialogFragment = IrDetailsDialogFragment()
        val bundle = Bundle()
        // "%.0f" rounds to a whole number in the device locale, so 50.0008 becomes "50".
        val brightnessString = String.format(Locale.getDefault(), "%.0f", infrardBrightnessPercent(light))
        bundle.putString(IrDetailsDialogFragment.brightnessArgument, brightnessString)
        irDetailsDialogFragment.arguments = bundle
        // If the fragment has no activity, a null fragment manager is passed to show.
        irDetailsDialogFragment.show(fragment.activity?.fragmentManager, "irDetails")
    }
}
