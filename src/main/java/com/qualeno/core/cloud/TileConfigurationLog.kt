/*
 * Builds a log record of type "tile_configuration" that carries the given source and body text.
 * Each float pair becomes a TileConfigurationPosition, kept in input order.
 */
package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName
import kotlin.Pair

class TileConfigurationLog constructor(sourceValue: String, bodyValue: String, positions: List<Pair<Float, Float>>) {

    @SerializedName("type")
    val type: String

    @SerializedName("attributes")
    val attributes: HashMap<String, Any> = HashMap()

    @SerializedName("source")
    val source: String

    @SerializedName("body")
    val body: String

    init {
        this.type = "tile_configuration"
        this.source = sourceValue
        this.body = bodyValue

        val transformedTilePositions = arrayListOf<TileConfigurationPosition>()
        for(position in positions)
        {
            transformedTilePositions.add(TileConfigurationPosition(position.first,position.second))
        }
        // The positions list is stored in the attributes map under the "tile_positions" key, so it
        // serializes nested inside "attributes"; an empty positions list still adds the key.
        this.attributes.put("tile_positions", transformedTilePositions)

    }
}
