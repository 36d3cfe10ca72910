/*
 * Keeps, for each listed product (vendor id plus product id), tables that map host and wifi
 * firmware build timestamps to readable build names. It uses those tables to name the builds
 * installed on a light and to decide whether either build is older than the newest one listed. The
 * static list is filled once when the class loads. Lookups scan the list in order and take the
 * first entry whose ids match. A null light, a missing version, an unlisted product or an unlisted
 * timestamp gives "Unknown" from the name lookups and false from the age check.
 */
package com.qualeno.ota.legacy;

import android.support.v4.util.ArrayMap;

import com.qualeno.core.entity.FirmwareVersion;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.legacy.StaticProductRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StaticLatestFirmwareBuild {

    /**
     * One product's entry. The two latest values are worked out once in the constructor, so
     * entries added to the maps afterwards do not change hostLatest or wifiLatest.
     */
    public static class BuildTimestampMap {

        public final long VID;
        public final long PID;
        /**
         * Keys are build timestamps in the form returned by FirmwareVersion.getBuildTimestamp, and
         * values are the display names. Several entries can hold the same map object, as the LCMV4
         * entries below do.
         */
        public final Map<Long, String> host;
        public final Map<Long, String> wifi;

        public final long hostLatest;
        public final long wifiLatest;

        /**
         * Finds the largest key by a linear scan starting from 0, so an empty set gives 0 and no
         * key that is zero or negative can win; for keys {5, 9, 7} the result is 9.
         */
        private static long findLatest(Set<Long> keySet) {
            long latest = 0L;
            for (Long timestamp : keySet) {
                latest = (latest < timestamp.longValue()) ? timestamp.longValue() : latest;
            }
            return latest;
        }

        public BuildTimestampMap(long vid, long pid, Map<Long, String> host, Map<Long, String> wifi) {

            this.VID = vid;
            this.PID = pid;
            this.host = host;
            this.wifi = wifi;

            // Both maps must be non-null here, because keySet is called on each of them.
            this.hostLatest = findLatest(host.keySet());
            this.wifiLatest = findLatest(wifi.keySet());
        }
    }

    /**
     * Uses an anonymous ArrayList subclass whose instance initializer runs the adds in source
     * order, so each local map declared inside must come before the first add that uses it.
     */
    private static final List<BuildTimestampMap> products = new ArrayList<BuildTimestampMap>() {{
        //
        // Colour Globe
        //

        final Map<Long, String> LMBWifiTimestamps = new ArrayMap<Long, String>() {{
            put(1418963724000000000L, "2.0 RC1/RC2/RC3");
            put(1419989865000000000L, "2.0 RC4 ENG");
            put(1420435246000000000L, "2.0 RELEASE");
            put(1430720216000000000L, "2.1 RC1");
        }};

        // This entry's wifi table is the LMBWifiTimestamps map declared just above, passed by
        // reference.
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LMBV6_A21_COLOR.getID(),
                        new ArrayMap<Long, String>() {{
                            put(1418703900000000000L, "2.0 RC1");
                            put(1418966292000000000L, "2.0 RC2/RC3");
                            put(1421032521000000000L, "2.0 RELEASE");
                            put(1432181079000000000L, "2.1 RC1");
                        }},
                        LMBWifiTimestamps
                )
        );

        //
        // Colour GU10
        //

        final Map<Long, String> gu10WifiTimestamps = new ArrayMap<Long, String>() {{
            // putAll copies the globe wifi entries into a separate map as they stand now. Later
            // puts on either map do not show up in the other.
            putAll(LMBWifiTimestamps);
        }};

        // The GU10 host table lists only two builds, so its hostLatest is the larger of those two
        // keys.
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LMBG_GU10_COLOR.getID(),
                        new ArrayMap<Long, String>() {{
                            put(1420435246000000000L, "2.0 RELEASE");
                            put(1432181079000000000L, "2.1 RC1");
                        }},
                        gu10WifiTimestamps
                )
        );

        //
        // LCMV4
        //

        final Map<Long, String> hostTimestamps = new ArrayMap<Long, String>() {{
            put(1424909480000000000L, "1.1");
            put(1427258848000000000L, "1.2 RC2");
            put(1428977151000000000L, "1.2 RELEASE");
            put(1432603016000000000L, "1.3 RC5");
            put(1436773235000000000L, "1.4 RC1");
            put(1438219230000000000L, "1.5 RC2");
            put(1441014708000000000L, "1.6 RELEASE");
            put(1444279139000000000L, "1.7 RELEASE");
            put(1444697879000000000L, "1.8 RELEASE");
            put(1456464459000000000L, "1.10 RELEASE");
            put(1467178139000000000L, "1.13 RELEASE");
        }};

        final Map<Long, String> wifiTimestamps = new ArrayMap<Long, String>() {{
            put(1424391493000000000L, "101.25");
            put(1435013262000000000L, "101.26");
            put(1448247432000000000L, "101.27");
            put(1456093684000000000L, "101.62");
        }};

        // LCMV4
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LCMV4_A19_WHITE_HV.getID(),
                        hostTimestamps,
                        wifiTimestamps
                )
        );
        // All nine LCMV4 variants share the same hostTimestamps and wifiTimestamps objects, so
        // they report the same build names and the same latest values.
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LCMV4_A19_WHITE_LV.getID(),
                        hostTimestamps,
                        wifiTimestamps
                )
        );
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LCMV4_A19_WHITE_OEM_HV.getID(),
                        hostTimestamps,
                        wifiTimestamps
                )
        );
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LCMV4_A19_WHITE_OEM_LV.getID(),
                        hostTimestamps,
                        wifiTimestamps
                )
        );
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LCMV4_A19_COLOR_PROTO.getID(),
                        hostTimestamps,
                        wifiTimestamps
                )
        );
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LCMV4_A19_COLOR.getID(),
                        hostTimestamps,
                        wifiTimestamps
                )
        );
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LCMV4_BR30_WHITE_HV.getID(),
                        hostTimestamps,
                        wifiTimestamps
                )
        );
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LCMV4_BR30_WHITE_LV.getID(),
                        hostTimestamps,
                        wifiTimestamps
                )
        );
        add(new BuildTimestampMap(
                        StaticProductRegistry.VID_LIFX.getID(), StaticProductRegistry.PID_LCMV4_BR30_COLOR.getID(),
                        hostTimestamps,
                        wifiTimestamps
                )
        );

    }};

    /**
     * Both the vendor id and the product id must equal the light's. The first match is returned,
     * and null is returned when no entry matches.
     */
    private static BuildTimestampMap findProduct(Light light) {
        for (BuildTimestampMap product : products) {
            if (product.VID == light.getVendorId() && product.PID == light.getProductId()) {
                return product;
            }
        }
        return null;
    }

    /**
     * Only entries whose vendor id is 1 are searched. A pid that matches an entry under any other
     * vendor id still returns null.
     */
    public static BuildTimestampMap getTimestampMap(long pid) {
        for (BuildTimestampMap product : products) {
            if (product.VID == 1L && product.PID == pid) {
                return product;
            }
        }
        return null;
    }

    public static String getHostFirmwareBuildFriendlyName(Light light) {
        if (light == null) return "Unknown";
        final FirmwareVersion version = light.getHostFirmwareVersion();
        if (version == null) return "Unknown";

        final BuildTimestampMap product = findProduct(light);
        if (product == null) return "Unknown";
        // The containsKey check comes first so that an unlisted build yields "Unknown" instead of
        // the null that get would return.
        if (!product.host.containsKey(version.getBuildTimestamp())) return "Unknown";
        return product.host.get(version.getBuildTimestamp());
    }

    /**
     * Same chain as the host lookup, but it reads the wifi version and looks it up in the
     * product's wifi table.
     */
    public static String getWifiFirmwareBuildFriendlyName(Light light) {
        if (light == null) return "Unknown";
        final FirmwareVersion version = light.getWifiFirmwareVersion();
        if (version == null) return "Unknown";

        final BuildTimestampMap product = findProduct(light);
        if (product == null) return "Unknown";
        if (!product.wifi.containsKey(version.getBuildTimestamp())) return "Unknown";
        return product.wifi.get(version.getBuildTimestamp());
    }

    /**
     * Returns true only for a light that is reachable over LAN, has both versions with nonzero
     * timestamps, and is running at least one build below its product's latest. For example, a
     * host build equal to hostLatest with a wifi build of 1435013262000000000, against a
     * wifiLatest of 1456093684000000000, gives true.
     */
    public static boolean testIfFirmwareIsOld(Light light) {

        if (light == null) return false;
        if (!light.getReachability().isReachableViaLAN()) return false;

        final FirmwareVersion hostVersion = light.getHostFirmwareVersion();
        final FirmwareVersion wifiVersion = light.getWifiFirmwareVersion();

        if (hostVersion == null || wifiVersion == null) return false;
        // A zero timestamp is treated as unknown and yields false, so it never counts as older
        // than every listed build.
        if (hostVersion.getBuildTimestamp() == 0L || wifiVersion.getBuildTimestamp() == 0L) return false;

        for (BuildTimestampMap product : products) {
            // Entries for other products are skipped. If no entry matches, the loop ends and the
            // result is false.
            if (product.VID != light.getVendorId() || product.PID != light.getProductId()) continue;

            if (hostVersion.getBuildTimestamp() < product.hostLatest  ||
                wifiVersion.getBuildTimestamp() < product.wifiLatest) {
                return true;
            }
        }

        return false;
    }
}
