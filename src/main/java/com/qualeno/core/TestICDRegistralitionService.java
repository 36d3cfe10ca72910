/*
 * No-op ICloudDeviceRegistrationService: all three methods return at once without making a request
 * and never call the handler, so code that waits on a handler callback gets no answer.
 */
package com.qualeno.core;

import com.qualeno.core.cloud.CloudDeviceRegistrationService;
import com.qualeno.core.cloud.ICloudDeviceRegistrationService;
import com.qualeno.core.entity.LUID;

import java.util.List;

public final class TestICDRegistralitionService implements ICloudDeviceRegistrationService
{
    /**
     * Every argument, including a null handler, is ignored.
     */
    @Override
    public void getDeviceTokensWithLUIDs(List<LUID> serialNumbers, String accessToken, CloudDeviceRegistrationService.DeviceCloudDetailsResponseHandler handler)
    {
    }

    @Override
    public void setDevicesRegistered(List<String> serialNumbers, String accessToken, CloudDeviceRegistrationService.DeviceCloudDetailsResponseHandler handler)
    {
    }


    @Override
    public void deleteRegisteredDevice(LUID deviceLuid, String accessToken, CloudDeviceRegistrationService.DeviceDeletedResponseHandler handler)
    {
    }
}
