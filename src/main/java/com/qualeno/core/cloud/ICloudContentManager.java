/*
 * Declares two ways to get remote content modules: returned directly as a list, or delivered to a
 * CloudContentListener.
 */
package com.qualeno.core.cloud;

import com.qualeno.core.cloud.remotecontent.RemoteModule;

import java.util.List;

public interface ICloudContentManager {
    List<RemoteModule> getRemoteContent();

    void getRemoteContent(CloudContentManager.CloudContentListener cloudContentListener);
}
