package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

/**
 * Installed firmware version plus build and install times, mapped to version, build_time and
 * install_time. The times are primitive longs, so an absent key leaves 0, not null.
 */
public final class CloudFirmware {

    @SerializedName("version")
    private String version;

    @SerializedName("build_time")
    private long buildTime;

    @SerializedName("install_time")
    private long installTime;

    /**
     *  Standard constructor
     */
    public CloudFirmware()
    {
    }

    /**
     * Gets the currently installed firmware version.
     * @return The currently installed firmware version.
     */
    public final String getVersion() {
        return version;
    }

    /**
     * Sets the currently installed firmware version.
     * @param version The currently installed firmware version.
     */
    public final void setVersion(String version) {
        this.version = version;
    }

    /**
     * Gets the time the installed firmware was built.
     * @return The time the installed firmware was built.
     */
    public final long getBuildTime() {
        return buildTime;
    }

    /**
     * Sets the time the installed firmware was built.
     * @param buildTime The time the installed firmware was built.
     */
    public final void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    /**
     * Gets the time the installed firmware was installed onto the device.
     * @return The time the installed firmware was installed onto the device.
     */
    public final long getInstallTime() {
        return installTime;
    }

    /**
     * Sets the time the installed firmware was installed onto the device.
     * @param installTime The time the firmware was installed onto the device.
     */
    public final void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

}
