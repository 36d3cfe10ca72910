/*
 * Parses, compares and formats major.minor firmware versions that carry an optional build
 * timestamp. Ordering is by major, then minor, then timestamp. equals uses the same comparison, so
 * versions are equal only when all three parts match.
 */
package com.qualeno.core.entity;

import java.security.InvalidParameterException;
import java.util.StringTokenizer;

public class FirmwareVersion implements Comparable<FirmwareVersion> {
    
    public FirmwareVersion(int major, int minor){
        this.mMajor = major;
        this.mMinor = minor;
        mBuildTimestamp = 0;
    }

    public FirmwareVersion(int major, int minor, long buildTimestamp){
        this.mMajor = major;
        this.mMinor = minor;
        this.mBuildTimestamp = buildTimestamp;
    }

    /**
     * The single-argument fromString can return null, and in that case this returns null too.
     */
    public static FirmwareVersion fromString(String versionString, long buildTimestamp) {
        FirmwareVersion fwVersion = fromString(versionString);
        if(fwVersion != null) fwVersion.mBuildTimestamp = buildTimestamp;
        return fwVersion;
    }

    public static FirmwareVersion fromString(String versionString) {
        FirmwareVersion version = null;
        if(versionString != null) {
            // StringTokenizer merges adjacent dots, so "2..77" gives tokens "2" and "77". Only the
            // first two tokens are read: "2.77.5" becomes 2.77 with timestamp 0. A single token
            // such as "2" yields null.
            StringTokenizer st = new StringTokenizer(versionString, ".");
            if(st.countTokens() >= 2) {
                int major;
                int minor;
                try {
                    major = Integer.parseInt(st.nextToken());
                    minor = Integer.parseInt(st.nextToken());
                }catch(NumberFormatException e){
                    // Non-numeric parts, as in "2.x", throw instead of returning null.
                    throw new InvalidParameterException("Invalid version string format.");
                }
                version = new FirmwareVersion(major, minor);
            }
        }
        return version;
    }

    public int getMajor(){return mMajor;}
    public int getMinor(){return mMinor;}
    public long getBuildTimestamp(){return mBuildTimestamp;}

    // Returns:
    //  0: v1 == v2
    // -1: v1 < v2
    //  1: v1 > v2
    public static int compare(int major1, int minor1, long buildTimestamp1, int major2, int minor2, long buildTimestamp2){
        // Example: compare(2,77,0, 2,80,0) ties on major and returns -1 at the minor step.
        if(major1 > major2) return 1;
        if(major1 < major2) return -1;
        if(minor1 > minor2) return 1;
        if(minor1 < minor2) return -1;
        if(buildTimestamp1 > buildTimestamp2) return 1;
        if(buildTimestamp1 < buildTimestamp2) return -1;
        return 0;
    }
    
    public static int compare(FirmwareVersion v1, FirmwareVersion v2){
        // In this static form a null sorts after any non-null version: compare(null, v) returns 1.
        if(v1 == null && v2 == null) return 0;
        if(v1 == null) return 1;
        if(v2 == null) return -1;
        return compare(v1.getMajor(), v1.getMinor(), v1.getBuildTimestamp(), v2.getMajor(), v2.getMinor(), v2.getBuildTimestamp());
    }

    @Override
    public int compareTo(FirmwareVersion another) {
        // Here a null argument makes this version compare greater.
        if(another == null) return 1;
        return compare(this.getMajor(), this.getMinor(), this.getBuildTimestamp(), another.getMajor(), another.getMinor(), another.getBuildTimestamp());
    }
    
    public int compareTo(int major, int minor, long buildTimestamp){
        return compare(this.getMajor(), this.getMinor(), this.getBuildTimestamp(), major, minor, buildTimestamp);
    }
    
    @Override
    public int hashCode() {
        // Adds the three parts and folds the long to an int, so equal versions hash alike.
        // Different versions can also collide: 1.2 and 2.1 both sum to 3.
        long code = mMajor + mMinor + mBuildTimestamp;
        return (int)(code ^ (code >> 32));
    }

    @Override
    public boolean equals(Object o){
        if(o == null) return false;
        if(o == this) return true;
        if(!(o instanceof FirmwareVersion)) return false;
        return compare(this,(FirmwareVersion)o) == 0;
    }
    
    // Returns a string in the following format [major].[minor] @ [timestamp]
    public String toString(boolean showAt){
        // Example: 2.77 with timestamp 1500 gives "2.77 @ 1500" when showAt is true, else "2.77".
        return showAt ? String.format("%1$d.%2$d @ %3$d", mMajor, mMinor, mBuildTimestamp) : String.format("%1$d.%2$d", mMajor, mMinor);
    }
    
    @Override
    // Returns a string in the following format [major].[minor]
    public String toString(){
        return toString(false);
    }
    
    /**
     * These initializers run before any constructor body, so values set by the constructors take
     * effect.
     */
    private int mMajor = 0;
    private int mMinor = 0;
    private long mBuildTimestamp = 0;
    
    
}
