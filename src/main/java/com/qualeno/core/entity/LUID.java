/*
 * Represents a 16-byte identifier stored as a 32-digit hex string, together with a long folded
 * from that string. Each constructor falls back to NULL_HEX_LUID when its input has the wrong
 * length, then derives mLongId from the stored string. Byte queries such as isDeviceLUID,
 * getTarget and getSite reparse the hex on every call. equals and hashCode compare only the target
 * bytes when both sides are device IDs. The static helpers turn bulb names into serials through a
 * regex and a fixed hex template.
 */
package com.qualeno.core.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LUID {
    public static final String NULL_HEX_LUID = "00000000000000000000000000000000";

    /**
     * A 36-character input in 8-4-4-4-12 form is stored with its hyphens removed.
     */
    private String mHexString;
    /**
     * XOR of the four 8-digit chunks of mHexString, recomputed by each constructor.
     */
    private long mLongId;

    /**
     * Overwrites both fields together, so mLongId stays in step with mHexString.
     */
    void setTo(LUID id){
        this.mHexString = id.mHexString;
        this.mLongId = id.mLongId;
    }

    public static ArrayList<String> toStrings(Collection<LUID> ids){
        ArrayList<String> output = new ArrayList<String>(ids.size());
        for(LUID id : ids){
            output.add(id.toString());
        }
        return output;
    }

    public static ArrayList<LUID> fromStrings(Collection<String> strings) {
        ArrayList<LUID> output = new ArrayList<LUID>(strings.size());
        for(String string : strings){
            output.add(new LUID(string));
        }
        return output;
    }
    
    public static LUID createDeviceLUIDWithDefaultSiteID(String rawDeviceID) {
    	String modifiedHexString = getLightLUIDString(rawDeviceID);
        return new LUID(modifiedHexString);
    }

	/**
	 * Expects 12 hex digits so that the result is 32 long; with 10 digits the result is 30 long,
	 * and the String constructor then falls back to NULL_HEX_LUID.
	 */
	public static String getLightLUIDString(String rawDeviceID) {
		// prefix the device data type and append the default site id
        String modifiedHexString = String.format("02%s0000004c4946585632", rawDeviceID);
		return modifiedHexString;
	}
	
	public static LUID createLUIDFromSSID(String ssid) {
        // A name ending in 12ab34 gives 12ab34, which becomes the tail of the 12-digit target
        // after d073d5; if nothing matches, null is formatted as text and the resulting
        // 30-character string becomes NULL_HEX_LUID.
        String ssidLastBitsWithColons = getShortSerialNumberValue(ssid);
        String modifiedHexString = getLightLUIDString(String.format("d073d5%s",ssidLastBitsWithColons));
        return new LUID(modifiedHexString);

		
	}

    public static LUID createUniqueLUID() {
        byte[] id = new byte[16];
        for (int i = 0; i < id.length; i++) {
            // Math.random() * 0xff lies in [0, 255), so after the cast each byte is 0 to 254.
            id[i] = (byte) (Math.random() * 0xff);
        }
        return new LUID(id);
    }

    public LUID(byte[] bytes) {
        // A null array, or any length other than 16, yields NULL_HEX_LUID rather than an
        // exception.
        if ((bytes == null) || (bytes.length != 16)) {
            mHexString = LUID.NULL_HEX_LUID;
        } else {
            mHexString = bytesToHex(bytes);
        }
        mLongId = makeLongId(mHexString);
    }

    public LUID() {
        this(new byte[16]);
    }

    public LUID(final byte[] target, final byte[] site) {
        // A target may be 6 or 8 bytes, but only its first 6 are copied; bytes 7 to 9 stay zero
        // and byte 0 is 2, so valid input always gives a device ID.
        if ((target == null) || (site == null) || (site.length != 6) ||
                ((target.length != 6) && (target.length != 8))) {
            mHexString = LUID.NULL_HEX_LUID;
        } else {
            byte[] id = new byte[16];
            id[0] = 2;
            System.arraycopy(target, 0, id, 1, 6);
            System.arraycopy(site,   0, id, 10, 6);
            mHexString = bytesToHex(id);
        }
        mLongId = makeLongId(mHexString);
    }

    public LUID(final String hexString) {
        if ((hexString == null) || ((hexString.length() != 32) && (hexString.length() != 36))) {
            mHexString = LUID.NULL_HEX_LUID;
        } else if (hexString.length() == 36) {
            // support the hyphenated string input
            StringTokenizer st = new StringTokenizer(hexString, "-");
            StringBuilder full = new StringBuilder();
            while (st.hasMoreTokens()) {
                full.append(st.nextToken());
            }
            mHexString = full.toString();
        } else {
            mHexString = hexString;
        }
        mLongId = makeLongId(mHexString);
    }

    @Override
    public int hashCode() {
        // Device IDs hash on hex digits 2 to 13, which encode the same target bytes that equals
        // compares.
        return (isDeviceLUID() ? getSerialNumber().hashCode() : mHexString.hashCode());
    }

    public boolean equalBinaryPaths(final LUID id) {
        if (!isDeviceLUID() || !id.isDeviceLUID()) {
            throw new UnsupportedOperationException("Only device IDs can be treated as a Binary Path");
        }
        return mHexString.equals(id.mHexString);
    }

    @Override
    public boolean equals(Object o) {
        // Two device IDs are equal when their target bytes match, whatever their sites; otherwise
        // the stored strings must match exactly, case included.
        return ((o instanceof LUID) &&
                (isDeviceLUID() && ((LUID) o).isDeviceLUID() ? Arrays.equals(getTarget(), ((LUID) o).getTarget()) : mHexString.equals(((LUID) o).mHexString)));

    }

    public boolean equalTargets(LUID id) {
        // Returns false for null; otherwise it compares target bytes even when neither side is a
        // device ID.
        return ((id != null) && (equals(id) || Arrays.equals(getTarget(), id.getTarget())));
    }

    public long getSource() {
        // extracts the source from the hex string
        return (long) Long.parseLong(mHexString.substring(2, 9), 16);
    }

    @Override
    public String toString() {
        return mHexString;
    }

    public String toStringWithDashes() {
        // Splits the string as 8-4-4-4-12, the form the String constructor accepts.
        return mHexString.substring(0, 8) + "-" +
                mHexString.substring(8, 12) + "-" +
                mHexString.substring(12, 16) + "-" +
                mHexString.substring(16, 20)  + "-" +
                mHexString.substring(20, 32);
    }

    public byte[] toBytes() {
        return hexToBytes(mHexString);
    }

    public long toLong() {
        return mLongId;
    }

    public boolean isDeviceLUID() {
        // here we differentiate between device and site IDs
        // Device IDs have a leading 02 data type and zero bytes at positions 7 to 9
        byte[] bytes = hexToBytes(mHexString);
        return ((bytes[0] == 2) && (bytes[7] == 0) && (bytes[8] == 0) && (bytes[9] == 0));
    }

    public byte[] getSite() {
        byte[] siteId = new byte[6];
        byte[] id = hexToBytes(mHexString);
        System.arraycopy(id, 10, siteId, 0, siteId.length);
        return siteId;
    }

    public byte[] getTarget() {
        byte[] targetId = new byte[6];
        byte[] id = hexToBytes(mHexString);
        // Bytes 1 to 6 are the same span as getSerialNumber's digits 2 to 13.
        System.arraycopy(id, 1, targetId, 0, targetId.length);
        return targetId;
    }
    
    public String getSerialNumber() {
    	return mHexString.substring(2,14);
    }
    
    public String getDisplaySerial() {
    	String serial = getSerialNumber();
    	// Keeps the second half; for example, d073d512ab34 gives 12ab34.
    	serial = serial.substring(serial.length()/2);
    	return serial;
    }

    private static long makeLongId(String hexString) {
        long id = 0;
        // For example, the chunks 00000001, 00000002, 00000000 and 00000004 XOR to 7; each chunk
        // fits in 32 bits, so parseLong cannot overflow.
        for (int i = 0; i < hexString.length(); i += 8) {
            id ^= (long) Long.parseLong(hexString.substring(i, i + 8), 16);
        }
        return id;
    }

    public static String bytesToHex(byte[] bytes) {
        final StringBuilder hexString = new StringBuilder();
        final int bytesLen = bytes.length;
        for (int i = 0; i < bytesLen; i++) {
            // %02x formats a negative byte in unsigned form, so -1 becomes ff and each byte adds
            // two lowercase digits.
            hexString.append(String.format("%02x", bytes[i]));
        }
        return hexString.toString();
    }

    public static byte[] hexToBytes(final String hexString) {
        // output should have a length half the length of the string
        final int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }
    public static String getSerialNumber(String bulbName) {
            String shortSerialNumber = getShortSerialNumber(bulbName);
            // A name ending in 12ab34 becomes a short serial, is rebuilt into an ID with target
            // d073d512ab34, and those 12 digits are returned.
            return shortSerialNumber != null ? createLUIDFromSSID(shortSerialNumber).getSerialNumber() : null;
    }
    /**
     * These arrays come before BROADCAST because static fields initialize in textual order; if
     * they came later they would still be null, and BROADCAST would fall back to NULL_HEX_LUID.
     */
    private static final byte[] LIFX_BROADCAST_TARGET = new byte[8];
    private static final byte[] LIFX_BROADCAST_SITE = new byte[6];
    private static final String lifxBrand = "LIFX";
    private static final String bulbPrefix = lifxBrand +" Bulb";
    public static final LUID NULL = new LUID();
    public static final LUID DEFAULT_USER_ID = new LUID();
    public static final LUID DEFAULT_GROUP_ID = new LUID();
    public static final LUID DEFAULT_LOCATION_ID = new LUID();
    public static final LUID BROADCAST = new LUID(LIFX_BROADCAST_TARGET, LIFX_BROADCAST_SITE);


    /**
     * Builds the short serial from a bulb name. The serial is created from this value.
     */
    public static String getShortSerialNumber(String bulbName) {
    	// A null name, or exactly bulbPrefix, is returned as bulbPrefix without any search for a
    	// serial.
    	if(bulbName == null || bulbName.equals(bulbPrefix)){
    		return bulbPrefix;
    	}
    	
        String shortSerial = getShortSerialNumberValue(bulbName);
        
        String bulbBrand = lifxBrand;
        
        if (bulbName.startsWith("LIFX Z") || bulbName.startsWith("LIFX Silver")) {
            bulbBrand = "LIFX Z";
        } else if (bulbName.startsWith("LIFX +")) {
            bulbBrand = "LIFX +";
        }
        
        // The Maxus label applies only when a serial was found; for example, MaxusEF 12ab34
        // returns Maxus Light 12ab34.
        String name = (shortSerial != null && bulbName.startsWith("MaxusEF")) ? "Maxus Light" : bulbBrand;
        return name + " " + shortSerial;
    }

	protected static String getShortSerialNumberValue(String bulbName) {
		// Null input gives an empty string, while a name with no match gives null.
		if(bulbName == null){
			return "";
		}
		
        String shortSerial = null;
        
        // groups 1 is serial number
        String patternStr = "["+ lifxBrand +"|Maxus].*([a-zA-Z0-9]{6,}).*";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(bulbName);
        
        // The trailing .* carries the first match to the end of the input, so the loop keeps that
        // single group.
        while (matcher.find()) {
            shortSerial = matcher.group(1);
        }
		return shortSerial;
	}
}
