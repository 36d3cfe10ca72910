package com.qualeno.app.onboarding

import com.qualeno.core.entity.LUID

/**
 * Colons are dropped first, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
 */
fun String.toLuid() : LUID {
    return LUID.createDeviceLUIDWithDefaultSiteID(this.replace(":", ""));
}
