/*
 * Checks hasSupport, firmwareId and brightnessSupportRange in DeviceCapabilities, first with no
 * manifest installed and then with one set in the static vendors map. Because vendors is shared
 * static state, the After method resets it to null so that later tests see the built-in tables
 * again.
 */
package com.qualeno.core.entity;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static com.qualeno.core.entity.DeviceCapabilities.FEATURE_V2_GROUPING;
import static com.qualeno.core.entity.DeviceCapabilities.FEATURE_ZONES;
import static com.qualeno.core.entity.DeviceCapabilities.hasSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A product in the firmware manifest takes its capabilities from there; any other from the tables. */
public class DeviceCapabilitiesTest {
    private static final FirmwareVersion V = new FirmwareVersion(3, 70);

    @After
    public void noManifest() {
        DeviceCapabilities.vendors = null;
    }

    @Test
    public void manifestProductsUseTheManifestOthersTheTables() {
        // With vendors null, vendor 1 product 22 answers from the tables: grouping yes and zones
        // no, while the unknown product 99 lacks grouping.
        assertTrue(hasSupport(1L, 22L, V, V, FEATURE_V2_GROUPING));
        assertFalse(hasSupport(1L, 22L, V, V, FEATURE_ZONES));
        assertFalse(hasSupport(1L, 99L, V, V, FEATURE_V2_GROUPING));

        // The "3.0" argument is what lets firmware 3.70 pass and 2.80 fail in the zone checks
        // below.
        ManifestCapability zones = new ManifestCapability("FEATURE_ZONES", null, "3.0", null, null, DeviceCapabilities.SupportType.AND);
        DeviceCapabilities.vendors = Map.of(1L, new ManifestVendor("V", Map.of(22L, new ManifestProduct("P", "LCM3", List.of(zones), 0.1f, 1f))));
        assertTrue(hasSupport(1L, 22L, V, V, FEATURE_ZONES));
        assertFalse(hasSupport(1L, 22L, new FirmwareVersion(2, 80), V, FEATURE_ZONES));
        // Once the product is in the manifest, grouping is refused even though the tables grant
        // it, because the manifest lists only zones.
        assertFalse(hasSupport(1L, 22L, V, V, FEATURE_V2_GROUPING));
        assertEquals("LCM3", DeviceCapabilities.firmwareId(1L, 22L, V, V));
        // The minimum of the brightness range comes from the product's 0.1f entry, compared with
        // zero tolerance.
        assertEquals(0.1f, DeviceCapabilities.brightnessSupportRange(1L, 22L).getMin(), 0f);
    }
}
