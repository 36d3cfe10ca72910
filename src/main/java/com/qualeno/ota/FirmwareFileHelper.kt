/*
 * Prepares a firmware payload on local storage before an over-the-air update. If the release's
 * marker file is absent, the archive is copied from app assets or downloaded into a .tmp file.
 * Older files for the same firmware id are then deleted, the CRC32 is checked, the archive is
 * unzipped and it is renamed to the marker. Any failure is logged, sent to the client as a generic
 * event, and makes the method return false.
 */
package com.qualeno.ota

import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import com.qualeno.core.Client
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.FirmwareChannels
import com.qualeno.core.entity.FirmwareVersion
import com.qualeno.core.util.LogBuffer
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URL
import java.util.zip.CRC32
import java.util.zip.ZipFile

/**
 * Class that handles populating a local directory with the latest firmware build
 */
object FirmwareFileHelper {
    @JvmStatic
    fun prepareFirmwareForOta(context: Context, client: Client?, vendorId : Long, productId : Long, hostFirmwareVersion : FirmwareVersion?=null, wifiFirmwareVersion : FirmwareVersion?=null): Boolean {

        // A custom release takes precedence over the standard one; if neither exists for these
        // versions, nothing is prepared.
        val release = LatestFirmwareBuild.getCustomFirmwareRelease(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion) ?: LatestFirmwareBuild.getFirmwareRelease(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion) ?: return false

        try {
            val url = URL(release.url)

            val firmwareId = DeviceCapabilities.firmwareId(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion) ?: return false
            val path = payLoadDirectory(context, firmwareId)
            val assetFile = url.path.substring(1)
            val fileName = Uri.parse(release.url).lastPathSegment + "." + firmwareId

            val targetFile = File(path, fileName)

            targetFile.parentFile.createDir()
            FirmwareFileHelper.log("looking for firmware on $targetFile")
            // An existing marker means this payload was already prepared, so the method returns
            // true without touching any files.
            if (!targetFile.exists()) {
                val tmpFile = File(targetFile.path + ".tmp")
                if (context.assets.exists(assetFile)) {
                    FirmwareFileHelper.log("firmware payload is available on $assetFile")
                    context.assets.open(assetFile).copyTo(tmpFile.newOutputStream())
                } else {
                    FirmwareFileHelper.log("attempting to download $url")

                    // if its not available locally in assets, attempt to download it to datastore
                    val connection = (url.openConnection()).apply {
                        connect()
                    }

                    connection.getInputStream().copyTo(tmpFile.newOutputStream())
                    FirmwareFileHelper.log("copying firmware to tmp storage path $tmpFile")
                }

                // Deletes every file in the payload directory that ends in .firmwareId, which
                // covers markers of earlier releases for the same id; the .tmp file is kept.
                val oldFiles = File(path).listFiles(FileFilter { it.name.endsWith(".$firmwareId") })

                oldFiles.forEach {
                    FirmwareFileHelper.log("deleting old file : ${it.path}")
                    it.delete()
                }

                val crc = FileInputStream(tmpFile).crc32()

                // The manifest checksum is hexadecimal, so "1a" parses to 26 and is compared with
                // the unsigned 32-bit CRC value.
                if (crc.value != release.checksum.toLong(16)) {
                    FirmwareFileHelper.log("crc of firmware file ${crc.value} does not match manifest ${release.checksum}")

                    throw IllegalStateException("crc of firmware file ${crc.value} does not match manifest ${release.checksum}")
                }

                FirmwareFileHelper.log("extracting payload to $path")

                ZipFile(tmpFile).extractToPath(path)

                FirmwareFileHelper.log("renaming firmware")
                tmpFile.renameTo(targetFile)
                // Opening and closing a writer on the renamed file leaves it empty; later calls
                // read only whether it exists.
                OutputStreamWriter(FileOutputStream(targetFile), Charsets.UTF_8).close()
            }
            return true
        }
        catch (e:Exception)
        {
            FirmwareFileHelper.log("firmware prep failed : ${e.message}")
            val sw = StringWriter()

            e.printStackTrace(PrintWriter(sw))
            client?.logGenericEvent("FirmwareFileHelperFailure", sw.toString(), getAppVersionString(), getDefaultLogAttributes())

            return false
        }
    }

    /**
     * Payloads live under filesDir/otav2. Ids with the LCM family prefix, other than LCM1, get
     * their own subdirectory named after the id.
     */
    private fun payLoadDirectory(context: Context, firmwareId: String): String {
        return context.filesDir.path + "/otav2" + if (firmwareId.startsWith(FirmwareChannels.INSTANCE.getLCM_FAMILY_PREFIX()) && firmwareId != FirmwareChannels.INSTANCE.getLCM1()) "/" + firmwareId else ""
    }

    /**
     * Both streams are closed when the copy ends, even on failure.
     */
    fun InputStream.copyTo(outputStream: OutputStream) {
        val buffer = ByteArray(1024)
        return use { input ->
            outputStream.use {
                var read = input.read(buffer)
                while (read != -1) {
                    it.write(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
        }
    }

    /**
     * Reads the stream to its end in 1 KB chunks and closes it; the returned CRC32 covers every
     * byte read.
     */
    fun InputStream.crc32() : CRC32
    {
        val crc = CRC32()
        val buffer = ByteArray(1024)
        return use { input ->
            var read = input.read(buffer)
            while (read != -1) {
                crc.update(buffer, 0, read)
                read = input.read(buffer)
            }
            crc
        }
    }

    /**
     * An asset counts as present if it can be opened; any exception yields false.
     */
    fun AssetManager.exists(path: String): Boolean {
        try {
            open(path).close()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    fun File.newOutputStream(): FileOutputStream {
        if (!exists()) {
            createNewFile()
        }
        return FileOutputStream(this)
    }

    /**
     * Creates path if needed, then writes each file entry to path plus the entry name, closing the
     * zip whatever happens.
     */
    fun ZipFile.extractToPath(path: String) {
        File(path).createDir()

        useCompat {
            for (entry in entries()) {
                if (entry.isDirectory)
                    continue

                val outputFile = File(path, entry.name)
                // entries that would end up outside the target directory are skipped
                if (!outputFile.canonicalPath.startsWith(File(path).canonicalPath + File.separator))
                    continue

                getInputStream(entry).copyTo(outputFile.newOutputStream())
            }
        }
    }

    /**
     * Runs the block on the zip file and always closes it afterwards.
     */
    inline fun <R> ZipFile.useCompat(block: (ZipFile) -> R): R {
        // closed marks that the catch block already closed the zip, so finally does not close it a
        // second time. The original exception is rethrown even if that close fails.
        var closed = false
        try {
            return block(this)
        } catch (e: Exception) {
            closed = true
            try {
                close()
            } catch (closeException: Exception) {
            }
            throw e
        } finally {
            if (!closed) {
                close()
            }
        }
    }

    fun File.createDir() {
        // A path that already exists passes unchanged; a failed mkdirs raises IOException.
        if (!exists() && !mkdirs()) {
            throw IOException("could not create $path")
        }
    }

    /**
     * Device attributes attached to failure events, each value wrapped in a one-element list.
     */
    fun getDefaultLogAttributes(): HashMap<String,ArrayList<String>>
    {
        var map = HashMap<String,ArrayList<String>>()

        map["osVersion"] = arrayListOf(android.os.Build.VERSION.SDK_INT.toString())
        map["device"] = arrayListOf(android.os.Build.DEVICE)
        map["model"] = arrayListOf(android.os.Build.MODEL)
        map["brand"] = arrayListOf(android.os.Build.BRAND)
        map["manufacturer"] = arrayListOf(android.os.Build.MANUFACTURER)

        return map
    }

    /**
     * Always returns Android/(1.0)/(1).
     */
    fun getAppVersionString(): String {
        return String.format(
                "Android/(%s)/(%s)",
                "1.0",
                1)
    }

    fun log(message: String) {
        LogBuffer.w("OTA: ", message)
    }
}
