package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

/**
 * A group's LUID, name and last update time. The LUID is kept as a String here, and updated_at is
 * a primitive long, so it is 0 when absent.
 */
public final class CloudGroup {

    public CloudGroup()
    {
    }

    @SerializedName("luid")
    private String luid;

    @SerializedName("name")
    private String name;

    @SerializedName("updated_at")
    private long updatedAt;

    /**
     * Gets the unique ID of the group.
     * @return The unique ID of the group.
     */
    public final String getLuid() {
        return luid;
    }

    /**
     * Sets the unique ID of the group.
     * @param luid The unique ID of the group.
     */
    public final void setLuid(String luid) {
        this.luid = luid;
    }

    /**
     * Gets the friendly label of the group.
     * @return The friendly label of the group.
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the friendly label of the group.
     * @param name The friendly label of the group.
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the time the group was last updated.
     * @return The time the group was last updated.
     */
    public final long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Sets the time the group was last updated.
     * @param updatedAt The time the group was last updated.
     */
    public final void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
