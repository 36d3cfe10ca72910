/*
 * Keeps the app's scenes, curated themes and colour palette in memory and syncs them with the
 * cloud through one CloudColourDataService built from the constructor arguments. On construction
 * it fills scenes and themes from the service's cache, and later loadScenes/loadThemes replace
 * them with server data. Scene edits and deletes change the local map at once and restore the
 * captured old scene if the request fails; listeners hear about bulk reloads and about each
 * create, edit or delete result. apply turns a scene's stored values into zone, tile, colour and
 * power commands for each light it targets.
 */
package com.qualeno.core.entity.scenes

import com.qualeno.core.cloud.CloudColourDataService
import com.qualeno.core.cloud.CloudRequestManager
import com.qualeno.core.cloud.FullColor
import com.qualeno.core.cloud.Palette
import com.qualeno.core.cloud.ThemeItem
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.IDeviceStorage
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.command.SetTileColor64Command
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.entity.command.UpdatePowerStateCommand
import com.qualeno.core.entity.command.UpdateZoneColorCommand
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.util.Log
import io.reactivex.Scheduler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min
import okhttp3.Call
import retrofit2.Response

class SceneManager(requestManager: CloudRequestManager, callFactory: Call.Factory) {
    /**
     * Keyed by scene id, so a later scene with the same id replaces the earlier one.
     */
    private val scenes = ConcurrentHashMap<LUID, Scene>()

    val themes: MutableList<ThemeItem> = ArrayList()
    val palette: Palette = Palette()

    private val listeners = CopyOnWriteArrayList<OnSceneUpdatedListener>()
    private val cloudColourDataService: CloudColourDataService =
        CloudColourDataService(requestManager, callFactory)

    /**
     * Builds a new sorted list on every read, ordered by lowercased name; scenes with a null name
     * sort first.
     */
    val sortedScenes
        get() = scenes.values.sortedBy { it.name?.toLowerCase() }

    /**
     * Runs after the fields above are set, so the cache notification finds an empty listener list
     * and reaches nobody.
     */
    init {
        loadCachedScenes()
        loadCachedThemes()
    }

    private fun notifyListener() = listeners.forEach(OnSceneUpdatedListener::onScenesUpdated)
    fun addListener(listener: OnSceneUpdatedListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: OnSceneUpdatedListener) {
        listeners.remove(listener)
    }

    /**
     * A null list is a no-op, and scenes failing isValid are dropped without any notice.
     */
    @Synchronized
    private fun addValidScenes(list: List<CloudColourDataService.SceneItem>?) {
        list?.forEach {
            val scene = Scene(it)
            if (scene.isValid()) {
                addSceneInternal(scene)
            }
        }
    }

    private fun loadCachedScenes() {
        addValidScenes(cloudColourDataService.cachedScenes)
        notifyListener()
    }

    /**
     * Themes are replaced only when the cache holds curated themes, and the cached palette is used
     * only while the current palette is still empty, so it never overwrites colours already set.
     */
    fun loadCachedThemes() {
        if (cloudColourDataService.cachedThemes != null) {
            cloudColourDataService.cachedThemes?.curatedThemes?.let { lis ->
                themes.clear()
                themes.addAll(lis)
                if (themes.size > 1) {
                    themes.sortBy(ThemeItem::order)
                }
            }

            cloudColourDataService.cachedThemes?.palette?.let { lis ->
                if (palette.isEmpty) {
                    palette.replace(lis)
                }
            }
        }
    }

    /**
     * Clearing first means scenes gone from the server also vanish locally; clear and add are
     * separate locked calls, so a reader may briefly see an empty map.
     */
    fun loadScenes(scheduler: Scheduler) {
        cloudColourDataService.getScenes(scheduler, { lis ->
            clearScenesInternal()
            addValidScenes(lis)
            notifyListener()
        })
    }

    /**
     * Sanitizes and sorts the given palette, copies it into the shared one, then uploads a
     * snapshot list; the two callers below pass the shared palette itself.
     */
    fun updatePalette(scheduler: Scheduler, updatedPalette: Palette) {
        updatedPalette.sanitizeAndSortColors()
        palette.replace(updatedPalette)
        cloudColourDataService.updatePalette(scheduler, palette.colors.toList(), {})
    }

    /**
     * The colour is appended at the end; updatePalette then sorts it into place before uploading.
     */
    fun addColorToPalette(scheduler: Scheduler, color: HSBKColor) {
        palette.colors.add(FullColor(color))
        Log.w("Add a colour to the palette, it now has ${palette.colors.size} elements")
        updatePalette(scheduler, palette)
    }

    /**
     * An index at or past the end is ignored and nothing is uploaded.
     */
    fun removeColorFromPalette(scheduler: Scheduler, index: Int) {
        if (index < palette.colors.size) {
            palette.colors.removeAt(index)
            updatePalette(scheduler, palette)
        }
    }

    /**
     * Unlike the cached load, a server palette always replaces the current one and is sanitized
     * after the copy.
     */
    fun loadThemes(scheduler: Scheduler, currentLanguage: String) {
        cloudColourDataService.getThemes(scheduler, currentLanguage, { content ->
            content.curatedThemes?.let { themes ->
                this.themes.clear()
                this.themes.addAll(themes)
                if (this.themes.size > 1) {
                    this.themes.sortBy(ThemeItem::order)
                }
            }
            content.palette?.let { pal ->
                palette.replace(pal)
                palette.sanitizeAndSortColors()
                Log.w("Added ${pal.size} colours to palette")
            }

            Log.w("Found ${content.curatedThemes?.size} curated themes, ${content.customThemes?.size}, palette ${content.palette?.size}")
        })
    }

    /**
     * A NULL id, as given by obtainScene, means a new scene: the object the server returns, not
     * the local one, is added to the map. Otherwise the edit is applied locally straight away and
     * rolled back if the request fails.
     */
    @Synchronized
    fun updateScene(
        scheduler: Scheduler,
        scene: Scene,
        success: (CloudColourDataService.SceneItem) -> Unit,
        failure: (Throwable) -> Unit,
    ) {
        if (scene.id == LUID.NULL) {
            cloudColourDataService.createScene(scheduler, scene, { newScene ->
                addValidScenes(listOf(newScene))
                notifyListener()
                listeners.forEach { it.onSceneCreateResponse(true) }
                success(newScene)
            }, {
                listeners.forEach { it.onSceneCreateResponse(false) }
                failure(it)
            })

        } else {
            // Captured before the edit overwrites the entry, so a failed update restores the prior
            // scene; if none existed, the rollback adds nothing and the edited scene stays.
            val oldScene = getSceneInternal(scene.id)
            cloudColourDataService.updateScene(scheduler, scene, {
                listeners.forEach { it.onSceneEditResponse(true) }
                success(it)
            }, {
                // Restore the previous version of the scene when the update fails
                addSceneInternal(oldScene)
                listeners.forEach { it.onSceneEditResponse(false) }
                failure(it)
            })

            addSceneInternal(scene)
        }
    }

    /**
     * The scene leaves the map as soon as the request is issued and comes back only on failure;
     * onScenesUpdated is not fired here.
     */
    @Synchronized
    fun removeScene(
        scheduler: Scheduler,
        scene: Scene,
        success: (Response<Void>) -> Unit,
        failure: (Throwable) -> Unit,
    ) {
        val oldScene = getSceneInternal(scene.id)
        cloudColourDataService.deleteScene(scheduler, scene, {
            listeners.forEach { it.onSceneDeleteResponse(true) }
            success(it)
        }, { error ->
            addSceneInternal(oldScene)
            listeners.forEach { it.onSceneDeleteResponse(false) }
            failure(error)
        })
        removeSceneInternal(scene)
    }

    fun getScene(luid: LUID): Scene? {
        return getSceneInternal(luid)
    }

    /**
     * Lights the storage cannot find are skipped; for each light found, colour commands come first
     * and the power command last, and a null target or power state throws.
     */
    fun apply(deviceManager: IDeviceStorage, scene: Scene, duration: Long) {
        for (value in scene.getSceneEntityValues()) {
            val target = value.target!!
            deviceManager.getLight(target)?.let { light ->
                val brightnessRange =
                    DeviceCapabilities.brightnessSupportRange(light.vendorId, light.productId)
                // Zones take precedence over tile frame buffers, and both over a single colour, so
                // at most one kind of colour command is sent per light. A light without zones comes
                // back from the cloud with an empty zone list, and takes the single colour.
                if (!value.zones.isNullOrEmpty()) {
                    for (zone in value.zones!!) {
                        // When the scene turns the light off, clamp the brightness to the device's supported range
                        if (value.powerState == PowerState.OFF) {
                            val newColor = HSBKColor(
                                zone.color!!.hue,
                                zone.color!!.saturation,
                                min(brightnessRange.max, max(
                                    brightnessRange.min, zone.color!!.brightness
                                )),
                                zone.color!!.kelvin
                            )

                            // Send the request as an APPLY and provide the start and end indices
                            UpdateZoneColorCommand(
                                light,
                                zone.rangeStart.toShort(),
                                newColor,
                                duration,
                                MultiZone.ApplicationRequest.APPLY,
                                zone.rangeEnd.toShort()
                            ).execute()
                        } else {
                            // Send the request as an APPLY and provide the start and end indices
                            UpdateZoneColorCommand(
                                light,
                                zone.rangeStart.toShort(),
                                zone.color!!,
                                duration,
                                MultiZone.ApplicationRequest.APPLY,
                                zone.rangeEnd.toShort()
                            ).execute()
                        }
                    }
                } else {
                    // One command per frame buffer, using its list position as the tile index; the
                    // scene's duration is not passed here.
                    if (value.tileFrameBuffers != null) {
                        //Set the custom effects

                        value.tileFrameBuffers?.forEachIndexed { index, buff ->
                            SetTileColor64Command(
                                light,
                                index, 1, 0, 0, 0, 8, buff.colors, 300, false, false
                            ).execute()

                        }
                    } else {
                        // With no zones, frame buffers or colour, only the power state is sent.
                        if (value.color != null) {
                            //Standard behaviour
                            UpdateColorCommand(
                                light,
                                value.color!!,
                                duration
                            ).execute()
                        }
                    }
                }
                UpdatePowerStateCommand(light, value.powerState!!, duration).execute()
            }
        }
    }


    /**
     * The local colours are cleared only inside the callback given to deletePalette.
     */
    fun deletePalette() {
        cloudColourDataService.deletePalette{
            palette.colors.clear()
        }
    }

    /**
     * Locked like the other helpers so that bulk adds in addValidScenes are not interleaved with
     * single changes.
     */
    @Synchronized
    private fun clearScenesInternal() {
        scenes.clear()
    }

    @Synchronized
    private fun removeSceneInternal(scene: Scene) {
        scenes.remove(scene.id)
    }

    @Synchronized
    private fun addSceneInternal(it: Scene?) {
        if (it != null) {
            scenes.put(it.id, it)
        }
    }

    @Synchronized
    private fun getSceneInternal(id: LUID?): Scene? {
        return if (id == null) null else scenes[id]
    }

    /**
     * onScenesUpdated follows bulk loads and successful creates; each response method reports
     * whether one create, edit or delete succeeded.
     */
    interface OnSceneUpdatedListener {
        fun onScenesUpdated()
        fun onSceneDeleteResponse(succeeded: Boolean)
        fun onSceneEditResponse(succeeded: Boolean)
        fun onSceneCreateResponse(succeeded: Boolean)
    }

    companion object {

        /**
         * Missing components become 0 and hue is rounded to a whole number, so a hue of 12.6
         * becomes 13.0.
         */
        fun createSanitizedColor(color: FullColor): FullColor {
            val hue = color.hue
            val saturation = color.saturation
            val brightness = color.brightness
            val kelvin = color.kelvin

            return FullColor(
                HSBKColor(
                    Math.round(hue ?: 0.0f).toFloat(),
                    saturation ?: 0.0f,
                    brightness ?: 0.0f,
                    kelvin ?: 0
                )
            )
        }

        /**
         * Returns a new list without changing the palette: hue ascending, then brighter first,
         * then more saturated first among equal hues; a null hue sorts first.
         */
        fun getSortedPaletteColors(palette: Palette) = palette.colors.sortedWith(
            compareBy(FullColor::hue)
                .thenByDescending(FullColor::brightness)
                .thenByDescending(FullColor::saturation)
        )

        /**
         * The NULL id makes updateScene create this scene on the server instead of editing one.
         */
        fun obtainScene(currentUserID: LUID) : Scene{
            return Scene(LUID.NULL, currentUserID)
        }
    }

}
