/*
 * Builds display names for vendor and product ids from the shared vendors map.
 */
package com.qualeno.core.entity

enum class ProductRegistry(val id: Long) {
    VID_LIFX(1),
    PID_VIRTUAL_BULB(17),
    PID_EMULATOR(7);

    override fun toString(): String {
        return super.toString()
    }

    companion object {
        var vendors: Map<Long, ManifestVendor>? = null

        @JvmStatic
        fun getProductName(vendorId: Long?, productId: Long?): String {
            val vendor = vendors?.get(vendorId)
            val vendorName = vendor?.name ?: "?"
            val productName = vendor?.products?.get(productId)?.name ?: "?"
            // Unknown parts become "?". For example, a known vendor "X" with an unknown product
            // gives "X ?".
            return String.format("%s %s", vendorName, productName).trim { it <= ' ' }
        }
    }
}
