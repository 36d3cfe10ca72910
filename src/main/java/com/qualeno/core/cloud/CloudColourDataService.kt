/*
 * Talks to the cloud's scene and theme endpoints and converts local scenes into the JSON shapes
 * those endpoints use. Each public call reads the stored credentials, sends a "Bearer" token
 * through the Retrofit interface on the io scheduler, and hands the result to a callback on the
 * caller's scheduler. Scene and theme downloads also save their JSON through the cloud
 * configuration, and cachedScenes and cachedThemes parse that saved JSON again later. SceneItem,
 * Device, Zone, ZoneState, Color and TileChain are Gson-annotated models built from a Scene for
 * upload.
 */
package com.qualeno.core.cloud

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.command.ReactiveCommand
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.util.Log
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * Remote data service for colour data including scenes and palettes.
 */
class CloudColourDataService(private val mRequestManager: CloudRequestManager,
                             callFactory: Call.Factory)
{
    /**
     * Built once per instance from the request manager's base URL, so every request here goes
     * through the same call factory and Gson and RxJava2 adapters.
     */
    private val remoteColourDataService = let {
        val retrofit = Retrofit.Builder()
                .baseUrl(mRequestManager.baseURL)
                .callFactory(callFactory)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(RemoteColourDataService::class.java)

        RemoteColourDataServiceImpl(mRequestManager.baseURL, callFactory, retrofit)
    }

    interface RemoteColourDataService {

        @GET("scenes/v2")
        fun scenes(@Header("Authorization") auth: String): Single<List<SceneItem>>

        @Headers("Content-Type: application/json")
        @POST("scenes/v2")
        fun createScene(
                @Header("Authorization") auth: String,
                @Body scene: SceneItem): Single<SceneItem>

        @PUT
        fun updateScene(
                @Url url: String,
                @Header("Authorization") auth: String,
                @Body scene: SceneItem): Single<SceneItem>

        /**
         * Because the type is Response<Void>, the RxJava2 adapter emits the response for any HTTP
         * status and signals onError only for transport or conversion failures, so callers must
         * check isSuccessful themselves.
         */
        @DELETE
        fun deleteScene(
                @Url url: String,
                @Header("Authorization") auth: String):
                Observable<Response<Void>>

        @GET("themes/v1")
        fun themes(
                @Header("Authorization") auth: String,
                @Header("Accept-Language") currentLanguage: String): Single<ThemeContent>

        @Headers("Content-Type: application/json")
        @PUT("themes/v1/palette")
        fun updatePalette(
                @Header("Authorization") auth: String,
                @Body palette: Palette): Single<List<FullColor>>

        @DELETE("themes/v1/palette")
        fun deletePalette(
                @Header("Authorization") auth: String):
                Observable<Response<Void>>
    }

    /**
     * Forwards every interface method to delegate; the default builds its own Retrofit from
     * baseUrl, but the enclosing class passes a ready-made one.
     */
    class RemoteColourDataServiceImpl(
        val baseUrl: String,
        callFactory: Call.Factory,
        private val delegate: RemoteColourDataService =
            run {
                Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callFactory(callFactory)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(RemoteColourDataService::class.java)
            }
    ) : RemoteColourDataService by delegate

    /**
     * Does nothing and never calls success when no credentials are stored; errors are only logged,
     * so callers get no failure signal.
     */
    fun getScenes(scheduler: Scheduler, success: (scenes: List<SceneItem>) -> Unit) {
        mRequestManager.cloudConfiguration.retrieveCredentials()?.run {
            val auth = "Bearer ${token}"
            remoteColourDataService.scenes(auth)
                    .subscribeOn(Schedulers.io())
                    .observeOn(scheduler)
                    .subscribe({
                        // The raw JSON is stored before success runs, so a callback that reads
                        // cachedScenes already sees this list.
                        mRequestManager.cloudConfiguration.storeUserScenes(Gson().toJson(it))
                        success(it)
                    },
                    {
                        Log.e("failed to retrieve device data from cloud due to : $it")
                    })
        }
    }

    fun getThemes(scheduler: Scheduler, currentLanguage: String, success: (themes: ThemeContent) -> Unit) {
        Log.w("getThemes called")
        // Same flow as getScenes, with the language sent in the Accept-Language header; the result
        // is cached through storeUserThemes.
        mRequestManager.cloudConfiguration.retrieveCredentials()?.run {
            val auth = "Bearer ${token}"
            remoteColourDataService.themes(auth, currentLanguage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(scheduler)
                    .subscribe({
                        mRequestManager.cloudConfiguration.storeUserThemes(Gson().toJson(it))
                        Log.w("getThemes returned")
                        success(it)
                    },
                    {
                        Log.e("failed to retrieve device data from cloud due to : $it")
                    })
        }
    }

    /**
     * The palette is rebuilt from colorsList, so the request carries exactly those colours in
     * their order.
     */
    fun updatePalette(scheduler: Scheduler, colorsList: List<FullColor>, success: (palette: List<FullColor>) -> Unit) {
        val palette = Palette()
        palette.colors.clear()
        palette.colors.addAll(colorsList)
        // The elvis return leaves the function silently when there are no credentials, before any
        // request is made.
        val auth = "Bearer ${mRequestManager.cloudConfiguration.retrieveCredentials()?.token ?: return}"
        remoteColourDataService.updatePalette(auth, palette)
                .subscribeOn(Schedulers.io())
                .observeOn(scheduler)
                .subscribe(
                        {
                            Log.w("update palette returned ${it.size} elements")
                            success(it)
                        },
                        {
                            it.printStackTrace()
                            Log.e("failed to update palette due to : $it")
                        })
    }

    /**
     * Results are observed on ReactiveCommand.scheduler, not on a caller-supplied scheduler;
     * success runs only for a 2xx response.
     */
    fun deletePalette(success: () -> Unit) {
        val auth = "Bearer ${mRequestManager.cloudConfiguration.retrieveCredentials()?.token ?: return}"
        remoteColourDataService.deletePalette(auth)
                .subscribeOn(Schedulers.io())
                .observeOn(ReactiveCommand.scheduler)
                .subscribe(
                        {
                            if (it.isSuccessful) {
                                Log.w("deleted palette")
                                success()
                            } else {
                                Log.e("failed to delete palette due to : ${it.code()}")
                            }
                        },
                        {
                            it.printStackTrace()
                            Log.e("failed to delete palette due to : $it")
                        })
    }

    /**
     * Unlike getScenes, errors reach the failure callback; with no credentials neither callback
     * runs.
     */
    fun createScene(scheduler: Scheduler, scene: Scene, success: (sceneItem: SceneItem) -> Unit, failure: (error: Throwable) -> Unit) {
        mRequestManager.cloudConfiguration.retrieveCredentials()?.run {
            remoteColourDataService.createScene("Bearer $token", SceneItem(scene))
                    .subscribeOn(Schedulers.io())
                    .observeOn(scheduler)
                    .subscribe(
                            {
                                success(it)
                            },
                            {
                                failure(it)
                            })
        }
    }

    fun updateScene(scheduler: Scheduler, scene: Scene, success: (sceneItem: SceneItem) -> Unit, failure: (error: Throwable) -> Unit) {
        // The id is formatted with dashes, which gives a relative URL "scenes/v2/<uuid>" that
        // Retrofit resolves against the base URL.
        val relativeUrl = String.format("scenes/v2/%s", scene.id.toStringWithDashes())
        mRequestManager.cloudConfiguration.retrieveCredentials()?.run {
            remoteColourDataService.updateScene(relativeUrl, "Bearer $token", SceneItem(scene))
                    .subscribeOn(Schedulers.io())
                    .observeOn(scheduler)
                    .subscribe(
                            {
                                success(it)
                            },
                            {
                                failure(it)
                            })
        }
    }

    /**
     * success receives the raw Response for any HTTP status, so a 404 arrives in success, not in
     * failure.
     */
    fun deleteScene(scheduler: Scheduler, scene: Scene, success: (Response<Void>) -> Unit, failure: (error: Throwable) -> Unit) {
        val relativeUrl = String.format("scenes/v2/%s", scene.id.toStringWithDashes())
        mRequestManager.cloudConfiguration.retrieveCredentials()?.run {
            remoteColourDataService.deleteScene(relativeUrl, "Bearer $token")
                    .subscribeOn(Schedulers.io())
                    .observeOn(scheduler)
                    .subscribe(
                            {
                                success(it)
                            },
                            {
                                failure(it)
                            })
        }
    }

    /**
     * Parses the cached scene list JSON; returns null if it is malformed.
     */
    private fun parseScenes(sceneCache: String): List<SceneItem>? {
        try {
            // The anonymous TypeToken subclass keeps the generic ArrayList<SceneItem> type that
            // erasure would otherwise lose, so Gson builds SceneItem elements.
            val listType = object : TypeToken<ArrayList<SceneItem>>() {

            }.type
            // Any JsonSyntaxException or JsonParseException is printed and the method falls
            // through to return null.
            return Gson().fromJson(sceneCache, listType)
        } catch (exception: JsonSyntaxException) {
            exception.printStackTrace()
        } catch (exception: JsonParseException) {
            exception.printStackTrace()
        }
        return null
    }

    private fun parseThemes(themeCache: String): ThemeContent? {
        try {
            val listType = object : TypeToken<ThemeContent>() {

            }.type
            return Gson().fromJson(themeCache, listType)
        } catch (exception: JsonSyntaxException) {
            exception.printStackTrace()
        } catch (exception: JsonParseException) {
            exception.printStackTrace()
        }
        return null
    }

    /**
     * Returns an empty list when there is no configuration or no stored cache, and null only when
     * the stored JSON fails to parse.
     */
    val cachedScenes: List<SceneItem>? get() {
        if (mRequestManager.cloudConfiguration == null) {
            return listOf()
        }
        val sceneCache = mRequestManager.cloudConfiguration.retrieveUserScenes()
        return if (sceneCache != null) parseScenes(sceneCache) else listOf()
    }

    /**
     * Unlike cachedScenes, yields null both when nothing is cached and when parsing fails.
     */
    val cachedThemes: ThemeContent? get() {
        var themes: ThemeContent? = null
        if (mRequestManager.cloudConfiguration != null) {
            val themesCache = mRequestManager.cloudConfiguration.retrieveUserThemes()
            themes = themesCache?.run {
                parseThemes(themesCache)
            }
        }
        return themes
    }

    // cloud format scene
    inner class SceneItem(scene: Scene) {
        @SerializedName("uuid")
        val uuid: String = scene.id.toStringWithDashes()

        @SerializedName("name")
        val name: String? = scene.name

        @SerializedName("account")
        val account: Account = Account(scene.ownerID)

        @SerializedName("devices")
        var devices: Array<Device?> = arrayOfNulls(scene.sceneEntities.size)

        init {
            var i = 0
            // Devices follow the iteration order of sceneEntities.values; for three entities they
            // land at indexes 0, 1 and 2.
            for (entity in scene.sceneEntities.values) {
                devices[i] = Device(entity)
                i++
            }
        }
    }

    /**
     * When luid is null, uuid stays null and Gson's default settings omit it from the JSON.
     */
    inner class Account(luid: LUID?) {
        @SerializedName("uuid")
        var uuid: String? = luid?.toStringWithDashes()
            private set
    }

    inner class Device {

        /**
         * Missing values get defaults: an empty serial number when there is no target and
         * PowerState.UNKNOWN when there is no power state.
         */
        constructor(entity: Scene.SceneEntity) {
            this.serialNumber = entity.target?.serialNumber ?: ""
            this.power = entity.powerState?.toCloudString() ?: PowerState.UNKNOWN.toString()
            // Brightness is stored apart from Color because Color holds only hue, saturation and
            // kelvin; both stay null when the entity has no colour.
            entity.color?.let {
                brightness = it.brightness
                color = Color(it)
            }
            // zones is always set, as an empty array when the entity has no zones, while chain
            // stays null when there are no frame buffers.
            val zones = ArrayList<Zone>()
            entity.zones?.forEach {
                val z = Zone()
                z.startIndex = it.rangeStart
                z.endIndex = it.rangeEnd
                val state = ZoneState()
                it.color?.let {
                    state.brightness = it.brightness
                    state.color = Color(it)
                }
                z.state = state
                zones.add(z)
            }
            this.zones = zones.toTypedArray()
            entity.tileFrameBuffers?.let {
                val chains = ArrayList<TileChain>()
                // Each frame buffer becomes one chain whose index is its position in
                // tileFrameBuffers.
                it.forEachIndexed { index, frameBuffer ->
                    val chain = TileChain()
                    chain.index = index
                    chain.width = frameBuffer.width
                    // The nested colour collections are joined in order into one flat array; two
                    // inner lists of 3 colours give 6 entries, and width lets the receiver split
                    // them again.
                    chain.colors = frameBuffer.colors.map {
                        it.map {
                            FullColor(it)
                        }
                    }.flatMap { it }
                            .toTypedArray()
                    chains.add(chain)
                }
                this.chain = chains.toTypedArray()
            }
        }

        @SerializedName("serial_number")
        val serialNumber: String

        @SerializedName("power")
        val power: String

        @SerializedName("brightness")
        var brightness: Float? = null
            private set

        @SerializedName("color")
        var color: Color? = null
            private set

        @SerializedName("zones")
        var zones: Array<Zone>
            private set

        @SerializedName("chain")
        var chain: Array<TileChain>? = null
            private set
    }

    /**
     * Holds brightness apart from colour, mirroring the Device fields, for each zone range.
     */
    inner class ZoneState {
        @SerializedName("brightness")
        var brightness: Float? = null

        @SerializedName("color")
        var color: Color? = null

        /**
         * The JvmName gives Java callers the accessor getHSBKColor.
         */
        @get:JvmName("getHSBKColor")
        val hsbkColor: HSBKColor
            get() {
                // Inside run, brightness resolves to ZoneState.brightness because Color has none;
                // missing parts default to 0, so a colour with hue 120 and no other values gives
                // HSBKColor(120, 0, 0, 0).
                return color?.run {
                    HSBKColor(
                            hue ?: 0f,
                            saturation ?: 0f,
                            brightness ?: 0f,
                            kelvin ?: 0)
                } ?: run {
                    // With no colour at all the result is all zeros rather than null.
                    HSBKColor(
                            0f,
                            0f,
                            0f,
                            0)
                }
            }
    }

    /**
     * startIndex and endIndex are copied from the scene zone's rangeStart and rangeEnd without any
     * change.
     */
    inner class Zone {
        @SerializedName("start_index")
        var startIndex: Int? = null

        @SerializedName("end_index")
        var endIndex: Int? = null

        @SerializedName("state")
        var state: ZoneState? = null
    }

    inner class Color {
        /**
         * The HSBK brightness is dropped here; callers put it in the separate brightness field of
         * Device or ZoneState.
         */
        constructor(color: HSBKColor) {
            this.hue = color.hue
            this.saturation = color.saturation
            this.kelvin = color.kelvin
        }

        @SerializedName("hue")
        val hue: Float?

        @SerializedName("saturation")
        val saturation: Float?

        @SerializedName("kelvin")
        val kelvin: Int?
    }

    /**
     * colors holds the flattened frame buffer, and index and width are set by the Device
     * constructor.
     */
    inner class TileChain {
        @SerializedName("colors")
        var colors: Array<FullColor>? = null

        @SerializedName("index")
        var index: Int? = null

        @SerializedName("width")
        var width: Int? = null
    }
}
