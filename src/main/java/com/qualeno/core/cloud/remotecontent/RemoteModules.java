/*
 * Gson-mapped wrapper around the "modules" array, with a lookup of one module by uuid.
 */
package com.qualeno.core.cloud.remotecontent;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class RemoteModules {

    @SerializedName(value = "modules")
    private Collection<RemoteModule> modules;

    public RemoteModules() {
    }

    public RemoteModules(Collection<RemoteModule> modules) {
        this.modules = modules;
    }


    public Collection<RemoteModule> getModules() {
        return modules;
    }

    public void setModules(Collection<RemoteModule> modules) {
        this.modules = modules;
    }

    public RemoteModule getRemoteModule(String uuid) {
        // Linear first-match scan over modules, which must already be set. Returns null when no id
        // matches.
        for (RemoteModule module : modules) {
            if (uuid.equals(module.getId())) {
                return module;
            }
        }
        return null;
    }
}
