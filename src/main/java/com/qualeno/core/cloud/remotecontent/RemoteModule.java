/*
 * Gson-mapped data for one module from a remote content source. Each field is bound to a JSON key,
 * and getRemoteItem finds a contained item by its uuid. Two modules are equal when their ids
 * match.
 */
package com.qualeno.core.cloud.remotecontent;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class RemoteModule {
    @SerializedName(value = "created_at")
    private long createDate;

    @SerializedName(value = "uuid")
    private String id;
    @SerializedName(value = "label")
    private String title;

    @SerializedName(value = "items")
    private Collection<RemoteItem> items;
    @SerializedName(value = "updated_at")
    private long updatedDate;

    public RemoteModule() {
    }

    public RemoteModule(String uuid, long createdAt, long updatedAt, String label, Collection<RemoteItem> items) {
        id = uuid;
        createDate = createdAt;
        updatedDate = updatedAt;
        title = label;
        this.items = items;
    }


    public void setId(String id) {
        this.id = id;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the id, so titles, dates and items are ignored. A null id on
        // this instance throws NullPointerException.
        return o instanceof RemoteModule && this.id.equals(((RemoteModule) o).getId());
    }


    public Collection<RemoteItem> getItems() {
        return items;
    }


    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public RemoteItem getRemoteItem(String uuid) {
        // Scans the items in collection order and returns the first one whose uuid matches, so
        // later duplicates are never returned. items must already be set, and a null uuid argument
        // throws.
        for (RemoteItem remoteItem : items) {
            if (uuid.equals(remoteItem.getUuid())) {
                return remoteItem;
            }
        }
        // Reached when nothing matches, including an empty collection.
        return null;
    }
}
