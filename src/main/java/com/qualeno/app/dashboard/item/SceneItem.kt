/*
 * Dashboard tile for a scene. A tap on the name applies the scene, a long press offers fade
 * options and applies the scene with the chosen one, and a tap on the label applies it to the
 * light for locationId. bind sets up those handlers and then fills a properties object.
 * updatePreview derives the title, preview image path and a tint color from a preview bitmap,
 * creating the file if it is absent. Colors sampled from previews are cached per path in a map
 * that all instances share.
 */
package com.qualeno.app.dashboard.item

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import com.qualeno.app.dashboard.BindableDashboardItem
import com.qualeno.app.dashboard.DashboardViewHolder
import com.qualeno.app.dashboard.HostFunctionality
import com.qualeno.app.dashboard.SelectOptionDialog
import com.qualeno.app.databinding.ExperimentalLightsGridSceneBinding
import com.qualeno.app.scenes.ScenePreviewGenerator
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clicks
import com.qualeno.extensions.longClicks
import com.qualeno.lifx.R
import io.reactivex.functions.Consumer
import java.io.File

class SceneItem(
    val hostFunctionality: HostFunctionality,
    val context: Context,
    scene: Scene,
    val locationId: LUID) :
    BaseItem(R.layout.experimental_lights_grid_scene, scene.id.hashCode().toLong()), BindableDashboardItem {


    private var scene: Scene = scene

    private val properties: BindableSceneProperties = BindableSceneProperties()

    override fun bindViewHolder(holder: DashboardViewHolder) {
        bind(holder.binding as ExperimentalLightsGridSceneBinding)
    }

    fun bind(viewBinding: ExperimentalLightsGridSceneBinding) {
        disposables.clear()

        viewBinding.nameView.clicks().subscribe {
            hostFunctionality.applyScene(scene)
        }.captureIn(disposables)

        // The dialog-result subscription is also captured in disposables, so it is cleared with
        // the click handlers on the next bind. The empty error consumer ignores any error from the
        // result.
        viewBinding.nameView.longClicks(true).subscribe {

            hostFunctionality.showDialog(SelectOptionDialog.newInstance(
                R.string.long_press_dialog_title_on,
                FadeOptions.instance.options.map { context.getString(it.first) }
            ), "selectFadeOption").result.subscribe(Consumer<Int> {
                // The returned index picks the option whose label was shown at that position, and
                // that option's third element is passed on as a Long.
                hostFunctionality.applyScene(scene, FadeOptions.instance.options[it].third.toLong())
            }, Consumer<Throwable> { }).captureIn(disposables)
        }.captureIn(disposables)

        viewBinding.labelBinding?.let { label ->
            label.root.clicks().subscribe {
                hostFunctionality.applySceneToLight(scene, locationId)

                animateTextColor(label.title, Color.GRAY, Color.WHITE)
            }.captureIn(disposables)
        }

        updatePreview()
        viewBinding.properties = properties
        viewBinding.labelBinding?.properties = properties as BindableLabelProperties
    }

    fun updatePreview() {
        // Nothing is updated until bind has registered subscriptions, so updateScene before the
        // first bind only stores the scene. bind calls this again once its handlers exist.
        if (disposables.size() != 0) {
            properties.title = scene.name

            val path = ScenePreviewGenerator.getPreviewPath(context, scene.id.toString())
            // The preview file is generated on demand when it is missing, so the decode below has
            // a file to read.
            if (!File(path).exists()) {
                ScenePreviewGenerator.saveScenePreview(context, scene)
            }

            // Each path is decoded only once. Later calls, including those for an updated scene
            // with the same id, reuse the cached color.
            if (!previewColors.containsKey(path)) {
                val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())

                // Samples the middle of the bottom row. For example, a 200x100 bitmap gives pixel
                // (100, 99).
                val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height - 1)
                previewColors[path] = pixel
            }

            properties.lightColor = previewColors[path] ?: Color.TRANSPARENT
            properties.imagePath = path
        }
    }

    fun updateScene(scene: Scene) {
        this.scene = scene
        updatePreview()
    }

    companion object {
        /**
         * Keyed by preview file path and shared by every SceneItem. Nothing here ever removes
         * entries.
         */
        private val previewColors: HashMap<String, Int> = HashMap()
    }
}
