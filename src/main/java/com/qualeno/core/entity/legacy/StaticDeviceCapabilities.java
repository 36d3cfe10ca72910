/*
 * Decides whether a device supports a capability from its vendor, product and two firmware
 * versions, one for the host and one for WiFi. Each product id maps to a static per-product table
 * that gives each capability a FeatureSupportRange of optional host and WiFi version bounds.
 * hasSupport looks up the table through getDeviceCapabilities, then asks the capability's range to
 * check both versions. A capability missing from the table, or an unknown vendor or product,
 * counts as unsupported. Several products share one table instance, and tables built from other
 * tables rely on those being initialised earlier in the class.
 */
package com.qualeno.core.entity.legacy;

import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.entity.FirmwareVersion;
import com.qualeno.core.util.Log;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds static lookup tables and helpers only; all state is built during class initialisation and
 * nothing in it changes afterwards.
 */
public class StaticDeviceCapabilities {

    /**
     * Four optional version bounds plus a combining mode; subclasses differ only in which bounds
     * they leave as NO_LIMIT (null), and isSupported holds all the logic.
     */
    public abstract static class FeatureSupportRange {

        /**
         * Any of the four bounds may be NO_LIMIT, meaning that side of that range is not checked
         * at all.
         */
        public FirmwareVersion hostMin;
        public FirmwareVersion hostMax;
        public FirmwareVersion wifiMin;
        public FirmwareVersion wifiMax;
        /**
         * "AND" requires both host and WiFi to be within their bounds; any other value only
         * requires one of the two to pass.
         */
        public String type;

        /**
         * Defaults the mode to "AND", so a range built through this constructor needs both chips
         * in bounds.
         */
        FeatureSupportRange(FirmwareVersion hostMin, FirmwareVersion hostMax, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
            this(hostMin, hostMax, "AND", wifiMin, wifiMax);
        }

        /**
         * The mode sits between the host and WiFi bounds in the argument list, so mixing up
         * argument order silently swaps which chip a bound applies to.
         */
        FeatureSupportRange(FirmwareVersion hostMin, FirmwareVersion hostMax, String type, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
            this.hostMin = hostMin;
            this.hostMax = hostMax;
            this.type = type;
            this.wifiMin = wifiMin;
            this.wifiMax = wifiMax;
        }

        /**
         * Each of the four checks is inclusive. Only a negative compare result fails a minimum,
         * and only a positive one fails a maximum, so a version exactly at a bound passes. A
         * NO_LIMIT bound is skipped without calling compare, so the version passed in is only
         * compared when a real bound exists.
         */
        public boolean isSupported(FirmwareVersion hostVersion, FirmwareVersion wifiVersion) {
            boolean result = true;

            /**
             * Determine min and max cases
             */
            boolean minHost = true;
            // The NO_LIMIT test must come first; short-circuiting keeps compare from ever
            // receiving a null bound.
            if(StaticDeviceCapabilities.NO_LIMIT != this.hostMin && FirmwareVersion.compare(hostVersion, this.hostMin) < 0) {
                minHost = false;
            }

            boolean maxHost = true;
            if(StaticDeviceCapabilities.NO_LIMIT != this.hostMax && FirmwareVersion.compare(hostVersion, this.hostMax) > 0) {
                maxHost = false;
            }

            boolean minWiFi = true;
            if(StaticDeviceCapabilities.NO_LIMIT != this.wifiMin && FirmwareVersion.compare(wifiVersion, this.wifiMin) < 0) {
                minWiFi = false;
            }

            boolean maxWiFi = true;
            if(StaticDeviceCapabilities.NO_LIMIT != this.wifiMax && FirmwareVersion.compare(wifiVersion, this.wifiMax) > 0) {
                maxWiFi = false;
            }

            /**
             * Use type to determine how to handle result; any type other than AND is treated as OR
             */
            if(("AND" == this.type && (!minHost || !maxHost || !minWiFi || !maxWiFi)) ||
                    ("AND" != this.type && (!minHost || !maxHost) && (!minWiFi || !maxWiFi))
                    ) {
                // Example for an "OR" range with host max 1.8 and WiFi max 1.8, given host 1.9 and
                // WiFi 1.8. The host side fails, but the WiFi side passes, so the combined
                // condition is false and the feature stays supported. Under "AND" the same inputs
                // would be rejected.
                result = false;
            }

            return result;
        }
    }

    /**
     * With every bound NO_LIMIT, no compare runs, so isSupported returns true for any versions,
     * null included.
     */
    public static class FeatureAlwaysSupported extends FeatureSupportRange {

        FeatureAlwaysSupported() {
            super(StaticDeviceCapabilities.NO_LIMIT, StaticDeviceCapabilities.NO_LIMIT, StaticDeviceCapabilities.NO_LIMIT, StaticDeviceCapabilities.NO_LIMIT);
        }
    }

    /**
     * Lower bounds only; passing NO_LIMIT for one chip leaves that chip unchecked, and under "AND"
     * the result then depends on the other chip alone.
     */
    public static class FeatureSupportedFrom extends FeatureSupportRange {

        FeatureSupportedFrom(FirmwareVersion hostMin, FirmwareVersion wifiMin) {
            super(hostMin, StaticDeviceCapabilities.NO_LIMIT, wifiMin, StaticDeviceCapabilities.NO_LIMIT);
        }

        FeatureSupportedFrom(FirmwareVersion hostMin, String type, FirmwareVersion wifiMin) {
            super(hostMin, StaticDeviceCapabilities.NO_LIMIT, type, wifiMin, StaticDeviceCapabilities.NO_LIMIT);
        }
    }

    /**
     * Upper bounds only, inclusive, with the same NO_LIMIT behaviour for an omitted chip.
     */
    public static class FeatureSupportedUntil extends FeatureSupportRange {

        FeatureSupportedUntil(FirmwareVersion hostMax, FirmwareVersion wifiMax) {
            super(StaticDeviceCapabilities.NO_LIMIT, hostMax, StaticDeviceCapabilities.NO_LIMIT, wifiMax);
        }

        FeatureSupportedUntil(FirmwareVersion hostMax, String type, FirmwareVersion wifiMax) {
            super(StaticDeviceCapabilities.NO_LIMIT, hostMax, type, StaticDeviceCapabilities.NO_LIMIT, wifiMax);
        }
    }

    /**
     * Both bounds for each chip; any of them may still be NO_LIMIT.
     */
    public static class FeatureSupportedBetween extends FeatureSupportRange {

        /**
         * This should use an AND
         */
        FeatureSupportedBetween(FirmwareVersion hostMin, FirmwareVersion hostMax, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
            // The mode is fixed to "AND" here; the other constructor lets the caller choose.
            super(hostMin, hostMax, "AND", wifiMin, wifiMax);
        }

        FeatureSupportedBetween(FirmwareVersion hostMin, FirmwareVersion hostMax, String type, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
            super(hostMin, hostMax, type, wifiMin, wifiMax);
        }
    }

    /**
     * Null stands for no bound; every check in isSupported tests for it by reference before
     * comparing.
     */
    public static final FirmwareVersion NO_LIMIT = null;

    /**
     * Anonymous EnumMap subclass filled in its instance initialiser. Any capability not put here
     * is reported unsupported for these products, whatever their versions.
     */
    private static final Map<DeviceCapabilities, FeatureSupportRange> caps_LMB_Color = new EnumMap<DeviceCapabilities, FeatureSupportRange>(DeviceCapabilities.class) {{
        this.put(DeviceCapabilities.PROTOCOL_LIFXv1, new FeatureAlwaysSupported());

        // protocol's that are supported for different ranges
        this.put(DeviceCapabilities.PROTOCOL_OTAv1, new FeatureSupportedUntil(new FirmwareVersion(1, 8), "OR", new FirmwareVersion(1, 8)));
        // "OR" means either chip reaching 1.9 enables OTAv2. For example, host 1.8 with WiFi 1.9
        // passes on the WiFi side; with the "OR" used for OTAv1 the same pair can report both
        // protocols as supported.
        this.put(DeviceCapabilities.PROTOCOL_OTAv2, new FeatureSupportedFrom(new FirmwareVersion(1, 9), "OR", new FirmwareVersion(1, 9)));

        // transport supported for different ranges
        this.put(DeviceCapabilities.TRANSPORT_PAN, new FeatureSupportedUntil(new FirmwareVersion(1, 8), StaticDeviceCapabilities.NO_LIMIT));
        // Together with the PAN and WAN entries, LAN is the only transport here with no version
        // gate.
        this.put(DeviceCapabilities.TRANSPORT_LAN, new FeatureAlwaysSupported());

        // The default "AND" mode applies, so host 1.9 with WiFi 1.8 fails because the WiFi minimum
        // is not met.
        this.put(DeviceCapabilities.TRANSPORT_WAN, new FeatureSupportedFrom(new FirmwareVersion(1, 9), new FirmwareVersion(1, 9)));

        // Features
        this.put(DeviceCapabilities.FEATURE_LIGHT_COLORS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_LIGHT_TUNABLE_WHITES, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_LIGHT_WAVEFORMS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_LIGHT_VARIABLE_BRIGHTNESS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_V1_GROUPING, new FeatureAlwaysSupported());
        // The WiFi bound is NO_LIMIT, so under "AND" only the host version decides; host 1.9 or
        // later passes whatever the WiFi version.
        this.put(DeviceCapabilities.FEATURE_V2_GROUPING, new FeatureSupportedFrom(new FirmwareVersion(1, 9), StaticDeviceCapabilities.NO_LIMIT));

        this.put(DeviceCapabilities.FEATURE_SENSOR_AMBIENT_LIGHT, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_HOST, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_LED, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_SENSOR_DEVICE_POWER, new FeatureSupportedFrom(new FirmwareVersion(2, 1), StaticDeviceCapabilities.NO_LIMIT));

        this.put(DeviceCapabilities.MESSAGE_LIFXv1_ACKS, new FeatureSupportedFrom(new FirmwareVersion(1, 9), StaticDeviceCapabilities.NO_LIMIT));
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_SOURCE_SEQUENCE, new FeatureSupportedFrom(new FirmwareVersion(1, 9), StaticDeviceCapabilities.NO_LIMIT));
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_DIM, new FeatureSupportedUntil(new FirmwareVersion(1, 1), StaticDeviceCapabilities.NO_LIMIT));
        // Both host bounds are inclusive, so host 1.2 through 1.8 pass, and the WiFi bounds are
        // NO_LIMIT, so the WiFi version never matters.
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY, new FeatureSupportedBetween(new FirmwareVersion(1, 2), new FirmwareVersion(1, 8), StaticDeviceCapabilities.NO_LIMIT, StaticDeviceCapabilities.NO_LIMIT));
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_SITE, new FeatureSupportedBetween(new FirmwareVersion(1, 1), new FirmwareVersion(1, 4), StaticDeviceCapabilities.NO_LIMIT, StaticDeviceCapabilities.NO_LIMIT));
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET, new FeatureSupportedFrom(new FirmwareVersion(2, 0), StaticDeviceCapabilities.NO_LIMIT));
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST, new FeatureSupportedFrom(new FirmwareVersion(2, 0), StaticDeviceCapabilities.NO_LIMIT));
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_POWER, new FeatureSupportedFrom(new FirmwareVersion(1, 2), StaticDeviceCapabilities.NO_LIMIT));
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL, new FeatureSupportedFrom(new FirmwareVersion(1, 2), StaticDeviceCapabilities.NO_LIMIT));
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT, new FeatureSupportedFrom(new FirmwareVersion(1, 2), StaticDeviceCapabilities.NO_LIMIT));
    }};

    /**
     * Every entry is always supported, so for these products only the set of keys present decides
     * the answer.
     */
    private static final Map<DeviceCapabilities, FeatureSupportRange> caps_Light_Emulator = new EnumMap<DeviceCapabilities, FeatureSupportRange>(DeviceCapabilities.class) {{
        this.put(DeviceCapabilities.PROTOCOL_LIFXv1, new FeatureAlwaysSupported());

        this.put(DeviceCapabilities.TRANSPORT_LAN, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.TRANSPORT_WAN, new FeatureAlwaysSupported());

        // Features
        this.put(DeviceCapabilities.FEATURE_LIGHT_COLORS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_LIGHT_TUNABLE_WHITES, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_LIGHT_WAVEFORMS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_LIGHT_VARIABLE_BRIGHTNESS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_V1_GROUPING, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_V2_GROUPING, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_HOST, new FeatureAlwaysSupported());

        this.put(DeviceCapabilities.MESSAGE_LIFXv1_ACKS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_SOURCE_SEQUENCE, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_SITE, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_POWER, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT, new FeatureAlwaysSupported());
    }};

    /**
     * White table; the colour table below starts from this one, so any entry added here also shows
     * up for colour products.
     */
    private static final Map<DeviceCapabilities, FeatureSupportRange> caps_LCMv4_White = new EnumMap<DeviceCapabilities, FeatureSupportRange>(DeviceCapabilities.class) {{
        this.put(DeviceCapabilities.PROTOCOL_LIFXv1, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.PROTOCOL_OTAv2, new FeatureAlwaysSupported());

        this.put(DeviceCapabilities.TRANSPORT_LAN, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.TRANSPORT_WAN, new FeatureAlwaysSupported());

        // Features
        this.put(DeviceCapabilities.FEATURE_LIGHT_TUNABLE_WHITES, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_LIGHT_WAVEFORMS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_LIGHT_VARIABLE_BRIGHTNESS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_V1_GROUPING, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_V2_GROUPING, new FeatureAlwaysSupported());

        this.put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_HOST, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.FEATURE_SENSOR_TEMPERATURE_WIFI, new FeatureAlwaysSupported());
        // The only gated entry in this table: device power needs host 1.2 or later, and WiFi is
        // unchecked.
        this.put(DeviceCapabilities.FEATURE_SENSOR_DEVICE_POWER, new FeatureSupportedFrom(new FirmwareVersion(1, 2), StaticDeviceCapabilities.NO_LIMIT));

        this.put(DeviceCapabilities.MESSAGE_LIFXv1_ACKS, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_SOURCE_SEQUENCE, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_SITE, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_POWER, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL, new FeatureAlwaysSupported());
        this.put(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT, new FeatureAlwaysSupported());
    }};

    /**
     * Reads caps_LCMv4_White during initialisation, so this field must stay declared after it or
     * putAll would see null. It copies the entries, sharing the same range objects, and adds
     * colours.
     */
    private static final Map<DeviceCapabilities, FeatureSupportRange> caps_LCMv4_Color = new EnumMap<DeviceCapabilities, FeatureSupportRange>(DeviceCapabilities.class) {{
        this.putAll(caps_LCMv4_White);
        this.put(DeviceCapabilities.FEATURE_LIGHT_COLORS, new FeatureAlwaysSupported());
    }};

    /**
     * A separate map holding the same range objects as caps_LMB_Color; it also depends on
     * declaration order for the same reason.
     */
    private static final Map<DeviceCapabilities, FeatureSupportRange> caps_Virtual_Bulb = new EnumMap<DeviceCapabilities, FeatureSupportRange>(DeviceCapabilities.class) {{
        this.putAll(caps_LMB_Color);
    }};

    /**
     * Keyed by product id, and only consulted for the LIFX vendor id. Several keys point to the
     * same table instance, so they always report identical capabilities.
     */
    private static final Map<Long, Map<DeviceCapabilities, FeatureSupportRange>> caps_map_lifx = new HashMap<Long, Map<DeviceCapabilities, FeatureSupportRange>>() {{
        this.put(StaticProductRegistry.PID_LMBV6_A21_COLOR.getID(), StaticDeviceCapabilities.caps_LMB_Color);
        this.put(StaticProductRegistry.PID_LMBG_GU10_COLOR.getID(), StaticDeviceCapabilities.caps_LMB_Color);
        this.put(StaticProductRegistry.PID_LIGHT_EMULATOR.getID(), StaticDeviceCapabilities.caps_Light_Emulator);

        this.put(StaticProductRegistry.PID_LCMV4_A19_WHITE_LV.getID(), StaticDeviceCapabilities.caps_LCMv4_White);
        this.put(StaticProductRegistry.PID_LCMV4_A19_WHITE_HV.getID(), StaticDeviceCapabilities.caps_LCMv4_White);
        this.put(StaticProductRegistry.PID_LCMV4_A19_WHITE_OEM_LV.getID(), StaticDeviceCapabilities.caps_LCMv4_White);
        this.put(StaticProductRegistry.PID_LCMV4_A19_WHITE_OEM_HV.getID(), StaticDeviceCapabilities.caps_LCMv4_White);

        this.put(StaticProductRegistry.PID_LCMV4_A19_COLOR_PROTO.getID(), StaticDeviceCapabilities.caps_LCMv4_Color);
        this.put(StaticProductRegistry.PID_LCMV4_A21_COLOR.getID(), StaticDeviceCapabilities.caps_LCMv4_Color);

        this.put(StaticProductRegistry.PID_VIRTUAL_BULB.getID(), StaticDeviceCapabilities.caps_Virtual_Bulb);

        this.put(StaticProductRegistry.PID_LCMV4_BR30_WHITE_LV.getID(), StaticDeviceCapabilities.caps_LCMv4_White);
        this.put(StaticProductRegistry.PID_LCMV4_BR30_WHITE_HV.getID(), StaticDeviceCapabilities.caps_LCMv4_White);
        this.put(StaticProductRegistry.PID_LCMV4_BR30_COLOR.getID(), StaticDeviceCapabilities.caps_LCMv4_Color);
        this.put(StaticProductRegistry.PID_LCMV4_GU10_COLOR.getID(), StaticDeviceCapabilities.caps_LCMv4_Color);
        this.put(StaticProductRegistry.PID_LCMV4_A19_COLOR.getID(), StaticDeviceCapabilities.caps_LCMv4_Color);
    }};

    /**
     * Get a map of the capabilities for a particular product id.
     *
     * @return the capability map, or null if the product is unknown
     */
    public static Map<DeviceCapabilities, FeatureSupportRange> capabilitiesOfProduct(Long productID) {
        // Skips the vendor and version checks of getDeviceCapabilities, and returns the same table
        // instance shared by every product mapped to it.
        return StaticDeviceCapabilities.caps_map_lifx.get(productID);
    }

    /**
     * Get a map of the capabilities for a particular vendor id and product id.
     * <p/>
     * Returns null if any argument is null, or if the vendor or product is unknown.
     *
     * @return Map<DeviceCapabilities, FeatureSupportRange>
     */
    private static Map<DeviceCapabilities, FeatureSupportRange> getDeviceCapabilities(Long vendorID, Long productID, FirmwareVersion hostVersion, FirmwareVersion wifiVersion) {
        // Stays null unless all four arguments are non-null and the vendor matches, so callers
        // only ever need one null check.
        Map<DeviceCapabilities, FeatureSupportRange> result = null;

        // The versions are not used for the lookup itself, but a null version still yields null
        // here. This keeps isSupported from being reached with a null version against a real
        // bound.
        if (vendorID != null && productID != null && hostVersion != null && wifiVersion != null) {
            // Unboxes to compare by value; comparing the Long objects with == could fail for ids
            // outside the small cached range.
            if (vendorID.longValue() == StaticProductRegistry.VID_LIFX.getID()) {
                result = StaticDeviceCapabilities.caps_map_lifx.get(productID);
            }

            // Logs both an unknown product under the LIFX vendor and any other vendor.
            if (result == null) {
                Log.d("No capabilities for unknown product VID:%d PID:%d", vendorID, productID);
            }
        }

        return result;
    }

    /**
     * Returns false for null arguments, an unknown vendor or product, or a capability the
     * product's table lacks. Otherwise the result is that range's isSupported for the two versions
     * given.
     */
    public static boolean hasSupport(Long vendorID, Long productID, FirmwareVersion hostVersion, FirmwareVersion wifiVersion, DeviceCapabilities capability) {
        boolean result = false;

        Map<DeviceCapabilities, FeatureSupportRange> map = StaticDeviceCapabilities.getDeviceCapabilities(vendorID, productID, hostVersion, wifiVersion);
        if (map != null) {
            FeatureSupportRange range = map.get(capability);
            // A missing entry reads as unsupported rather than throwing, so adding a capability to
            // the enum without adding table entries turns it off for every product.
            result = range != null && range.isSupported(hostVersion, wifiVersion) ? true : false;
        }

        return result;
    }
}
