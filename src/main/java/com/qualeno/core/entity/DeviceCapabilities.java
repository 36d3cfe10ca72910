/*
 * Answers whether a device supports a capability at its current host and wifi firmware versions.
 * hasSupport first looks the vendor and product ids up in the manifest held in vendors; if the
 * product is listed there, it decides from that product's manifest capability entries alone.
 * Otherwise it uses fixed per-product tables keyed by product id, and these are consulted only for
 * the LIFX vendor id. Each table entry is a FeatureSupportRange whose isSupported tests both
 * versions against optional bounds. The tables are static fields set in textual order, so a table
 * that copies another must be declared after it, and caps_map_lifx after all of them.
 */
package com.qualeno.core.entity;

import com.qualeno.core.entity.legacy.StaticProductRegistry;
import com.qualeno.core.util.Log;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a device's capability contained in a product's data
 */
public enum DeviceCapabilities {
	// OTA = Over the Air Firmware Update
	PROTOCOL_OTAv1,
	PROTOCOL_OTAv2,
	PROTOCOL_LIFXv1,
	// Tranpsort - Communication Layer
	TRANSPORT_PAN,
	TRANSPORT_LAN,
	TRANSPORT_WAN,
	// Device Features
	FEATURE_LIGHT_COLORS,
	FEATURE_LIGHT_TUNABLE_WHITES,
	FEATURE_LIGHT_WAVEFORMS,
	FEATURE_LIGHT_VARIABLE_BRIGHTNESS,
	FEATURE_V1_GROUPING,
	FEATURE_V2_GROUPING,
	FEATURE_SENSOR_AMBIENT_LIGHT,
	FEATURE_SENSOR_TEMPERATURE_HOST,
	FEATURE_SENSOR_TEMPERATURE_WIFI,
	FEATURE_SENSOR_TEMPERATURE_LED,
	FEATURE_SENSOR_DEVICE_POWER,
	// device specific packets
	MESSAGE_LIFXv1_ACKS,
	MESSAGE_LIFXv1_SOURCE_SEQUENCE,
	MESSAGE_LIFXv1_DEVICE_SET_DIM,
	MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY,
	MESSAGE_LIFXv1_DEVICE_SET_SITE,
	MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET,
	MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST,
	MESSAGE_LIFXv1_LIGHT_SET_POWER,
	MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL,
	MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT,
	// capabilities named by the product manifest
	PROTOCOL_HTTP_UPGRADE,
	/**
	 * hasSupport matches manifest entries against name() of these constants, so renaming any
	 * constant here stops manifest entries that use the old name from matching.
	 */
	FEATURE_ZONES,
	FEATURE_DEVICE_CHAIN,
	FEATURE_INFRARED,
	FEATURE_MOVE_EFFECT,
	FEATURE_MORPH_EFFECT,
	FEATURE_STROBE,
	FEATURE_RESTRICT_MULTIZONE_EFFECT,
	FEATURE_SLOW_MULTIZONE_SEND_RATE,
	FEATURE_ENABLE_DAY_DUSK_SCHEDULES_ON_CLAIM,
	WIFI_SNR,
	KELVIN_PROFILE_FULL_SPECTRUM,
	KELVIN_PROFILE_DAY_DUSK,
	/**
	 * Only the white LCM v4 table lists this profile; the colour table removes it after copying.
	 */
	KELVIN_PROFILE_WHITE_800,
	KELVIN_PROFILE_WHITE_SINGLE;

	/**
	 * Vendors and their products from the firmware manifest. A product listed here takes its
	 * capabilities from the manifest; any other product from the tables below.
	 */
	public static Map<Long, ManifestVendor> vendors;


	/**
	 * Map of DeviceCapabilities for older LIFX color bulbs
	 */
	static final Map<DeviceCapabilities, FeatureSupportRange> caps_LMB_Color = new EnumMap<DeviceCapabilities, FeatureSupportRange>(
			DeviceCapabilities.class) {{
		// Filled by the instance initialiser of an anonymous EnumMap subclass, so the map is still
		// mutable despite final. Capabilities absent from a table, such as
		// FEATURE_SENSOR_TEMPERATURE_WIFI here, make hasSupport return false for that product.
		put(PROTOCOL_LIFXv1, new FeatureAlwaysSupported());
		// OR type: supported while either the host or the wifi version is at most 1.8. For
		// example, host 1.9 with wifi 1.8 passes because the wifi bound holds, while host 2.0 with
		// wifi 2.0 fails.
		put(PROTOCOL_OTAv1, new FeatureSupportedUntil(new FirmwareVersion(1, 8), SupportType.OR, new FirmwareVersion(1, 8)));
		put(PROTOCOL_OTAv2, new FeatureSupportedFrom(new FirmwareVersion(1, 9), SupportType.OR, new FirmwareVersion(1, 9)));
		// AND type with no wifi bound: only the host version counts, so host 1.9 loses PAN
		// whatever the wifi version.
		put(TRANSPORT_PAN, new FeatureSupportedUntil(new FirmwareVersion(1, 8), NO_LIMIT));
		put(TRANSPORT_LAN, new FeatureAlwaysSupported());
		// Both versions must be at least 1.9; host 2.0 with wifi 1.8 fails.
		put(TRANSPORT_WAN, new FeatureSupportedFrom(new FirmwareVersion(1, 9), new FirmwareVersion(1, 9)));
		put(FEATURE_LIGHT_COLORS, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_TUNABLE_WHITES, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_WAVEFORMS, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_VARIABLE_BRIGHTNESS, new FeatureAlwaysSupported());
		put(FEATURE_V1_GROUPING, new FeatureAlwaysSupported());
		put(FEATURE_V2_GROUPING, new FeatureSupportedFrom(new FirmwareVersion(1, 9), NO_LIMIT));
		put(FEATURE_SENSOR_AMBIENT_LIGHT, new FeatureAlwaysSupported());
		put(FEATURE_SENSOR_TEMPERATURE_HOST, new FeatureAlwaysSupported());
		put(FEATURE_SENSOR_TEMPERATURE_LED, new FeatureAlwaysSupported());
		put(FEATURE_SENSOR_DEVICE_POWER, new FeatureSupportedFrom(new FirmwareVersion(2, 1), NO_LIMIT));
		put(MESSAGE_LIFXv1_ACKS, new FeatureSupportedFrom(new FirmwareVersion(1, 9), NO_LIMIT));
		put(MESSAGE_LIFXv1_SOURCE_SEQUENCE, new FeatureSupportedFrom(new FirmwareVersion(1, 9), NO_LIMIT));
		// Host firmware 1.1 or earlier only; wifi is unbounded.
		put(MESSAGE_LIFXv1_DEVICE_SET_DIM, new FeatureSupportedUntil(new FirmwareVersion(1, 1), NO_LIMIT));
		// Both host bounds are inclusive: host 1.2 and 1.8 pass, 1.9 fails; wifi is unbounded.
		put(MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY, new FeatureSupportedBetween(new FirmwareVersion(1, 2), new FirmwareVersion(1, 8), NO_LIMIT, NO_LIMIT));
		put(MESSAGE_LIFXv1_DEVICE_SET_SITE, new FeatureSupportedBetween(new FirmwareVersion(1, 1), new FirmwareVersion(1, 4), NO_LIMIT, NO_LIMIT));
		put(MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET, new FeatureSupportedFrom(new FirmwareVersion(2, 0), NO_LIMIT));
		put(MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST, new FeatureSupportedFrom(new FirmwareVersion(2, 0), NO_LIMIT));
		put(MESSAGE_LIFXv1_LIGHT_SET_POWER, new FeatureSupportedFrom(new FirmwareVersion(1, 2), NO_LIMIT));
		put(MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL, new FeatureSupportedFrom(new FirmwareVersion(1, 2), NO_LIMIT));
		put(MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT, new FeatureSupportedFrom(new FirmwareVersion(1, 2), NO_LIMIT));
	}};


	/**
	 * Map of DeviceCapabilities for the Light Emulator
	 */
	static final Map<DeviceCapabilities, FeatureSupportRange> caps_Light_Emulator = new EnumMap<DeviceCapabilities, FeatureSupportRange>(
			DeviceCapabilities.class) {{
		// No entry has bounds, so the emulator reports these at any firmware version; OTA and PAN
		// entries are absent, so those always come out unsupported.
		put(PROTOCOL_LIFXv1, new FeatureAlwaysSupported());
		put(TRANSPORT_LAN, new FeatureAlwaysSupported());
		put(TRANSPORT_WAN, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_COLORS, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_TUNABLE_WHITES, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_WAVEFORMS, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_VARIABLE_BRIGHTNESS, new FeatureAlwaysSupported());
		put(FEATURE_V1_GROUPING, new FeatureAlwaysSupported());
		put(FEATURE_V2_GROUPING, new FeatureAlwaysSupported());
		put(FEATURE_SENSOR_TEMPERATURE_HOST, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_ACKS, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_SOURCE_SEQUENCE, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_DEVICE_SET_SITE, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_LIGHT_SET_POWER, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT, new FeatureAlwaysSupported());
	}};


	/**
	 * Map of DeviceCapabilities for the newer LIFX white-only devices like the LCM v4
	 */
	static final Map<DeviceCapabilities, FeatureSupportRange> caps_LCMv4_White = new EnumMap<DeviceCapabilities, FeatureSupportRange>(
			DeviceCapabilities.class) {{
		put(PROTOCOL_LIFXv1, new FeatureAlwaysSupported());
		put(PROTOCOL_OTAv2, new FeatureAlwaysSupported());
		put(TRANSPORT_LAN, new FeatureAlwaysSupported());
		put(TRANSPORT_WAN, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_TUNABLE_WHITES, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_WAVEFORMS, new FeatureAlwaysSupported());
		put(FEATURE_LIGHT_VARIABLE_BRIGHTNESS, new FeatureAlwaysSupported());
		put(FEATURE_V1_GROUPING, new FeatureAlwaysSupported());
		put(FEATURE_V2_GROUPING, new FeatureAlwaysSupported());
		put(FEATURE_SENSOR_TEMPERATURE_HOST, new FeatureAlwaysSupported());
		put(FEATURE_SENSOR_TEMPERATURE_WIFI, new FeatureAlwaysSupported());
		// The only bounded entry in this table: power sensing needs host 1.2 or later, with no
		// wifi bound.
		put(FEATURE_SENSOR_DEVICE_POWER, new FeatureSupportedFrom(new FirmwareVersion(1, 2), NO_LIMIT));
		put(KELVIN_PROFILE_WHITE_800, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_ACKS, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_SOURCE_SEQUENCE, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_DEVICE_SET_PAN_GATEWAY, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_DEVICE_SET_SITE, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_DEVICE_SET_FACTORY_RESET, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_DEVICE_ECHO_REQUEST, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_LIGHT_SET_POWER, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL, new FeatureAlwaysSupported());
		put(MESSAGE_LIFXv1_LIGHT_SET_SIMPLE_EVENT, new FeatureAlwaysSupported());
	}};


	/**
	 * Map of DeviceCapabilities for the newer LIFX full-color devices like the LCM v4
	 */
	static final Map<DeviceCapabilities, FeatureSupportRange> caps_LCMv4_Color = new EnumMap<DeviceCapabilities, FeatureSupportRange>(
			DeviceCapabilities.class) {{
		// Relies on caps_LCMv4_White being set first, since static fields run in textual order;
		// declared above it, putAll would receive null and class initialisation would fail.
		putAll(caps_LCMv4_White);
		remove(KELVIN_PROFILE_WHITE_800);
		// Colour devices thus get the white table minus the single-white kelvin profile, plus full
		// colour.
		put(FEATURE_LIGHT_COLORS, new FeatureAlwaysSupported());
	}};


	/**
	 * Map of DeviceCapabilities for a Virtual Bulb
	 */
	static final Map<DeviceCapabilities, FeatureSupportRange> caps_Virtual_Bulb = new EnumMap<DeviceCapabilities, FeatureSupportRange>(
			DeviceCapabilities.class) {{
		// Holds the same entries as caps_LMB_Color at class initialisation, but as a separate map,
		// so later puts on either map do not reach the other.
		putAll(caps_LMB_Color);
	}};


	/**
	 * Keyed by product id only; getDeviceCapabilities reads it only when the vendor id is LIFX.
	 * Several ids share one table instance, so editing a table changes every product mapped to it.
	 * Every referenced table must already be set when this initialiser runs.
	 */
	private static final Map<Long, Map<DeviceCapabilities, FeatureSupportRange>> caps_map_lifx = new HashMap<Long, Map<DeviceCapabilities, FeatureSupportRange>>() {{
		// add old device capabilities to map
		put(StaticProductRegistry.PID_LMBV6_A21_COLOR.getID(), caps_LMB_Color);
		put(StaticProductRegistry.PID_LMBG_GU10_COLOR.getID(), caps_LMB_Color);
		// Virtual Bulb Emulator
		put(StaticProductRegistry.PID_LIGHT_EMULATOR.getID(), caps_Light_Emulator);
		// add LCM v4 device capabilities to map
		put(StaticProductRegistry.PID_LCMV4_A19_WHITE_LV.getID(), caps_LCMv4_White);
		put(StaticProductRegistry.PID_LCMV4_A19_WHITE_HV.getID(), caps_LCMv4_White);
		put(StaticProductRegistry.PID_LCMV4_A19_WHITE_OEM_LV.getID(), caps_LCMv4_White);
		put(StaticProductRegistry.PID_LCMV4_A19_WHITE_OEM_HV.getID(), caps_LCMv4_White);
		put(StaticProductRegistry.PID_LCMV4_A19_COLOR.getID(), caps_LCMv4_Color);
		put(StaticProductRegistry.PID_LCMV4_A21_COLOR.getID(), caps_LCMv4_Color);
		// Virtual Bulb
		put(StaticProductRegistry.PID_VIRTUAL_BULB.getID(), caps_Virtual_Bulb);
		// add LCM v4 device capabilities to map: BR30
		put(StaticProductRegistry.PID_LCMV4_BR30_WHITE_LV.getID(), caps_LCMv4_White);
		put(StaticProductRegistry.PID_LCMV4_BR30_WHITE_HV.getID(), caps_LCMv4_White);
		put(StaticProductRegistry.PID_LCMV4_BR30_COLOR.getID(), caps_LCMv4_Color);
		// add LCM v4 device capabilities to map: GU10
		put(StaticProductRegistry.PID_LCMV4_GU10_COLOR.getID(), caps_LCMv4_Color);
	}};


	/**
	 * A null bound means unbounded: isSupported skips the comparison for it. The initialisers
	 * above read this field before its declaration runs, and still get null because that is a
	 * static field's default value.
	 */
	protected static final FirmwareVersion NO_LIMIT = null;


	/** The manifest's entry for a product, or null */
	private static ManifestProduct manifestProduct(Long vid, Long pid) {
		// Null when the manifest is not loaded, when either id is null, or when the vendor or the
		// product is not listed.
		ManifestVendor vendor = vendors != null && vid != null ? vendors.get(vid) : null;
		return vendor != null && pid != null ? vendor.getProducts().get(pid) : null;
	}

	/** The brightness range of a product: the manifest's, or the default one */
	public static BrightnessSupportRange brightnessSupportRange(Long vid, Long pid) {
		ManifestProduct product = manifestProduct(vid, pid);
		// An unlisted product gets the range of a freshly constructed ManifestProduct, so this
		// never dereferences null.
		return (product != null ? product : new ManifestProduct()).getBrightnessSupportRange();
	}

	/** The firmware id of a product in the manifest, or null */
	public static String firmwareId(Long vid, Long pid, FirmwareVersion hostVersion, FirmwareVersion wifiVersion) {
		ManifestProduct product = manifestProduct(vid, pid);
		return product != null ? product.getFirmware() : null;
	}

	/** Returns the device capabilities */
	private static Map<DeviceCapabilities, FeatureSupportRange> getDeviceCapabilities(Long vid, Long pid, FirmwareVersion hostVersion, FirmwareVersion wifiVersion) {
		Map<DeviceCapabilities, FeatureSupportRange> capabilities = null;
		// Both versions must also be non-null, although the lookup uses only the ids. As a result,
		// any table returned here comes with non-null versions for the later isSupported call.
		if(vid != null && pid != null && hostVersion != null && wifiVersion != null) {
			// Any other vendor gets null and a debug log.
			if(vid.longValue() == ProductRegistry.VID_LIFX.getId()) {
				capabilities = caps_map_lifx.get(pid);
			}
			// Logged only when all four arguments were present; a null argument returns null
			// silently.
			if(capabilities == null) {
				Log.d("No capabilities for unknown product VID:%d PID:%d", vid, pid);
			}
		}
		return capabilities;
	}



	/**
	 * Checks a device's capabilities for the presence of a specific capability/feature.
	 *
	 * @param vid          product's vendor id
	 * @param pid          product's product id
	 * @param hostVersion  current host firmware version
	 * @param wifiVersion  current wifi firmware version
	 * @param capability   the capability to check for
	 */
	public static boolean hasSupport(Long vid, Long pid, FirmwareVersion hostVersion, FirmwareVersion wifiVersion, DeviceCapabilities capability) {
		boolean supported = false;
		// A manifest entry takes precedence over the static tables.
		ManifestProduct product = manifestProduct(vid, pid);
		if (product != null) {
			// The loop has no break, but it only ever sets the flag to true. If the manifest lists
			// the same capability twice, one supported entry is enough.
			for (ManifestCapability manifestCapability : product.getCapabilities()) {
				// Null versions make every manifest entry fail, so the result is false.
				if (hostVersion != null && wifiVersion != null && manifestCapability.getCapability().equals(capability.name())
						&& manifestCapability.isSupported(hostVersion, wifiVersion)) {
					supported = true;
				}
			}
			// Returns even when nothing matched. A listed product never falls back to the static
			// tables, so a capability missing from its manifest entry is unsupported.
			return supported;
		}
		Map<DeviceCapabilities, FeatureSupportRange> deviceCapabilities = getDeviceCapabilities(vid, pid, hostVersion, wifiVersion);
		// Covers null arguments, non-LIFX vendors and unknown product ids alike.
		if(deviceCapabilities == null) {
			supported = false;
		} else {
			// A capability absent from the table leaves supported false.
			FeatureSupportRange range = deviceCapabilities.get(capability);
			if(range != null) {
				supported = range.isSupported(hostVersion, wifiVersion);
			}
		}
		return supported;
	}



	/** How host and wifi version ranges are combined */
	public static final class SupportType {
		/**
		 * type is a plain String, and isSupported treats only exactly "AND" as AND, so OR, null or
		 * any other string all take the OR branch.
		 */
		public static final String AND = "AND";
		public static final String OR = "OR";
	}


	/** Defintes a range of support for a capability based on firmware version */
	static abstract class FeatureSupportRange {

		/**
		 * A null bound (NO_LIMIT) is skipped. These fields are set once in the constructor and
		 * never changed, so several tables share instances without affecting each other.
		 */
		private FirmwareVersion hostMin, hostMax, wifiMin, wifiMax;
		private String type;

		FeatureSupportRange(FirmwareVersion hostMin, FirmwareVersion hostMax, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
			// Defaults to AND, so both versions must fall within their bounds.
			this(hostMin, hostMax, SupportType.AND, wifiMin, wifiMax);
		}
		FeatureSupportRange(FirmwareVersion hostMin, FirmwareVersion hostMax, String type, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
			this.hostMin = hostMin;
			this.hostMax = hostMax;
			this.type = type;
			this.wifiMin = wifiMin;
			this.wifiMax = wifiMax;
		}

		/**
		 * Each flag starts true and is cleared only by a bound that is set and violated. Bounds
		 * are inclusive, because a version that compares as zero to a bound passes it.
		 */
		public boolean isSupported(FirmwareVersion hostVersion, FirmwareVersion wifiVersion) {
			boolean supported = true;
			boolean hostMinOK = true;
			boolean hostMaxOK = true;
			boolean wifiMinOK = true;
			boolean wifiMaxOK = true;
			if(hostMin != NO_LIMIT && FirmwareVersion.compare(hostVersion, hostMin) < 0) {
				hostMinOK = false;
			}
			if(hostMax != NO_LIMIT && FirmwareVersion.compare(hostVersion, hostMax) > 0) {
				hostMaxOK = false;
			}
			if(wifiMin != NO_LIMIT && FirmwareVersion.compare(wifiVersion, wifiMin) < 0) {
				wifiMinOK = false;
			}
			if(wifiMax != NO_LIMIT && FirmwareVersion.compare(wifiVersion, wifiMax) > 0) {
				wifiMaxOK = false;
			}
			// AND: any single violated bound fails.
			if(SupportType.AND.equals(type)) {
				if(!hostMinOK || !hostMaxOK || ! wifiMinOK || !wifiMaxOK) {
					supported = false;
				}
			} else if(!hostMinOK || !hostMaxOK) {
				if(!wifiMinOK || !wifiMaxOK) {
					supported = false;
				}
			}
			return supported;
		}
	}


	/** Defines a capability is always supported */
	static class FeatureAlwaysSupported extends FeatureSupportRange {
		FeatureAlwaysSupported() {
			// With all four bounds null no comparison runs, so isSupported returns true for any
			// versions, null included.
			super(NO_LIMIT, NO_LIMIT, NO_LIMIT, NO_LIMIT);
		}
	}


	/** Defines a capability is supported between a version range for both host and wifi */
	static class FeatureSupportedBetween extends FeatureSupportRange {
		FeatureSupportedBetween(FirmwareVersion hostMin, FirmwareVersion hostMax, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
			// AND by default: host and wifi must both fall within their bounds.
			super(hostMin, hostMax, SupportType.AND, wifiMin, wifiMax);
		}
		FeatureSupportedBetween(FirmwareVersion hostMin, FirmwareVersion hostMax, String type, FirmwareVersion wifiMin, FirmwareVersion wifiMax) {
			super(hostMin, hostMax, type, wifiMin, wifiMax);
		}
	}


	/** Defines a capability is supported from a min version for both host and wifi */
	static class FeatureSupportedFrom extends FeatureSupportRange {
		FeatureSupportedFrom(FirmwareVersion hostMin, FirmwareVersion wifiMin) {
			// Upper bounds are open; a null minimum leaves that side wholly unbounded.
			super(hostMin, NO_LIMIT, wifiMin, NO_LIMIT);
		}
		FeatureSupportedFrom(FirmwareVersion hostMin, String type, FirmwareVersion wifiMin) {
			super(hostMin, NO_LIMIT, type, wifiMin, NO_LIMIT);
		}
	}


	/** Defines a capability is supported up to a max version for both host and wifi */
	static class FeatureSupportedUntil extends FeatureSupportRange {
		FeatureSupportedUntil(FirmwareVersion hostMax, FirmwareVersion wifiMax) {
			// Lower bounds are open; a null maximum leaves that side wholly unbounded.
			super(NO_LIMIT, hostMax, NO_LIMIT, wifiMax);
		}
		FeatureSupportedUntil(FirmwareVersion hostMax, String type, FirmwareVersion wifiMax) {
			super(NO_LIMIT, hostMax, type, NO_LIMIT, wifiMax);
		}
	}


}
