/*
 * Shows hue, saturation, brightness and kelvin sliders with matching text fields, plus an optional
 * infrared row, and turns edits into commands sent to the light target held by the hosting
 * FactoryTestActivity. initializeBars can seed the controls from a color and subscribes to every
 * slider and text field. A slider move writes its value into the text field and sends a color
 * copied from the target's current color with one component replaced. Losing focus on a saturation
 * or brightness field sends the typed value; a hue, kelvin or infrared field instead pushes its
 * text back onto its slider. Subscriptions live in a CompositeDisposable cleared in onDestroy, and
 * view lookups go through a cache cleared in onDestroyView.
 */
package com.qualeno.app.factorytest

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.qualeno.app.FactoryTestActivity
import com.qualeno.app.R
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.entity.command.UpdateInfraredBrightnessCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.HSBKColor
import com.qualeno.extensions.focusChanges
import com.qualeno.extensions.progressChanges
import io.reactivex.disposables.CompositeDisposable

class HSBKFragment : Fragment() {
    /**
     * Created on first lookup and emptied in onDestroyView, so a recreated view hierarchy is
     * looked up again rather than served stale views.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Collects the subscriptions made in initializeBars and releases them in onDestroy.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With a null parent the root view's layout_* attributes from the container are not
        // applied.
        return inflater.inflate(com.qualeno.lifx.R.layout.fragment_hsbk, null)
    }

    override fun onResume() {
        super.onResume()

        // Wires the bars here with no starting color only when no entity key argument is present;
        // otherwise the bars stay unwired until initializeBars is called.
        if (getEntityKey() == null) {
            initializeBars(null)
        }
    }

    private fun getEntityKey(): String? {
        return arguments?.getString(ENTITY_KEY)
    }

    override fun onDestroy() {
        super.onDestroy()

        disposables.clear()
    }

    /**
     * Needs the fragment's view to exist, since findViewCached searches it; each call adds a fresh
     * set of subscriptions on top of any earlier ones.
     */
    fun initializeBars(hsbkColor: HSBKColor?) {
        if (hsbkColor != null) {
            findViewCached<SeekBar>(R.id.hueSlider)!!.progress = hsbkColor.hue.toInt()
            // Saturation and brightness are fractions scaled to 0–100 progress, e.g. 0.45 becomes
            // 45; kelvin is shifted down by kelvinModifier, so 3500 K becomes progress 1000.
            findViewCached<SeekBar>(R.id.saturationSlider)!!.progress = (hsbkColor.saturation * 100).toInt()
            findViewCached<SeekBar>(R.id.brightnessSlider)!!.progress = (hsbkColor.brightness * 100).toInt()
            findViewCached<SeekBar>(R.id.kelvinSlider)!!.progress = hsbkColor.kelvin - kelvinModifier

            findViewCached<EditText>(R.id.hueValue)!!.setText(hsbkColor.hue.toString())
            findViewCached<EditText>(R.id.saturationValue)!!.setText(hsbkColor.saturation.toString())
            findViewCached<EditText>(R.id.brightnessValue)!!.setText(hsbkColor.brightness.toString())
            findViewCached<EditText>(R.id.kelvinValue)!!.setText(hsbkColor.kelvin.toString())
        }

        // Each handler quits when there is no target, so slider moves without a light change only
        // the UI.
        findViewCached<SeekBar>(R.id.hueSlider)!!.progressChanges().subscribe { progress ->
            val target = getTarget() ?: return@subscribe
            val editText = findViewCached<EditText>(R.id.hueValue)!!
            val seekBar = findViewCached<SeekBar>(R.id.hueSlider)!!

            updateHueFromBar(editText, seekBar, target, HSBKColor(progress.toFloat(), target.color.saturation, target.color.brightness, target.color.kelvin))
        }.captureIn(disposables)

        findViewCached<EditText>(R.id.hueValue)!!.focusChanges().subscribe { value ->
            val editText = findViewCached<EditText>(R.id.hueValue)!!
            val seekBar = findViewCached<SeekBar>(R.id.hueSlider)!!

            applyTextToBar(editText, seekBar)
        }.captureIn(disposables)

        findViewCached<SeekBar>(R.id.saturationSlider)!!.progressChanges().subscribe { progress ->
            val target = getTarget() ?: return@subscribe
            val editText = findViewCached<EditText>(R.id.saturationValue)!!
            val seekBar = findViewCached<SeekBar>(R.id.saturationSlider)!!

            // Progress 45 becomes saturation 0.45; hue, brightness and kelvin are taken unchanged
            // from the target.
            updatePercentFromBar(editText, seekBar, target, HSBKColor(target.color.hue, progress / 100f, target.color.brightness, target.color.kelvin))
        }.captureIn(disposables)

        // Fires on both focus gain and loss; only loss commits the typed value.
        findViewCached<EditText>(R.id.saturationValue)!!.focusChanges().subscribe { value ->
            if (!value) {
                commitSaturationValue()
            }
        }.captureIn(disposables)

        findViewCached<SeekBar>(R.id.brightnessSlider)!!.progressChanges().subscribe { progress ->
            val target = getTarget() ?: return@subscribe
            val editText = findViewCached<EditText>(R.id.brightnessValue)!!
            val seekBar = findViewCached<SeekBar>(R.id.brightnessSlider)!!

            updatePercentFromBar(editText, seekBar, target, HSBKColor(target.color.hue, target.color.saturation, progress / 100f, target.color.kelvin))
        }.captureIn(disposables)

        findViewCached<EditText>(R.id.brightnessValue)!!.focusChanges().subscribe { value ->
            if (!value) {
                commitBrightnessValue()
            }
        }.captureIn(disposables)

        findViewCached<SeekBar>(R.id.kelvinSlider)!!.progressChanges().subscribe { progress ->
            val target = getTarget() ?: return@subscribe
            val editText = findViewCached<EditText>(R.id.kelvinValue)!!
            val seekBar = findViewCached<SeekBar>(R.id.kelvinSlider)!!

            // Reuses the hue writer with the kelvin offset, e.g. progress 1000 sends 3500 K and
            // shows "3500.0".
            updateHueFromBar(editText, seekBar, target, HSBKColor(target.color.hue, target.color.saturation, target.color.brightness, progress + kelvinModifier), kelvinModifier)
        }.captureIn(disposables)

        findViewCached<EditText>(R.id.kelvinValue)!!.focusChanges().subscribe { value ->
            val editText = findViewCached<EditText>(R.id.kelvinValue)!!
            val seekBar = findViewCached<SeekBar>(R.id.kelvinSlider)!!

            applyTextToBar(editText, seekBar, kelvinModifier)
        }.captureIn(disposables)

        // Without a target the infrared controls are neither wired nor hidden.
        val target = getTarget() ?: return

        if (target.hasSupport(DeviceCapabilities.FEATURE_INFRARED)) {
            findViewCached<SeekBar>(R.id.infraredSlider)!!.progressChanges().subscribe { progress ->
                val editText = findViewCached<EditText>(R.id.infraredValue)!!
                val seekBar = findViewCached<SeekBar>(R.id.infraredSlider)!!

                editText.setText(seekBar.progress.toFloat().toString())
                UpdateInfraredBrightnessCommand(target, progress, false, false).execute()
            }

            findViewCached<EditText>(R.id.infraredValue)!!.focusChanges().subscribe { value ->
                val editText = findViewCached<EditText>(R.id.infraredValue)!!
                val seekBar = findViewCached<SeekBar>(R.id.infraredSlider)!!

                applyTextToBar(editText, seekBar)
            }.captureIn(disposables)
        } else {
            // Hides slider, value field and label together so no part of the infrared row is
            // shown.
            findViewCached<SeekBar>(R.id.infraredSlider)!!.visibility = View.GONE
            findViewCached<EditText>(R.id.infraredValue)!!.visibility = View.GONE
            findViewCached<TextView>(R.id.infraredLabel)!!.visibility = View.GONE
        }
    }

    /**
     * Writes the bar value plus offset as float text, then sends the given color with a zero
     * duration; shared by the hue and kelvin bars.
     */
    private fun updateHueFromBar(editText: EditText, seekBar: SeekBar, target: LightTarget, color: HSBKColor, offset: Int = 0) {
        editText.setText((seekBar.progress + offset).toFloat().toString())
        UpdateColorCommand(target, color, 0L, false, false).execute()
    }

    private fun updatePercentFromBar(editText: EditText, seekBar: SeekBar, target: LightTarget, color: HSBKColor, offset: Int = 0) {
        // Progress 45 with no offset shows "0.45".
        editText.setText((((seekBar.progress + offset) / 100f)).toString())
        UpdateColorCommand(target, color, 0L, false, false).execute()
    }

    /**
     * Parses the text as a whole number; empty text or text with a decimal point throws
     * NumberFormatException, which is swallowed so the slider keeps its position.
     */
    private fun applyTextToBar(editText: EditText, seekBar: SeekBar, offset: Int = 0) {
        try {
            val progress = editText.text.toString().toInt()
            if (progress != seekBar.progress) {
                // Kelvin text "3500" with offset 2500 sets progress 1000.
                seekBar.progress = progress - offset
            }
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Reads the field as a fraction and sends it as brightness, keeping the other three
     * components; unparsable text sends nothing.
     */
    private fun commitBrightnessValue() {
        try {
            val target = getTarget()
            if (target != null) {
                val editText = findViewCached<EditText>(R.id.brightnessValue)
                val brightness = editText!!.text.toString().toFloat()
                UpdateColorCommand(target, HSBKColor(target.color.hue, target.color.saturation, brightness, target.color.kelvin), 0L, false, false).execute()
            }
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Same as commitBrightnessValue but replaces saturation instead.
     */
    private fun commitSaturationValue() {
        try {
            val target = getTarget()
            if (target != null) {
                val editText = findViewCached<EditText>(R.id.saturationValue)
                val saturation = editText!!.text.toString().toFloat()
                UpdateColorCommand(target, HSBKColor(target.color.hue, saturation, target.color.brightness, target.color.kelvin), 0L, false, false).execute()
            }
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Reads the target from the host activity; the cast fails if the fragment is hosted by another
     * activity or detached.
     */
    fun getTarget(): LightTarget? = (activity as FactoryTestActivity).lightTarget

    override fun onDestroyView() {
        super.onDestroyView()

        viewCache?.clear()
    }

    /**
     * Unchecked cast to the caller's view type; a wrong type only fails where the result is used.
     */
    fun <T : View?> findViewCached(id: Int): T? {
        var viewCache = viewCache
        if (viewCache == null) {
            viewCache = HashMap()
            this.viewCache = viewCache
        }

        // getOrPut treats a stored null as absent, so a failed lookup is retried on the next call
        // instead of being cached.
        return viewCache.getOrPut(id) { view?.findViewById(id) } as T?
    }

    companion object {
        /**
         * Argument key checked by getEntityKey to decide whether onResume wires the bars.
         */
        var ENTITY_KEY = "currentEntity"

        // The kelvin slider's progress starts at this value
        var kelvinModifier = 2500
    }
}
