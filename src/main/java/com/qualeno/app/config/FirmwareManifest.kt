/*
 * Loads firmware build data from a manifest into LatestFirmwareBuild, DeviceCapabilities and
 * ProductRegistry, first from a cached copy under filesDir or else from the bundled asset, then
 * refreshes it in the background. A manifest file holds a data URL on its first line and a Base64
 * signature on its second, and the data file is stored under filesDir at that URL's path. The
 * background job binds to an already running service and fetches user tags through its client. It
 * then downloads the manifest and its data to .tmp files and promotes both only after the RSA
 * signature check and a successful parse.
 */
package com.qualeno.app.config

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.qualeno.app.list.remotecontent.RemoteContentManager
import com.qualeno.app.util.AppPreferences
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.JsonManifest
import com.qualeno.core.entity.ProductRegistry
import com.qualeno.core.tags.UserTags
import com.qualeno.core.util.Log
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import com.qualeno.ota.FirmwareFileHelper
import com.qualeno.ota.LatestFirmwareBuild
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URL
import java.util.concurrent.TimeUnit

object FirmwareManifest {
    /**
     * Setting (default preferences) with the address of the manifest; empty or missing means the
     * hosted one.
     */
    const val MANIFEST_URL_KEY = "firmware_manifest_url"

    /**
     * The query-time suffix changes the URL on each call, but toLocalPath uses only the path,
     * which excludes the query, so the cache file name stays stable.
     */
    fun manifestUrl(context: Context) = URL((PreferenceManager.getDefaultSharedPreferences(context).getString(MANIFEST_URL_KEY, null)
            .takeUnless { it.isNullOrEmpty() } ?: "https://hosted.lifx.co/firmware/manifest") + RemoteContentManager.getQueryTimeSuffix())

    /**
     * Asset read when loadCachedManifest returns false; its own parse result is ignored.
     */
    private var bundledManifestPath = "firmware/firmware.manifest"


    /**
     * Built with one hour in milliseconds; refreshFirmwareCapabilities does nothing when tryPass
     * refuses.
     */
    private val refreshGuard = GuardByMinimumTimePassed(TimeUnit.HOURS.toMillis(1))

    @JvmStatic
    fun refreshFirmwareCapabilities(context: Context) {
        if (refreshGuard.tryPass()) {
            // A manifest URL path of /a/b maps to filesDir/a/b.
            val manifest = File(context.filesDir, manifestUrl(context).toLocalPath())

            if (!loadCachedManifest(manifest, context)) {
                context.assets.open(bundledManifestPath).loadManifest()
            }

            val originalUserTags = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(UserTags.userTagsKey, setOf())
            // Publishes the stored tags at once; the background job replaces them once the web
            // request finishes or fails.
            UserTags.tags = originalUserTags

            // The callable only starts the inner subscription on an io thread; the Disposable it
            // returns is emitted and ignored.
            Observable.fromCallable {

                // bind to the service without starting it
                Observable.create<ServiceBindInfo<LifxService>> { observer ->
                    val connection = ObservableServiceConnection(observer, LifxService::class.java)
                    val intent = Intent(context, LifxService::class.java)
                    // Flag 0 does not create the service, so this binding only connects while the
                    // service is running.
                    context.bindService(intent, connection, 0)
                    // take(1) disposes upstream after the first emission, which runs this and
                    // releases the binding once the client has been delivered.
                    observer.setCancellable { context.unbindService(connection) }
                }
                        .take(1)
                        .observeOn(Schedulers.io())
                        .subscribe {
                            // A bind result without a client ends the job here, leaving tags and
                            // manifest untouched.
                            val client = it.value?.client ?: return@subscribe
                            var webTags: Set<String>?
                            var input: String? = null
                            try {
                                // grab tags over the api
                                val url = "${client.cloudEndpoint}/tags/v1/".let (::URL)
                                input = url.openConnection().apply {
                                    setRequestProperty("Authorization", "Bearer ${client.authenticationManager.authenticationKey}")
                                    setRequestProperty("Connection", "close")
                                    connect()
                                }.getInputStream().reader().readText()
                                webTags = (Gson().fromJson(input, List::class.java) as List<String>).toSet()
                            } catch (ex: Exception) {
                                // Any failure, from network to a response that is not a JSON
                                // array, keeps the current tags; input is still null if the
                                // request itself failed.
                                Log.w("error parsing $input")
                                webTags = UserTags.tags
                            }
                            try {
                                manifest.parentFile.mkdirs()

                                // Downloading to a sibling .tmp file keeps a failed or partial
                                // download from overwriting the cached manifest.
                                val tmpManifest = manifest.parentFile.resolve("${manifest.name}.tmp")
                                manifestUrl(context).downloadManifest(tmpManifest)

                                val tuple = tmpManifest.parseManifestFile()

                                if(tuple != null) {
                                    val tmpData = File(context.filesDir, tuple.first.toLocalPath())
                                    // When data already exists at this path, download,
                                    // verification and promotion are all skipped.
                                    if (!tmpData.exists()) {
                                        val firmwareFile = File(context.filesDir, "${tuple.first.toLocalPath()}.tmp")
                                        firmwareFile.parentFile.mkdirs()
                                        tuple.first.downloadManifest(firmwareFile)

                                        val v = FileVerifier(context.assets.open("firmware/manifest_cert.pem"))

                                        // The && short-circuit parses the data only after the
                                        // signature verifies, and that parse also applies the new
                                        // data in memory.
                                        if (v.verify("SHA256withRSA", firmwareFile.inputStream(), Base64.decode(tuple.second, Base64.DEFAULT).inputStream()) &&
                                                firmwareFile.inputStream().loadManifest()) {
                                            tmpManifest.renameTo(manifest) //promote the manifest file since we have verified the data
                                            firmwareFile.renameTo(tmpData) //promote the data file
                                        } else {
                                            firmwareFile.delete()
                                        }
                                    }
                                }
                            } catch (ex: Exception) {
                                val sw = StringWriter()
                                ex.printStackTrace(PrintWriter(sw))
                                val exceptionAsString = sw.toString()
                                // Any exception in the manifest step is reported as a full stack
                                // trace through the client's generic event log.
                                client.logGenericEvent("FirmwareManifestFailure", exceptionAsString, AppPreferences.getUserAgent(), AppPreferences.getDeviceInfo())
                            } finally {
                                // Runs whether or not the manifest step failed, so tags are
                                // persisted and published independently of it.
                                if (webTags != null) {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(UserTags.userTagsKey, webTags).apply()
                                    UserTags.tags = webTags
                                }
                            }
                        }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
        }
    }

    /**
     * Returns true only when the manifest exists, its first line is a URL, the data file at that
     * URL's path exists, and the data parses.
     */
    fun loadCachedManifest(manifest: File, context: Context) : Boolean {
        if (manifest.exists()) {
            val tuple = manifest.parseManifestFile()
            if (tuple != null) {
                val localManifest = File(context.filesDir, tuple.first.toLocalPath())
                if (localManifest.exists()) {
                    return localManifest.inputStream().loadManifest()
                }
            }
        }
        return false
    }

    fun File.parseManifestFile() : Pair<URL, String?>? {
        // Reads the whole file; callers check that it exists first, since readLines throws on a
        // missing file.
        val lines = readLines()
        return lines.firstOrNull()?.let {
            try {
                // An empty file gives null from firstOrNull, a malformed first line gives null
                // from the catch, and a missing second line gives a null signature.
                URL(it) to lines.getOrNull(1)
            } catch(ex: Exception) {
                null
            }
        }
    }

    /**
     * Drops the leading slash so the result resolves relative to filesDir, e.g. /x/y.json becomes
     * x/y.json.
     */
    fun URL.toLocalPath() = path.substring(1)

    /**
     * newOutputStream comes from FirmwareFileHelper; the whole response body is copied into the
     * file.
     */
    fun URL.downloadManifest(file: File) = with(FirmwareFileHelper) {
        openConnection().apply {
            setRequestProperty("Connection", "close")
            connect()
        }.getInputStream().copyTo(file.newOutputStream())
    }

    /**
     * Only JsonSyntaxException yields false; I/O errors propagate. A blank body makes Gson return
     * null, which clears all three targets and still returns true.
     */
    fun InputStream.loadManifest() : Boolean {
        use {
            try {
                val firmwareBuilds = Gson().fromJson(reader().readText(), JsonManifest::class.java)
                LatestFirmwareBuild.setFirmwares(firmwareBuilds?.firmwares)
                DeviceCapabilities.vendors = firmwareBuilds?.vendors
                ProductRegistry.vendors = firmwareBuilds?.vendors
                return true
            } catch (ex: JsonSyntaxException) {
                return false
            }
        }
    }
}
