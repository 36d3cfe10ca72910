/*
 * Binds a dialog's title, description and Option list from JSON through SerializedName, exposing
 * only getters. Each Option carries its own label, url and silent flag. Absent keys leave the
 * strings and options null and silent false, so callers must null-check getOptions before
 * iterating. Nothing here limits how many options the list holds, and getOptions returns the
 * parsed list itself.
 */
package com.qualeno.core.cloud.remotecontent;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the message a remote item shows as a dialog, with up to three options.
 */
public class RemoteMessage {
    @SerializedName(value = "title")
    private String title;
    @SerializedName(value = "description")
    private String description;
    @SerializedName(value = "options")
    private List<Option> options;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<Option> getOptions() {
        return options;
    }

    /**
     * A button of the dialog: its label and the url it requests, in the background when silent.
     */
    public static class Option {
        @SerializedName(value = "label")
        private String label;
        @SerializedName(value = "url")
        private String url;
        @SerializedName(value = "silent")
        private boolean silent;

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public boolean isSilent() {
            return silent;
        }
    }
}
