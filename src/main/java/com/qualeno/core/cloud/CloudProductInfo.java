/*
 * Plain data holder for a product id and vendor id; Gson fills them from the JSON keys product_id
 * and vendor_id, and both stay zero when a key is absent.
 */
package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

public final class CloudProductInfo {

    @SerializedName("product_id")
    private long productID;

    @SerializedName("vendor_id")
    private long vendorID;

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getVendorID() {
        return vendorID;
    }

    public void setVendorID(long vendorID) {
        this.vendorID = vendorID;
    }
}
