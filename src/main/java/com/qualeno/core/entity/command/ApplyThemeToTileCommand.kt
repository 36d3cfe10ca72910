/*
 * Sends a colour theme to the tiles of each light in a target, building one SetTileColor64Command
 * per device in the light's chain. create fans out per light, and style picks the path. SPREAD
 * fills each tile with one solid colour, cycling through the list. BLEND lays a pixel canvas over
 * the user-arranged tile positions, scatters one coloured point per tile-sized cell, and colours
 * each tile pixel from the nearest points. The canvas and its points are built once per light, so
 * neighbouring tiles sample the same points.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.MultiZoneDevice
import com.qualeno.core.entity.TileDeviceUserPositioning
import com.qualeno.core.extensions.parallelizeFlowable
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.sim.initializeColors2DArrays
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.Log
import io.reactivex.Flowable
import kotlin.math.abs
import kotlin.math.min

class ApplyThemeToTileCommand(
    private val target: LightTarget,
    private val hsbkColors: List<HSBKColor>,
    private val style: ThemeApplicationStyle,
    private val duration: Long,
    val acknowledge: Boolean = false,
    val requireResponse: Boolean = false
) : ReactiveCommand() {

    /**
     * Flowable.merge subscribes to every light's stream at once, so results from different lights
     * arrive interleaved rather than one light after another.
     */
    override fun create(): Flowable<ObservableResult> =
        Flowable.merge(target.lights.map(::updateLight))

    private fun updateLight(light: Light): Flowable<ObservableResult> =
        when (this.style) {
            ThemeApplicationStyle.BLEND -> applyBlendedThemeToLight(light)
            ThemeApplicationStyle.SPREAD -> applyThemeToLight(light)
        }

    private fun applyThemeToLight(light: Light): Flowable<ObservableResult> =
        light.deviceChain.mapIndexed { index: Int, _ ->
            if (hsbkColors.isEmpty()) {
                Log.w("Colours is empty")
            }
            // Colours repeat by chain position: five tiles and two colours give A, B, A, B, A.
            val color = hsbkColors[index % hsbkColors.size]
            getTileThemeCommand(light, index, color)
        }.parallelizeFlowable()

    /**
     * Fills one tile with a single colour as an 8 by 8 grid; unlike the overload below, it leaves
     * acknowledge and requireResponse to SetTileColor64Command's defaults.
     */
    private fun getTileThemeCommand(
        light: Light,
        index: Int,
        color: HSBKColor
    ): Flowable<ObservableResult> =
        SetTileColor64Command(
                light,
                index,
                1,
                0,
                0,
                0,
                8,
                initializeColors2DArrays(8, 8, color),
                duration
            ).create()

    private fun applyBlendedThemeToLight(light: Light): Flowable<ObservableResult> {

        // The first device sets the tile size for the whole canvas, and first() throws
        // NoSuchElementException on an empty chain.
        val ordered: List<MultiZoneDevice> = light.deviceChain
        val blendingCanvas =
            TileThemeCanvas(canvas(ordered), hsbkColors, ordered.first().width)

        // Each tile is addressed by its own device.index, not its list position, and receives its
        // part of the shared canvas taken at its user position.
        return ordered.map { device ->
                getTileThemeCommand(
                    light,
                    device.index,
                    1,
                    blendingCanvas.colorsForTile(
                        Pair(
                            device.userPositioning.xPosition,
                            device.userPositioning.yPosition
                        ),
                        device.width,
                        device.height
                    )
                )
            }
            .parallelizeFlowable()
    }

    private fun getTileThemeCommand(
        light: Light,
        directedDeviceStartIndex: Int,
        length: Int,
        colors: Array<Array<HSBKColor>>
    ): Flowable<ObservableResult> {
        return SetTileColor64Command(
            light,
            directedDeviceStartIndex,
            length,
            0,
            0,
            0,
            8,
            colors,
            duration,
            acknowledge,
            requireResponse
        ).create()
    }

    /**
     * User positions are tile centres in tile units; subtracting half a tile gives the tile's
     * minimum corner.
     */
    private fun origin(positioning: TileDeviceUserPositioning) =
        Pair(positioning.xPosition - 0.5f, positioning.yPosition - 0.5f)

    /**
     * Bounds take the tiles' minimum corners and add one tile on the max side so the far tile is
     * covered, then scale by the first tile's pixel size and truncate toward zero; tiles at x 0.5
     * and 1.5 with width 8 give xMin 0 and xMax 16.
     */
    private fun canvas(tiles: List<MultiZoneDevice>): TileCanvas {
        val tileWidth = tiles.first().width
        val tileHeight = tiles.first().height

        val xMin = tiles.fold(Float.MAX_VALUE) { accumulator, device ->
            if (origin(device.userPositioning).first < accumulator) origin(device.userPositioning).first else accumulator
        }
        val yMin = tiles.fold(Float.MAX_VALUE) { accumulator, device ->
            if (origin(device.userPositioning).second < accumulator) origin(device.userPositioning).second else accumulator
        }
        val xMax = tiles.fold(-Float.MAX_VALUE) { accumulator, device ->
            if (origin(device.userPositioning).first > accumulator) origin(device.userPositioning).first else accumulator
        } + 1.0f
        val yMax = tiles.fold(-Float.MAX_VALUE) { accumulator, device ->
            if (origin(device.userPositioning).second > accumulator) origin(device.userPositioning).second else accumulator
        } + 1.0f

        return TileCanvas(
            (xMin * tileWidth).toInt(),
            (yMin * tileHeight).toInt(),
            (xMax * tileWidth).toInt(),
            (yMax * tileHeight).toInt()
        )
    }

    /**
     * Pixel bounds of the whole tile arrangement; width and height are plain differences of those
     * bounds.
     */
    class TileCanvas(val xMin: Int, val yMin: Int, val xMax: Int, val yMax: Int) {
        fun height(): Int = yMax - yMin
        fun width(): Int = xMax - xMin
    }

    /**
     * The only caller here leaves shuffle at true, so BLEND output can differ from one call to the
     * next.
     */
    class TileThemeCanvas(
        val canvas: TileCanvas,
        colors: List<HSBKColor>,
        pixelWidth: Int,
        val shuffle: Boolean = true
    ) {
        /**
         * Caps how many nearest points are handed to generateColorWeighting for each pixel.
         */
        private val pointsToConsiderForColorBlending = 3
        private val colorPointsPerTile = 1

        data class TileThemeColorPoint(val color: HSBKColor, val point: Pair<Int, Int>)

        private val colorPoints: List<TileThemeColorPoint> = run {
            val colorPoints = ArrayList<TileThemeColorPoint>()

            val width = canvas.width()
            val height = canvas.height()

            /**
             * One point per tile-sized cell, with pixelWidth as the cell size on both axes: a 16
             * by 8 canvas with pixelWidth 8 gives 2 by 1 points, cells 8 pixels wide, and the
             * first point centred at xMin + 4.
             */
            val pointsWidth = (width * (colorPointsPerTile.toDouble() / pixelWidth)).toInt()
            val pointsHeight = (height * (colorPointsPerTile.toDouble() / pixelWidth)).toInt()
            val pointsWidthInPixels = width / pointsWidth
            val pointsHeightInPixels = height / pointsHeight

            var x = canvas.xMin +
                    pointsWidthInPixels / 2
            var y = canvas.yMin +
                    pointsHeightInPixels / 2

            val colorLine = ArrayList<TileThemeColorPoint>()

            for (index in 0 until pointsWidth * pointsHeight) {

                // With shuffle, each point moves anywhere within half a cell either side, bounds
                // included, and takes a random colour; without it, points sit on cell centres and
                // colours cycle by index.
                val colorX = if (shuffle) {
                    (x - pointsWidthInPixels / 2..x + pointsWidthInPixels / 2).random()
                } else {
                    x
                }
                val colorY = if (shuffle) {
                    (y - pointsHeightInPixels / 2..y + pointsHeightInPixels / 2).random()
                } else {
                    y
                }
                val color = if (shuffle) {
                    colors[(0 until colors.size).random()]
                } else {
                    colors[index % colors.size]
                }

                colorPoints.add(
                    TileThemeColorPoint(color, Pair(colorX, colorY))
                )
                colorLine.add(colorPoints.last())

                x += pointsWidthInPixels
                // Once x passes xMax, the walk returns to the first column and steps down one cell
                // row; in the 16-wide example x goes 4, then 12, then 20, which wraps.
                if (x > canvas.xMax) {
                    colorLine.clear()
                    x = canvas.xMin +
                            pointsWidthInPixels / 2
                    y += pointsHeightInPixels
                }

            }
            return@run colorPoints
        }

        /**
         * Walks the tile's pixels in canvas coordinates from its minimum corner; x advances on
         * each inner step and wraps after pixelWidth steps, which moves y down one row.
         */
        fun colorsForTile(
            center: Pair<Float, Float>,
            pixelWidth: Int,
            pixelHeight: Int
        ): Array<Array<HSBKColor>> {
            val originRelativeTileCenterX = center.first - 0.5f
            val originRelativeTileCenterY = center.second - 0.5f

            val startPixelWidth = (originRelativeTileCenterX * pixelWidth).toInt()
            val startPixelHeight = (originRelativeTileCenterY * pixelHeight).toInt()

            var x = startPixelWidth
            var y = startPixelHeight

            val pixelColors =
                initializeColors2DArrays(pixelHeight, pixelWidth)

            for (rowIndex in 0 until pixelWidth) {
                for (columnIndex in 0 until pixelHeight) {

                    val distanceFromPoints = colorPoints.map {
                        // Manhattan distance from this pixel to every colour point, sorted nearest
                        // first, so the work grows with points times pixels.
                        val distance = abs(it.point.first - x) + abs(it.point.second - y)
                        Pair(distance, it)
                    }.sortedBy { it.first }

                    val colorWeightings = generateColorWeighting(
                        distanceFromPoints,
                        min(pointsToConsiderForColorBlending, distanceFromPoints.size)
                    )

                    // The weighting list holds either the exact match or copies of the nearest
                    // point's colour, and HSBKColor.getAverageColor combines it into one value.
                    pixelColors[rowIndex][columnIndex] =
                        HSBKColor.getAverageColor(colorWeightings)
                    x++
                    if (x >= (startPixelWidth + pixelWidth)) {
                        x = startPixelWidth
                        y++
                    }

                }
            }
            return pixelColors
        }

        // A point exactly on the pixel wins outright; otherwise the nearest point is
        // repeated in proportion to the largest distance.
        private fun generateColorWeighting(
            distances: List<Pair<Int, TileThemeColorPoint>>,
            colorsToConsider: Int
        ): List<HSBKColor> {
            // Example: distances 2, 5 and 9 give totalDistance 9, taken from the full list and not
            // just the slice, so the weight is 9 / 2 = 4 copies of the nearest colour.
            val slice = distances.slice(0 until colorsToConsider)

            val zeros = distances.filter { it.first == 0 }
            if (zeros.isNotEmpty()) {
                return listOf(zeros.first().second.color)
            } else {
                val totalDistance = distances.fold(Int.MIN_VALUE) { max, distance ->
                    maxOf(max, distance.first)
                }

                val colorWithDistance = slice.firstOrNull()
                if (colorWithDistance != null) {
                    val weight = totalDistance / colorWithDistance.first
                    return (0 until weight).map { colorWithDistance.second.color }
                } else {
                    return emptyList()
                }
            }
        }
    }

}
