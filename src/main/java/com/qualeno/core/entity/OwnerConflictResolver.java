package com.qualeno.core.entity;

import com.qualeno.core.Client;
import com.qualeno.core.cloud.CloudDeviceService$CloudDeviceInfo;
import com.qualeno.core.structle.Device$SetGroup;
import com.qualeno.core.structle.Device$SetGroupMessage;
import com.qualeno.core.structle.Device$SetLocation;
import com.qualeno.core.structle.Device$SetLocationMessage;
import com.qualeno.core.structle.Device$SetOwner;
import com.qualeno.core.structle.Device$SetOwnerMessage;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.util.Log;

import java.util.List;

/**
 * Purpose: This class contains the logic that resolves device ownership conflicts between
 * LAN devices and the devices known to the Cloud.
 */

public class OwnerConflictResolver {
    /**
     * The client used to send messages to the devices.
     */
    private Client mClient;

    /**
     * Constructor. Takes a Client object used to send messages.
     * @param client the LIFX Core SDK client object.
     */
    OwnerConflictResolver(Client client) {
       mClient = client;
    }

    /**
     * This method checks a local collection against the list of cloud devices given to it and unclaims any
     * owned devices that are reachable locally but do not exist in the cloud.
     *
     * @param devices    the list of devices received from cloud.
     * @param collection the local collection of lights.
     */

    public void checkOwnerLANDevicesExistInCloud(List<CloudDeviceService$CloudDeviceInfo> devices, LightCollection collection) {
        // Each owned, LAN-reachable light triggers a linear scan of the cloud list. An empty cloud
        // list unclaims every owned light reachable over LAN.
        for (Light light: collection) {
              // Unclaim the device if it is reachable over LAN but does NOT show
              // up in the response. Else do nothing (device matching in cloud and locally)
              // Only devices owned by the user are considered.
            if (light.isOwnedByUser()) {
                // Lights reachable only through the cloud are never unclaimed here.
                if (light.getReachability().isReachableViaLAN()) {
                    boolean deviceFound = checkDeviceStatesForLUID(devices, light.getID());
                    if (!deviceFound) {
                        unclaimDevice(light.getID());
                    }
                }
            }
        }
    }

    /**
     * This method 'unclaims' a device (sets the Owner, Location and Group information to default) thus making it
     * 'Un-owned' or disowning it.
     * @param id of the device to disown.
     */
    private void unclaimDevice(LUID id) {
        Log.d("Confirmed device does not exist in cloud response for user.");
        // Each payload is left at its default values. Owner, location and group go out as three
        // separate transactions with no callback, so nothing here waits for a send or learns that
        // one failed.
        Device$SetOwner payload = new Device$SetOwner();
        Device$SetOwnerMessage message = new Device$SetOwnerMessage(payload);
        message.setHeader(id, true);
        // Change owner information.
        mClient.sendMessageTransaction(MessageTransaction.obtain(message, null));

        Device$SetLocation locationPayload = new Device$SetLocation();
        Device$SetLocationMessage locationMessage = new Device$SetLocationMessage(locationPayload);
        locationMessage.setHeader(id, true);
        mClient.sendMessageTransaction(MessageTransaction.obtain(locationMessage, null));

        Device$SetGroup groupPayload = new Device$SetGroup();
        Device$SetGroupMessage groupMessage = new Device$SetGroupMessage(groupPayload);
        groupMessage.setHeader(id, true);
        mClient.sendMessageTransaction(MessageTransaction.obtain(groupMessage, null));
    }

    /**
     * This method checks if the device with the given LUID exists in the states returned from cloud.
     * @param states the collection of states received from cloud.
     * @param deviceID to check existence for.
     * @return true if devices exists, else false.
     */
    private boolean checkDeviceStatesForLUID(List<CloudDeviceService$CloudDeviceInfo> states, LUID deviceID) {
        boolean deviceFound = false;
        for (CloudDeviceService$CloudDeviceInfo deviceState : states) {
            // The serial number is mapped with the default site ID, so a match needs the local
            // LUID to be built the same way. The scan stops at the first match.
            LUID cloudDeviceID = LUID.createDeviceLUIDWithDefaultSiteID(deviceState.getSerialNumber());
            if (cloudDeviceID.equals(deviceID)) {
                deviceFound = true;
                Log.d("Found the device!. All is well - returning");
                break;
            }
        }
        return deviceFound;
    }
}
