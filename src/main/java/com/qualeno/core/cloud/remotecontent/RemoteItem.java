/*
 * Binds the JSON keys to private fields through SerializedName and exposes only getters, so an
 * item cannot be changed after parsing. The key new cannot be a Java field name because it is a
 * keyword, so it lands in isNew. When a key is absent, isNew stays false and the strings and
 * message stay null. Callers must check both getLinkUrl and getMessage.
 */
package com.qualeno.core.cloud.remotecontent;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one item of a remote content module: a label with an image, and either a link or
 * a message to show when tapped.
 */
public class RemoteItem {
    @SerializedName(value = "uuid")
    private String uuid;
    @SerializedName(value = "label")
    private String label;
    @SerializedName(value = "image_url")
    private String imagePath;
    @SerializedName(value = "link_url")
    private String linkUrl;
    @SerializedName(value = "message")
    private RemoteMessage message;
    @SerializedName(value = "new")
    private boolean isNew;

    public String getUuid() {
        return uuid;
    }

    public String getLabel() {
        return label;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public RemoteMessage getMessage() {
        return message;
    }

    public boolean isNew() {
        return isNew;
    }
}
