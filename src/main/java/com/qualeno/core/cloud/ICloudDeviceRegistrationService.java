/*
 * Declares the cloud device registration calls. Each takes an explicit auth key and a response
 * handler, to delete a device by LUID, fetch device tokens for LUIDs, or mark a list of strings as
 * registered devices.
 */
package com.qualeno.core.cloud;

import com.qualeno.core.entity.LUID;

import java.util.List;

public interface ICloudDeviceRegistrationService {
    void deleteRegisteredDevice(LUID luid, String authKey, CloudDeviceRegistrationService.DeviceDeletedResponseHandler deviceDeletedResponseHandler);

    void getDeviceTokensWithLUIDs(List<LUID> list, String authKey, CloudDeviceRegistrationService.DeviceCloudDetailsResponseHandler deviceCloudDetailsResponseHandler);

    void setDevicesRegistered(List<String> list, String authKey, CloudDeviceRegistrationService.DeviceCloudDetailsResponseHandler deviceCloudDetailsResponseHandler);
}
