/*
 * Renders a scene's light colors into a small, randomly rotated, blurred PNG thumbnail, and saves,
 * loads and deletes it in app-internal storage by scene id. createPreview builds the bitmap, and
 * saveScenePreview writes it to the file from getPreviewFile. getPreview reads it back through
 * loadBitmap. Every file operation derives its path from getPreviewPath, so the id string must
 * match the one used when saving.
 */
package com.qualeno.app.scenes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.qualeno.app.util.ColorUtil
import com.qualeno.app.util.ImageUtil
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.model.HSBKColor
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random

/**
 * Creates and saves scene previews to disk.
 */
object ScenePreviewGenerator {

    /**
     * Side in pixels of the square canvas drawn by createPreview; the returned preview is smaller
     * after cropping.
     */
    private var previewSize = 40

    /**
     * Maps a flat light index to a grid cell; with 2 items per row, index 3 is row 1, column 1.
     */
    private fun rowIndex(i: Int, itemsPerRow: Int): Int = i / itemsPerRow
    private fun columnIndex(i: Int, itemsPerRow: Int): Int = i % itemsPerRow

    fun saveScenePreview(context: Context, scene: Scene) {
        // create bitmap preview
        val previewBitmap = createPreview(scene.getLightColors())

        // save preview
        val sceneFile = getPreviewFile(context, scene.id.toString())
        // Open or compress failures are printed and swallowed, so callers get no signal that
        // nothing was written; finally closes the stream either way.
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(sceneFile)
            previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns false both when no file exists and when File.delete fails.
     */
    fun deleteScenePreview(context: Context, sceneId: LUID): Boolean {
        val file = getPreviewFile(context, sceneId.toString())
        return if (file.exists()) {
            file.delete()
        } else false
    }

    private fun getPreviewFile(context: Context, sceneId: String): File {
        val sceneFilePath = getPreviewPath(context, sceneId)
        return File(sceneFilePath)
    }

    fun getPreviewPath(context: Context, sceneId: String): String {
        val internalStorageDir = context.filesDir
        return internalStorageDir.path + "scene-" + sceneId
    }

    fun getPreview(context: Context, sceneId: String): Bitmap? {
        val sceneFile = getPreviewFile(context, sceneId)
        return if (sceneFile.exists()) {
            loadBitmap(sceneFile)
        } else null
    }

    private fun loadBitmap(file: File): Bitmap? {
        var bitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = FileInputStream(file)
            // decodeStream returns null rather than throwing on undecodable data, so only a
            // missing file reaches the catch and getPreview then yields null.
            bitmap = BitmapFactory.decodeStream(fileInputStream, null, options)

        } catch (e1: FileNotFoundException) {
            e1.printStackTrace()
        } finally {
            try {
                fileInputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return bitmap
    }

    fun createPreview(lightColors: List<HSBKColor>): Bitmap {
        val bitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val lightsCount = lightColors.size

        // For 4 lights itemsPerRow and numRows are both 2, giving 20 by 20 cells. For 3 lights
        // itemsPerRow is 2 and numRows truncates 1.5 to 1, giving cells 20 wide and 40 tall. With
        // no colors the loop below draws nothing.
        val itemsPerRow = Math.ceil(Math.sqrt(lightsCount.toDouble())).toInt()
        val numRows = (lightsCount.toFloat() / itemsPerRow).toInt()

        // rotate the canvas only if there is more than one square
        if (lightsCount > 1) {
            // Translating to the center first makes the random rotation pivot there, so repeated
            // calls for the same colors give different images.
            canvas.translate(previewSize.toFloat() / 2, previewSize.toFloat() / 2)
            val rotationDegrees = Random().nextInt(360).toFloat()
            canvas.rotate(rotationDegrees)
            canvas.translate((previewSize.toFloat() / 2) * -1, (previewSize.toFloat() / 2) * -1)
        }

        val paint = Paint()

        val cellHeight = previewSize.toFloat() / numRows
        val cellWidth = previewSize.toFloat() / itemsPerRow

        val lightsCountMinusOne = lightColors.size

        for (i in 0 until lightsCountMinusOne) {
            var rectF: Rect
            // for an odd count above one, the last light gets a centered square instead of a grid cell
            if (lightsCount == 1 || lightsCount % 2 == 0 || i < lightsCount - 1) {
                val rowIndex = rowIndex(i, itemsPerRow)
                val colIndex = columnIndex(i, itemsPerRow)

                val left = cellWidth * colIndex
                val top = cellHeight * rowIndex
                rectF = Rect(left.toInt(), top.toInt(), (left + cellWidth).toInt(), (top + cellHeight).toInt())
            } else {
                // For 3 lights this gives left 20 - 20/4 = 15 and top 13, with sides of 40/3, so
                // Rect(15, 13, 28, 26).
                val left = previewSize.toFloat() / 2 - cellWidth / 4
                val top = previewSize.toFloat() / 3
                rectF = Rect(left.toInt(), top.toInt(), (left + previewSize.toFloat() / 3).toInt(), (top + previewSize.toFloat() / 3).toInt())
            }
            paint.color = ColorUtil.hsbkToColor(lightColors[i], 0.4f, 1.0f)
            canvas.drawRect(rectF, paint)
        }

        // Crops the 28 by 28 region from (10, 10) to (38, 38) of the 40 pixel canvas, then blurs
        // only that crop with radius 10.
        var scaledBitmap = Bitmap.createBitmap(bitmap, 10, 10, previewSize - 12, previewSize - 12)
        var blurRadius = 10
        scaledBitmap = ImageUtil.blurBitmap(scaledBitmap, blurRadius)

        return scaledBitmap

    }
}
