/*
 * Drives a music-reactive light effect: start() records audio through a Sampler, turns each buffer
 * into light commands and sends them on the main thread. Each buffer's FFT spectrum sets every
 * light's brightness from one of four frequency bands. No more than once per 8 seconds, one
 * randomly picked light gets a pulse timed to the tempo that BPM2SampleProcessor estimates. The
 * `active` flag, `lastChangeTime`, the reused FFT arrays and the `skipFrames` countdown carry
 * state from one buffer to the next. A single random-colours setting, when on, swaps each light's
 * own hue for a hue that rotates with time.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Parcelable

import com.qualeno.app.effects.visualizer.BPM2SampleProcessor
import com.qualeno.app.effects.visualizer.FFTBase
import com.qualeno.app.effects.visualizer.Sampler
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.SetWaveformCommand
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.SharedRandom
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.EffectSetting
import com.qualeno.lifx.effects.EffectType
import com.qualeno.lifx.effects.IEffectSettings
import com.qualeno.lifx.effects.RadioEffectSetting
import com.qualeno.lifx.effects.ReactiveEffect
import com.qualeno.lifx.service.getBooleanPreference

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

import java.util.concurrent.TimeUnit

class ReactiveMusicVisualizerEffect(private val target: LightTarget, context: Context)
    : ReactiveEffect {

    override fun getTarget(): LightTarget = target

    companion object {
        private val className = ReactiveMusicVisualizerEffect::class.java.name
        /**
         * Serves both as the preference key the stored random-colours choice is read from and as
         * the settings lookup key in isRandomColorsEnabled, so both uses must share this one
         * value.
         */
        private val randomColorsKey = className + ".RandomColors"
    }

    private var randomColorsDefault = false
    private var title : String? = null
    /**
     * Time in milliseconds of the last beat pass; starting at 0 lets the elapsed check pass as
     * soon as `active` first becomes true.
     */
    private var lastChangeTime = 0L
    /**
     * True when the latest buffer produced spectrum commands; the beat pass in start() runs only
     * while it is true, so no beat is sent during the skipped start-up frames or after an empty
     * buffer.
     */
    private var active = false
    override fun createSettings(enabled: Boolean): IEffectSettings {
        return getEffectSettings(enabled)
    }

    /**
     * Spectrum bins from startBin up to but not including endBin are averaged for one light, and
     * scale is subtracted from that average before it is amplified in createSpectrumCommands.
     */
    private class AnalyzerDescriptor(val startBin: Int, val endBin: Int, val scale: Float)

    override fun getName()= "Music Visualiser"
    /**
     * The random-colours radio option starts from the stored boolean preference, falling back to
     * false when none is stored.
     */
    private val settings = ObservableEffectSettings(
            R.string.effect_music_visualiser,
            R.string.effect_settings_visualizer_title,
            R.string.notification_description_visualiser,
            R.string.effect_visualiser_description,
            listOf(
                    RadioEffectSetting(randomColorsKey,
                            R.string.effect_music_visualiser_random_colors,
                            R.string.effect_music_visualiser_random_colors_description,
                            false,
                            R.string.random_colors,
                            R.string.existing_colors,
                            getBooleanPreference(context, randomColorsKey, randomColorsDefault)
                    )
            ))

    override fun getIconId()=R.drawable.effect_music_visualizer
    override fun getLabelId() = R.string.effect_music_visualiser
    override fun getNotificationTextId() = descriptionRes
    override fun getDescription() = title
    override fun getType() = EffectType.MUSIC_VISUALIZER
    private val descriptionRes = R.string.notification_description_visualiser


    /**
     * When the effect is enabled, the hidden form of the settings is returned; otherwise the full
     * settings object is returned.
     */
    fun getEffectSettings(enabled: Boolean): IEffectSettings {
        return when {
            enabled -> settings.hiddenSettings()
            else -> settings
        }
    }

    override fun applySettings(savedState: Parcelable?) {
    }

    override fun restoreSettings(savedState: Parcelable?) {

    }

    /**
     * FFT working arrays are kept between buffers and reallocated only when the power-of-two
     * length changes; `spectrum` is passed back into each FFT call and holds its last result.
     */
    private var samples = ShortArray(0)
    private var imagParts = ShortArray(0)
    private var spectrum : DoubleArray? = null
    /**
     * Counts down once per analysed buffer, and no spectrum commands are produced until it reaches
     * 0.
     */
    private var skipFrames = 10

    /**
     * Lights take bands round-robin by position, so a fifth light reuses the first band.
     */
    private val bands = arrayOf(
            AnalyzerDescriptor(100, 200, 0.3f),
            AnalyzerDescriptor(200, 400, 0.25f),
            AnalyzerDescriptor(400, 800, 0.23f),
            AnalyzerDescriptor(800, 1600, 0.20f)
    )

    /**
     * The returned Disposable ends the whole chain; disposing it runs the cancellable, which
     * pauses the Sampler and stops its recording.
     */
    override fun start(context: Context) : Disposable {
        val processor = BPM2SampleProcessor()
        processor.setBlockSize(1024)
        return Observable.create<ShortArray> {
            emitter ->
            val s = Sampler(Sampler.BufferReciever { data -> emitter.onNext(data) })
            s.initialize()
            s.startRecording()
            s.startThread()
            emitter.setCancellable {
                s.setPaused(true)
                s.stopRecording()
            }
        }.subscribeOn(Schedulers.io())
                .debounce(300, TimeUnit.MILLISECONDS)
                .map { buffer ->
                    val elapsed = System.currentTimeMillis() - lastChangeTime
                    var beatCommands = emptyList<Flowable<ObservableResult>>()
                    // A beat pass needs spectrum output from the previous buffer and more than
                    // 8000 ms since the last beat pass, which matches the 8-second pulse train
                    // built in createBeatCommands.
                    if (active && elapsed > 8000)
                    {
                        val lightIndex = SharedRandom.RANDOM.nextInt(target.lights.size)
                        // The tempo detector receives samples only during beat passes, so its
                        // median comes from those buffers alone.
                        for (item in buffer)
                            processor.addSample(item)

                        val bpm = processor.medianBpm()
                        Timber.d("BPM = %d", bpm)
                        beatCommands = createBeatCommands(bpm, lightIndex)
                        lastChangeTime = System.currentTimeMillis()
                    }

                    // The index -1 matches no light, so every light gets a spectrum command,
                    // including the one the beat commands pulse.
                    val commands = createSpectrumCommands(buffer, -1)
                    active = commands.isNotEmpty()
                    commands + beatCommands
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // All commands for one buffer are sent together, and their results and errors
                    // are discarded.
                    Flowable.merge(it)
                            .subscribe({}, {})
                }
    }

    /**
     * Returns the largest power of two strictly below size, or 0 when size is 2 or less: 1024
     * gives 512, 1000 gives 512 and 3 gives 2.
     */
    private fun largestPowerOfTwoBelow(size: Int): Int {
        var i = 2
        var last = 0
        while (size > i)
        {
            last = i
            i *= 2
        }
        return last
    }

    private fun createSpectrumCommands(buffer: ShortArray, dimIndex: Int) : List<Flowable<ObservableResult>> {
        if (buffer.isEmpty()) return emptyList()
        val pot = largestPowerOfTwoBelow(buffer.size)
        if (pot != samples.size)
        {
            samples = ShortArray(pot)
            imagParts = ShortArray(pot)
        }
        // Only the first pot samples are analysed, and the rest of the buffer is dropped.
        System.arraycopy(buffer, 0, samples, 0, samples.size)
        spectrum = FFTBase.fft(samples, imagParts, spectrum, true)
        if (spectrum == null)
            return emptyList()

        if (skipFrames > 0) { skipFrames--; return emptyList() }

        val commands = arrayListOf<Flowable<ObservableResult>>()


        val allLights = target.lights.toTypedArray()
        // Band choice and hue offset use each light's position in this filtered list, while the
        // hue offset divides by the full light count.
        val lights = allLights.filterIndexed { index, _ ->  index != dimIndex }
        lights.forEachIndexed { index, light ->
            val desc = bands[index % bands.size]

            // Average fft values of a band
            var peak = 0f
            for (i in desc.startBin .. desc.endBin - 1)
                peak += spectrum!![i].toFloat()

            peak /= (desc.endBin - desc.startBin)

            // Exaggerate differences to modulate brightness
            peak = Math.max(peak - desc.scale, 0f)
            peak *= 5

            // Example: a first-band average of 0.4 gives max(0.4 - 0.3, 0) * 5 = 0.5, so
            // brightness is 0.6; any average at or below the band's scale leaves the light at 0.1.
            val bri = 0.1f + peak

            val hue = randomizeHue(light.color.hue, index.toFloat() / allLights.size)
            // Uses full saturation and 3500 K, with 300 and 1 placed in the slots that
            // createBeatCommands fills with period and cycles.
            commands.add(SetWaveformCommand(
                    light,
                    HSBKColor(hue, 1.0f, bri, 3500),
                    300,
                    1).create())
        }

        return commands
    }

    /**
     * dimIndex must be a valid index into target.lights; start() draws it with nextInt over the
     * light count.
     */
    private fun createBeatCommands(bpm: Int, dimIndex:Int) : List<Flowable<ObservableResult>> {
        val commands = mutableListOf<Flowable<ObservableResult>>()
        val lights = target.lights.toTypedArray()
        val light = lights[dimIndex]
        val hue = randomizeHue(light.color.hue, dimIndex.toFloat() / lights.size)

        // Drop to a low base brightness
        commands.add(UpdateColorCommand(
                light,
                HSBKColor(hue, 1.0f, 0.1f, 3500),
                200).create())

        // Pulse with the detected tempo, unless none was found
        if (bpm == 0) return commands
        // Gives one beat period in milliseconds: 120 bpm gives 1 / 2 * 1000 = 500 ms, and
        // floor(8000 / 500) = 16 cycles fill the 8 seconds until the next beat pass.
        val period = ((1f / (bpm / 60f)) * 1000).toInt()
        val cycles = Math.floor(8000 / period.toDouble()).toInt()
        commands.add(SetWaveformCommand(
                light,
                HSBKColor(hue, 1.0f, 1.0f, 3500),
                period,
                cycles).create())

        return commands
    }

    /**
     * With random colours on, the hue turns once per minute and the multiplier spreads lights
     * around the wheel: 30000 ms into the minute with multiplier 0.75 gives 0.5 + 0.75 = 1.25,
     * which wraps to 0.25, or 90 degrees. Otherwise the light's current hue is returned unchanged.
     */
    private fun randomizeHue(originalHue: Float, multipler: Float) :Float {
        var hue = originalHue
        if (isRandomColorsEnabled())
        {
            hue = ((System.currentTimeMillis() % 60000).toFloat() / 60000f) + multipler
            while (hue > 1) hue--
            hue *= 360f
        }
        return hue
    }

    fun isRandomColorsEnabled() : Boolean {
        // Falls back to the default of false when the key does not map to an EffectSetting.
        return (settings.settingsByKey[randomColorsKey] as? EffectSetting)?.isEnabled ?: randomColorsDefault
    }
}
