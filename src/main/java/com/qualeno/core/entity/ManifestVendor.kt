/*
 * A vendor's name and its products, keyed by a Long identifier.
 */
package com.qualeno.core.entity

data class ManifestVendor(
    val name: String,
    val products: Map<Long, ManifestProduct>,
)
