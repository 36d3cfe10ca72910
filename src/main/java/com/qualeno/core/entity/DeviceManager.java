/*
 * Tracks known lights and sends them control messages. Incoming messages go first to the pending
 * light manager and then to the matching Light, where the listed message types become property
 * updates marked as client-set or device-reported. Lights that the pending light manager finishes
 * are created here, added to the shared light collection and then queried for owner, group and
 * location. Cloud registration runs as a chain: a token request, then a key, host and WAN sequence
 * sent to the device that waits on each step, then a cloud confirmation, all completing one
 * PendingResult. Reachability changes and external pending lights go to a known Light when one
 * exists, and otherwise to the pending light manager.
 */
package com.qualeno.core.entity;

import com.qualeno.core.Client;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.cloud.CloudDeviceDetails;
import com.qualeno.core.cloud.CloudDeviceRegistrationService;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.cloud.CloudRequestManager;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.transport.MessageTransaction;
import com.qualeno.core.transport.MessageTransactionResult;
import com.qualeno.core.transport.ReachabilityListener;
import com.qualeno.core.util.ByteUtil;
import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to four sources: cloud device state lists, completed and externally created pending
 * lights, and reachability changes. All of them meet in mAllLights, which decides whether an event
 * concerns a known Light or still belongs to the pending light manager.
 */
public class DeviceManager implements CloudDeviceService.CloudDeviceStateListener, PendingLightManager.PendingLightCompleteHandler, PendingLightManager.PendingLightCreationListener, ReachabilityListener {
    /**
     * Holds devices that are not yet full Lights. Messages and reachability for sources missing
     * from mAllLights end up here.
     */
    private final PendingLightManager mPendingLightManager;
    /**
     * Used for token requests, registration confirmation and deletion of cloud registrations; it
     * is built from the configuration store and auth-token listener passed to the constructor.
     */
    private final CloudDeviceRegistrationService mCloudDeviceRegistrationService;

    private final GroupManager mGroupManager;
    private final AggregateListener mAggregateListener;
    /**
     * Compares cloud device lists with local lights, but only when no pending lights remain (see
     * onDeviceStatesReceived).
     */
    private final OwnerConflictResolver mResolver;

    /**
     * Package-visible so that other classes in this package can reach the same cloud device
     * service; this instance registers itself as its listener in the constructor.
     */
    final CloudDeviceService mDeviceService;

    final Client mClient;

    /**
     * The single collection of known lights, keyed by LUID. getAllLights hands out this same
     * instance, so callers see later additions made by createLight.
     */
    private final LightCollection mAllLights = new LightCollection();

    public DeviceManager(final Client client, CloudConfigurationStore cloudConfigurationStore, GroupManager groupManager,
                         AggregateListener aggregateListener, CloudDeviceService deviceService,
                         CloudRequestManager.InvalidAuthTokenListener invalidAuthTokenListener) {
        // The pending light manager receives this instance before mClient, mGroupManager and the
        // other fields are assigned, so it must not call back into this object during its own
        // construction.
        this.mPendingLightManager = new PendingLightManager(client, this);

        // Cloud Device Registration Service used for registering devices with the cloud.
        this.mCloudDeviceRegistrationService = new CloudDeviceRegistrationService(cloudConfigurationStore, invalidAuthTokenListener);

        this.mClient = client;
        this.mGroupManager = groupManager;
        this.mAggregateListener = aggregateListener;
        this.mResolver = new OwnerConflictResolver(client);

        this.mDeviceService = deviceService;
        // After this call the service can invoke onDeviceStatesReceived on this instance; the call
        // comes last so that every field is already set when that happens.
        this.mDeviceService.addListener(this);
    }

    /**
     * Entry point for every incoming message. The pending light manager sees it first so it can
     * advance devices that are still pending, and then the message is applied to a known Light
     * with the same source, if there is one.
     */
    public void handleMessage(Message message) {
        this.mPendingLightManager.handleMessage(message);
        // The message's own source address is the lookup key, so a message from a device not yet
        // in mAllLights changes no Light here.
        forwardMessage(message, message.getSource());
    }

    /**
     * Returns the live collection rather than a snapshot.
     */
    public LightCollection getAllLights() {
        return this.mAllLights;
    }

    /**
     * Wraps the text in a LUID and does the same lookup as the LUID overload; it returns null when
     * no light with that ID is known.
     */
    public Light getLight(String serialNumber) {
        return getLight(new LUID(serialNumber));
    }

    public Light getLight(LUID serialNumber) {
        return this.mAllLights.get(serialNumber);
    }

    /**
     * Stops only the pending light manager; lights already in mAllLights stay as they are.
     */
    public void stop() {
        this.mPendingLightManager.stop();
    }

    /**
     * Makes the same call as stop(), so it both removes pending lights and stops the pending light
     * manager.
     */
    public void removePendingLights() {
        this.mPendingLightManager.stop();
    }

    /**
     * Sends a label change to one device. The callback is attached only when sendAck is true;
     * without an ack request it is dropped and the caller just gets the transaction's
     * PendingResult.
     */
    PendingResult<MessageTransactionResult> updateName(String newName, LUID serialNumber, boolean sendAck, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        Device.SetLabelMessage setDeviceLabelMessage = new Device.SetLabelMessage(new Device.SetLabel(newName));
        setDeviceLabelMessage.setHeader(serialNumber, sendAck);
        if (sendAck) {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setDeviceLabelMessage, callback));
        } else {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setDeviceLabelMessage));
        }
    }

    PendingResult<MessageTransactionResult> updateColor(HSBKColor color, long duration, LUID serialNumber, boolean sendAck, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        return updateColor(color, duration, serialNumber, sendAck, true, callback);
    }

    /**
     * The replaceable flag is set on the message itself, so it travels with the transaction; the
     * shorter overload passes true.
     */
    PendingResult<MessageTransactionResult> updateColor(HSBKColor color, long duration, LUID serialNumber, boolean sendAck, boolean replaceable, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        Light light = this.mAllLights.get(serialNumber);
        if (light != null) {
            // This check only runs for lights already in mAllLights. For an unknown serial number
            // the color is sent as given.
            if (!light.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS) && color.isColored()) {
                // If the bulb doesn't support colored lights, make sure the
                // computed color isn't colored
                color = new HSBKColor(0.0f, 0.0f,
                        color.getBrightness(), light.getColor().getKelvin());
            }
        }
        // The leading (short) 0 is passed through unchanged. The color goes out as the HSBK value
        // held by the (possibly reduced) HSBKColor, together with the caller's duration.
        LightDevice.SetColorMessage setColorMessage = new LightDevice.SetColorMessage(new LightDevice.SetColor((short) 0, color.getHsbk(), duration));
        setColorMessage.setHeader(serialNumber, sendAck);
        setColorMessage.setReplaceable(replaceable);
        if (sendAck) {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setColorMessage, callback));
        } else {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setColorMessage));
        }
    }

    /**
     * A negative duration picks the plain device power message, which has no duration field. Zero
     * or more picks the light power message that carries it: for example, -1 sends
     * Device.SetPower(level), while 0 sends LightDevice.SetPower(level, 0).
     */
    PendingResult<MessageTransactionResult> updatePowerState(PowerState powerState, long duration, LUID serialNumber, boolean sendResponse, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        Message setPowerMessage;
        if (duration >= 0) {
            setPowerMessage = new LightDevice.SetPowerMessage(new LightDevice.SetPower(powerState.toLevel(), duration));
        } else {
            setPowerMessage = new Device.SetPowerMessage(new Device.SetPower(powerState.toLevel()));
        }
        setPowerMessage.setHeader(serialNumber, sendResponse);
        if (sendResponse) {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setPowerMessage, callback));
        } else {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setPowerMessage));
        }
    }

    /**
     * The owner is written as raw LUID bytes with a label and a lastModified stamp. The
     * transaction always carries a fresh PendingResult here, so no caller callback can be
     * attached.
     */
    PendingResult<MessageTransactionResult> updateOwner(LUID newOwner, String ownerLabel, LUID serialNumber, long lastModified) {
        Device.SetOwnerMessage setDeviceOwnerMessage = new Device.SetOwnerMessage(new Device.SetOwner(newOwner.toBytes(), ownerLabel, lastModified));
        setDeviceOwnerMessage.setHeader(serialNumber, true, true);
        PendingResult<MessageTransactionResult> result = new PendingResult<>();
        return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setDeviceOwnerMessage, result));
    }

    /**
     * Delegates to the pending light manager only; mAllLights is not touched.
     */
    public void removePendingDevice(LUID luid) {
        mPendingLightManager.removePendingDevice(luid);
    }


    /**
     * Starts the asynchronous registration and returns its PendingResult at once. The callback is
     * attached before validation, but when either IllegalArgumentException or
     * IllegalStateException is thrown below, the result is never completed.
     */
    PendingResult<Light.LightRegistrationResult> registerLight(final Light light, final LUID
            locationId, final String locationName, final LUID groupId, final String groupName, final String lightName, PendingResult.ResultCallback<Light.LightRegistrationResult> callback) {

        final PendingResult<Light.LightRegistrationResult> result = new PendingResult<>();
        if (callback != null) {
            result.setResultCallback(callback);
        }

        // Only device-type LUIDs may be registered; the check runs before any cloud request is
        // made.
        if (!light.getID().isDeviceLUID()) {
            throw new IllegalArgumentException("The deviceID must be a LUID with type Device.");
        }
        // The token request takes a list of devices; only this device is requested.
        List<LUID> deviceId = new ArrayList<>();
        deviceId.add(light.getID());

        Log.v("Added Device To Token Request List. Making Token Request.");
        // The key is read once here for the null check, and read again from the authentication
        // manager as the request argument.
        String authKey = mClient.getAuthenticationManager().getAuthenticationKey();
        if (authKey != null) {
            this.mCloudDeviceRegistrationService.getDeviceTokens(deviceId, this.mClient.getAuthenticationManager().getAuthenticationKey(), new CloudDeviceRegistrationService.TokenResponseHandler() {
                @Override
                public void onComplete(List<Token> response, CloudError error) {
                    if (error == null) {
                        Token res = null;
                        // Takes the first token whose device identifier equals the light's ID. An
                        // empty response or one with no match leaves res null, and the request
                        // then fails with FAILURE_NO_TOKEN.
                        for (Token token : response) {
                            if (light.getID().equals(token.getDeviceIdentifier())) {
                                res = token;
                                break;
                            }
                        }

                        if (res != null) {
                            Log.v("Received cloud token.");
                            // The token is stored on the Light as a client-sourced property before
                            // onboarding starts, so it is recorded even if the device later
                            // rejects the key.
                            light.setPropertyValueForKeyFromSource(res.getDeviceToken(), Light.CLOUD_TOKEN, PropertySource.CLIENT);
                            associateDeviceWithCloud(light.getID(), res.getDeviceToken(), res.getDeviceHost(), locationId, locationName, groupId, groupName, lightName, result);
                        } else {
                            // A successful cloud response with no token for this device is
                            // reported the same way as a cloud error (next branch), so callers
                            // cannot tell the two apart.
                            result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_NO_TOKEN));
                        }
                    } else {
                        result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_NO_TOKEN));
                    }
                }
            });
        } else {
            // Thrown synchronously to the caller; no token request is made without an
            // authentication key.
            throw new IllegalStateException("Register should not be called when there is no user currently logged in.");
        }

        return result;
    }

    /**
     * Deletes the cloud registration and reports SUCCESS or FAILURE_CANNOT_UNREGISTER through the
     * returned PendingResult. Unlike deleteFromCloud, the outcome is surfaced.
     */
    public PendingResult<Light.LightUnregisterResult> unregisterLight(final LUID luid) {
        final PendingResult<Light.LightUnregisterResult> result = new PendingResult<>();
        Log.d("Unregistering %s", luid);
        mCloudDeviceRegistrationService.deleteRegisteredDevice(luid, this.mClient.getAuthenticationManager().getAuthenticationKey(), new CloudDeviceRegistrationService.DeleteDeviceCallback() {
            @Override
            public void onComplete(CloudError cloudError) {
                if (cloudError == null) {
                    result.onRequestCompleted(new Light.LightUnregisterResult(Light.LightUnregisterResult.ResultType.SUCCESS));
                    // Only a successful deletion also removes the device from the pending light
                    // manager; a failed deletion leaves it in place.
                    mPendingLightManager.removePendingDevice(luid);
                } else {
                    result.onRequestCompleted(new Light.LightUnregisterResult(Light.LightUnregisterResult.ResultType.FAILURE_CANNOT_UNREGISTER));
                }
            }
        });
        return result;
    }

    /**
     * Runs on the thread that calls it and waits there for the three device acknowledgements in
     * onboardDeviceToCloud before asking the cloud to mark the device registered. The location and
     * group IDs are echoed into the success result as given.
     */
    final void associateDeviceWithCloud(final LUID deviceID, String cloudKey, String host, final LUID locationId, String locationName, final LUID groupId, String groupName, String lightName, final PendingResult<Light.LightRegistrationResult> result) {
        // Any step that is not acknowledged yields FAILURE_DEVICE_ASSOCIATION_FAILED, and no cloud
        // confirmation is sent.
        boolean associatedWithCloud = onboardDeviceToCloud(deviceID, cloudKey, host);

        if (associatedWithCloud) {
            final List<String> deviceSerials = new ArrayList<>();
            deviceSerials.add(deviceID.getSerialNumber());
            String authKey = this.mClient.getAuthenticationManager().getAuthenticationKey();
            Log.v("Device was associated, Setting as registered - Device: %s", deviceID.toString());
            // Only this device's serial number is sent, as a one-element list.
            this.mCloudDeviceRegistrationService.setDevicesRegistered(deviceSerials, authKey, new CloudDeviceRegistrationService.DeviceCloudDetailsResponseHandler() {
                // The handler has a single-response and a list-response form; both are handled
                // identically, so either form completes the result the same way.
                @Override
                public void onComplete(CloudDeviceDetails response, CloudError error) {
                    if (error == null) {
                        result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.SUCCESS_DEVICE_ASSOCIATED, locationId, groupId));
                        // After success is reported, the cloud device list is requested again;
                        // this callback ignores what comes back.
                        mDeviceService.getDevices(mClient.getAuthenticationManager().getAuthenticationKey(), new CloudDeviceService.CloudDeviceStateCallback() {
                            @Override
                            public void onCloudDeviceStatesRequestCompleted(List<CloudDeviceService.CloudDeviceInfo> devices, CloudError error) {

                            }
                        });
                    } else {
                        result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_CLOUD_CONFIRMATION_FAILED));
                    }
                }

                // Mirrors the single-response form: success gives SUCCESS_DEVICE_ASSOCIATED with
                // the echoed IDs, and an error gives FAILURE_CLOUD_CONFIRMATION_FAILED.
                @Override
                public void onComplete(List<CloudDeviceDetails> response, CloudError error) {
                    if (error == null) {
                        result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.SUCCESS_DEVICE_ASSOCIATED, locationId, groupId));
                        mDeviceService.getDevices(mClient.getAuthenticationManager().getAuthenticationKey(), new CloudDeviceService.CloudDeviceStateCallback() {
                            @Override
                            public void onCloudDeviceStatesRequestCompleted(List<CloudDeviceService.CloudDeviceInfo> devices, CloudError error) {

                            }
                        });
                    } else {
                        result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_CLOUD_CONFIRMATION_FAILED));
                    }
                }
            });

        } else {
            // Reached when the key, the host or the WAN step was not acknowledged by the device.
            Log.d("Device Cloud Association Failed!");
            result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED));
        }

    }

    /**
     * The key arrives as a string and ByteUtil converts it to bytes for the payload. The callback
     * is attached only when a response is requested.
     */
    PendingResult<MessageTransactionResult> updateCloudKey(String cloudKey, LUID deviceID, boolean sendResponse, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        byte[] keyBytes = ByteUtil.convertHexStringToByteArray(cloudKey);
        Wan.SetAuthKeyMessage wanSetAuthKeyMessage = new Wan.SetAuthKeyMessage(new Wan.SetAuthKey(keyBytes));
        wanSetAuthKeyMessage.setHeader(deviceID, sendResponse);
        if (sendResponse) {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(wanSetAuthKeyMessage, callback));
        } else {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(wanSetAuthKeyMessage));
        }
    }

    /**
     * The host text goes into the payload together with a fixed false flag; the response flag
     * selects both the header ack and whether the callback is used.
     */
    PendingResult<MessageTransactionResult> updateShardHost(String hostAddress, LUID deviceId, boolean sendResponse, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        Wan.SetHostMessage wanSetHostMessage = new Wan.SetHostMessage(new Wan.SetHost(hostAddress, false));
        wanSetHostMessage.setHeader(deviceId, sendResponse);
        if (sendResponse) {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(wanSetHostMessage, callback));
        } else {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(wanSetHostMessage));
        }
    }

    /**
     * The header ack is set to true whatever sendResponse is; sendResponse only decides whether
     * the second transaction carries the callback.
     */
    PendingResult<MessageTransactionResult> updateWanSet(boolean isWanSetCloud, LUID deviceID, boolean sendResponse, PendingResult.ResultCallback<MessageTransactionResult> callback) {
        Wan.SetMessage setWanStateMessage = new Wan.SetMessage(new Wan.Set(isWanSetCloud));
        // Always sent with an ack request; the message is sent once without a callback first.
        setWanStateMessage.setHeader(deviceID, true);
        this.mClient.sendMessageTransaction(MessageTransaction.obtain(setWanStateMessage));
        if (sendResponse) {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setWanStateMessage, callback));
        } else {
            return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setWanStateMessage));
        }
    }

    /**
     * Onboards in a fixed order: auth key, then host, then the WAN switch, waiting for each result
     * before sending the next. The first step that is not SUCCESS_DEVICE_ACKNOWLEDGED returns
     * false at once, so the WAN switch is only sent after both the key and the host were accepted.
     */
    private boolean onboardDeviceToCloud(LUID deviceID, String cloudKey, String host) {
        Log.v("Setting Cloud Key - DeviceID: %s", deviceID.toString());
        PendingResult<MessageTransactionResult> updateCloudKeyResult = this.updateCloudKey(cloudKey, deviceID, true, null);
        Log.v("AWAIT");
        MessageTransactionResult cloudKeyMessage = updateCloudKeyResult.await();
        Log.v("COMPLETE");

        // Any other result type, such as a timeout or failure, counts as a failed association.
        if (cloudKeyMessage.getTransactionResultType() != MessageTransactionResult.TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
            Log.v("ERROR: %S", cloudKeyMessage.getTransactionResultType());
            return false;
        }

        // This log labels the host value as the cloud key; the value printed is the host.
        Log.v("Setting Shard Host - DeviceID: %s, Cloud Key: %s", deviceID.toString(), host);
        PendingResult<MessageTransactionResult> updateShardHostResult = this.updateShardHost(host, deviceID, true, null);
        Log.v("AWAIT");
        MessageTransactionResult shardHostMessage = updateShardHostResult.await();
        Log.v("COMPLETE");

        if (shardHostMessage.getTransactionResultType() != MessageTransactionResult.TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
            Log.v("ERROR: %S", shardHostMessage.getTransactionResultType());
            return false;
        }
        // Onboarding only ever sends true here; updateWanSet also accepts false.
        boolean associateWithCloud = true;
        Log.v("Setting Wan Set - DeviceID: %s, Cloud Set: %b", deviceID.toString(), associateWithCloud);
        // Passing true for sendResponse with a null callback keeps the returned PendingResult for
        // the await below.
        PendingResult<MessageTransactionResult> updateWanSetResult = this.updateWanSet(associateWithCloud, deviceID, true, null);
        Log.v("AWAIT");
        MessageTransactionResult wanSetMessage = updateWanSetResult.await();
        Log.v("COMPLETE");
        if (wanSetMessage.getTransactionResultType() != MessageTransactionResult.TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
            Log.v("ERROR: %S", wanSetMessage.getTransactionResultType());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Gives a device its name, group, location and owner, one acknowledged step after another.
     * Each failure completes the result with FAILURE_DEVICE_ASSOCIATION_FAILED plus the IDs
     * resolved so far and returns false. On success it returns true without completing the result,
     * so the caller must complete it.
     */
    final boolean setDeviceLocationGroupOwner(LUID deviceID, LUID locationId, String locationName, LUID groupId, String groupName, String name, final PendingResult<Light.LightRegistrationResult> result) {
        LUID accountId = mClient.getAccountID();
        if (accountId != null) {
            Log.v("Checking Group Provided");
            // A given groupId is used as it is. Only a missing one is looked up by name or
            // created.
            if (groupId == null) {

                // Reuse needs both a known location and a group name. The match is the first group
                // in that location whose name is exactly equal; for example, name "Kitchen" in a
                // location that already has a "Kitchen" group reuses that group's ID.
                if (locationId != null && groupName != null) {
                    Location location = mClient.getLocation(locationId);
                    if (location != null) {
                        for (Group group : location.getGroups()) {
                            if (groupName.equals(group.getName())) {
                                Log.v("Reusing existing group");
                                groupId = group.getID();
                                break;
                            }
                        }
                    }
                }

                // No name match, or no location or name to search with, gives a brand-new group
                // ID.
                if (groupId == null) {
                    Log.v("Creating New Group");
                    groupId = LUID.createUniqueLUID();
                }

            }
            Log.v("Checking Location Provided");
            // The location is created only after the group lookup, so a caller with no location
            // never reuses an existing group by name.
            if (locationId == null) {
                Log.v("Creating New Location");
                locationId = LUID.createUniqueLUID();
            }

            Log.v("Setting Device Name - Device: %s, Name: %s", deviceID.toString(), name);
            // The name is sent first; if the device does not acknowledge it, neither group,
            // location nor owner is sent.
            PendingResult<MessageTransactionResult> updateNameResult = this.updateName(name, deviceID, true, null);
            Log.v("AWAIT");
            MessageTransactionResult updateNameMessage = updateNameResult.await();
            Log.v("COMPLETE");

            // The failure result already carries the group and location IDs resolved above, even
            // though they were not yet written to the device.
            if (updateNameMessage.getTransactionResultType() != MessageTransactionResult.TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
                Log.v("ERROR: %S", updateNameMessage.getTransactionResultType());
                result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED, locationId, groupId));
                return false;
            }


            Log.v("Setting Group - Device: %s, Group: %s, Group Name: %s", deviceID.toString(), groupId.toString(), groupName);
            // Group and location writes go through the group manager but still wait on the device
            // acknowledgement here.
            PendingResult<MessageTransactionResult> updateGroupResult = this.mGroupManager.updateGroup(groupId, groupName, deviceID, true, null);
            MessageTransactionResult updateGroupMessage = updateGroupResult.await();
            if (updateGroupMessage.getTransactionResultType() != MessageTransactionResult.TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
                result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED, locationId, groupId));
                return false;
            }

            Log.v("Setting Location - Device: %s, Location: %s, Location Name: %s", deviceID.toString(), locationId.toString(), locationName);
            PendingResult<MessageTransactionResult> updateLocationResult = this.mGroupManager.updateLocation(locationId, locationName, deviceID, true, null);
            MessageTransactionResult updateLocationMessage = updateLocationResult.await();

            if (updateLocationMessage.getTransactionResultType() != MessageTransactionResult.TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
                result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED, locationId, groupId));
                return false;
            }

            Log.v("Setting Owner - Device: %s, Description: %s, Owner: %s", deviceID.toString(), "", accountId.toString());
            // lastModified is the wall clock in milliseconds times 1,000,000, which is
            // nanoseconds: for example, 1,500 ms gives 1,500,000,000. The product stays within a
            // long while the millisecond count is below about 9.2e12. The owner label is empty.
            PendingResult<MessageTransactionResult> updateOwnerResult = this.updateOwner(accountId, "", deviceID, System.currentTimeMillis() * 1000000);
            MessageTransactionResult updateOwnerMessage = updateOwnerResult.await();
            if (updateOwnerMessage.getTransactionResultType() != MessageTransactionResult.TransactionResultType.SUCCESS_DEVICE_ACKNOWLEDGED) {
                result.onRequestCompleted(new Light.LightRegistrationResult(Light.LightRegistrationResult.ResultType.FAILURE_DEVICE_ASSOCIATION_FAILED, locationId, groupId));
                return false;
            }

            // Runs only after all four writes were acknowledged, so the group manager is updated
            // only for a fully configured device.
            this.mGroupManager.updateDeviceGroupAndLocation(deviceID);

            return true;
        } else {
            // Thrown when the client has no account ID; nothing has been sent to the device at
            // that point.
            throw new IllegalStateException("Register should not be called when there is no user currently logger in.");
        }
    }

    /**
     * Messages whose source is not a known light are dropped here; pending devices already saw
     * them in handleMessage.
     */
    private void forwardMessage(Message message, LUID source) {
        Light light = this.mAllLights.get(source);
        if (light != null) {
            handleMessageForLight(message, light);
        }
    }

    /**
     * Turns one message into property updates on the Light. Set messages are recorded with
     * PropertySource.CLIENT and state replies with PropertySource.DEVICE. Message types not listed
     * in the switch change nothing but the ID.
     */
    private void handleMessageForLight(Message message, Light light) {
        // Overwrites the light's ID object in place with the message's source before any property
        // is applied.
        light.getID().setTo(message.getSource());
        switch (message.getType()) {
            // A service state reply marks the light as a gateway and records its port and the IP
            // address the message came from.
            case DEVICE_STATE_SERVICE:
                Device.StateServiceMessage stateServiceMessage = (Device.StateServiceMessage) message;
                Device.StateService stateService = stateServiceMessage.getPayload();
                light.setPropertyValueForKeyFromSource(stateService.getPort(), "gateway_port", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(message.getSourceIpAddress(), "gateway_ip", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(true, "is_gateway", PropertySource.DEVICE);
                break;
            // A set-color message seen here is recorded as the client-set color.
            case LIGHT_SET_COLOR:
                LightDevice.SetColorMessage lightStateColorMessage = (LightDevice.SetColorMessage) message;
                LightDevice.SetColor lightStateColor = lightStateColorMessage.getPayload();
                light.setPropertyValueForKeyFromSource(new HSBKColor(lightStateColor.getColor()), "color", PropertySource.CLIENT);
                break;
            // One state reply updates name, color and power together, all as device-reported
            // values.
            case LIGHT_STATE:
                LightDevice.StateMessage lightStateMessage = (LightDevice.StateMessage) message;
                LightDevice.State lightState = lightStateMessage.getPayload();
                light.setPropertyValueForKeyFromSource(lightState.getLabel(), "name", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(new HSBKColor(lightState.getColor()), "color", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(lightState.getPower()), "power_state", PropertySource.DEVICE);
                break;
            case DEVICE_SET_LABEL:
                Device.SetLabelMessage deviceSetLabelMessage = (Device.SetLabelMessage) message;
                Device.SetLabel setDeviceLabel = deviceSetLabelMessage.getPayload();
                light.setPropertyValueForKeyFromSource(setDeviceLabel.getLabel(), "name", PropertySource.CLIENT);
                break;
            case DEVICE_STATE_LABEL:
                Device.StateLabelMessage deviceStateLabelMessage = (Device.StateLabelMessage) message;
                Device.StateLabel deviceStateLabel = deviceStateLabelMessage.getPayload();
                light.setPropertyValueForKeyFromSource(deviceStateLabel.getLabel(), "name", PropertySource.DEVICE);
                break;
            case LIGHT_SET_POWER:
                LightDevice.SetPowerMessage setLightPowerMessage = (LightDevice.SetPowerMessage) message;
                LightDevice.SetPower lightSetPower = setLightPowerMessage.getPayload();
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(lightSetPower.getLevel()), "power_state", PropertySource.CLIENT);
                break;
            case LIGHT_STATE_POWER:
                LightDevice.StatePowerMessage lightStatePowerMessage = (LightDevice.StatePowerMessage) message;
                LightDevice.StatePower lightPowerState = lightStatePowerMessage.getPayload();
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(lightPowerState.getLevel()), "power_state", PropertySource.DEVICE);
                break;
            case DEVICE_SET_POWER:
                Device.SetPowerMessage setDevicePowerMessage = (Device.SetPowerMessage) message;
                Device.SetPower devicePowerSet = setDevicePowerMessage.getPayload();
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(devicePowerSet.getLevel()), "power_state", PropertySource.CLIENT);
                break;
            case DEVICE_STATE_POWER:
                Device.StatePowerMessage statePowerMessage = (Device.StatePowerMessage) message;
                Device.StatePower devicePowerState = statePowerMessage.getPayload();
                light.setPropertyValueForKeyFromSource(PowerState.fromLevel(devicePowerState.getLevel()), "power_state", PropertySource.DEVICE);
                break;
            // Host and Wi-Fi firmware are stored under separate keys, each built from major, minor
            // and build numbers.
            case DEVICE_STATE_HOST_FIRMWARE:
                Device.StateHostFirmwareMessage stateHostFirmwareMessage = (Device.StateHostFirmwareMessage) message;
                Device.StateHostFirmware hostFirmware = stateHostFirmwareMessage.getPayload();
                light.setPropertyValueForKeyFromSource(new FirmwareVersion(hostFirmware.getMajorVersion(), hostFirmware.getMinorVersion(), hostFirmware.getBuild()), "host_fw_version", PropertySource.DEVICE);
                break;
            case DEVICE_STATE_WIFI_FIRMWARE:
                Device.StateWifiFirmwareMessage stateWifiFirmwareMessage = (Device.StateWifiFirmwareMessage) message;
                Device.StateWifiFirmware wifiFirmware = stateWifiFirmwareMessage.getPayload();
                light.setPropertyValueForKeyFromSource(new FirmwareVersion(wifiFirmware.getMajorVersion(), wifiFirmware.getMinorVersion(), wifiFirmware.getBuild()), "wifi_fw_version", PropertySource.DEVICE);
                break;
            // The owner bytes become a LUID for account_id; no timestamp is checked or stored for
            // set-owner messages.
            case DEVICE_SET_OWNER:
                Device.SetOwnerMessage setDeviceOwnerMessage = (Device.SetOwnerMessage) message;
                Device.SetOwner setDeviceOwner = setDeviceOwnerMessage.getPayload();
                String label = setDeviceOwner.getLabel();
                byte[] owner = setDeviceOwner.getOwner();
                light.setPropertyValueForKeyFromSource(label, "account_name", PropertySource.CLIENT);
                light.setPropertyValueForKeyFromSource(new LUID(owner), "account_id", PropertySource.CLIENT);
                break;
            case DEVICE_STATE_VERSION:
                Device.StateVersionMessage stateVersionMessage = (Device.StateVersionMessage) message;
                Device.StateVersion stateVersion = stateVersionMessage.getPayload();
                Long vendor = stateVersion.getVendor();
                Long product = stateVersion.getProduct();
                // Only this exact vendor and product pair is skipped; every other pair is stored
                // as two device properties.
                if (vendor == 1 && product == 2) {
                    // vendor 1 / product 2 values are not stored

                } else {
                    light.setPropertyValueForKeyFromSource(vendor, "vendor", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(product, "product", PropertySource.DEVICE);
                }
                break;
            // Unlike the set-owner case, the state reply also stores the owner's update time in
            // account_name_timestamp.
            case DEVICE_STATE_OWNER:
                Device.StateOwnerMessage stateOwnerMessage = (Device.StateOwnerMessage) message;
                Device.StateOwner stateOwner = stateOwnerMessage.getPayload();
                String stateOwnerLabel = stateOwner.getLabel();
                byte[] stateOwnerAccount = stateOwner.getOwner();
                light.setPropertyValueForKeyFromSource(stateOwner.getUpdatedAt(), "account_name_timestamp", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(stateOwnerLabel, "account_name", PropertySource.DEVICE);
                light.setPropertyValueForKeyFromSource(new LUID(stateOwnerAccount), "account_id", PropertySource.DEVICE);
                break;
            // A group update is applied only when its timestamp is strictly newer than the stored
            // one; an equal timestamp, such as a repeated message, is ignored. For example, with
            // 100 stored, 100 is dropped and 150 is applied.
            case DEVICE_SET_GROUP:
                Device.SetGroupMessage setDeviceGroupMessage = (Device.SetGroupMessage) message;
                Device.SetGroup setDeviceGroup = setDeviceGroupMessage.getPayload();
                String groupLabel = setDeviceGroup.getLabel();
                byte[] group = setDeviceGroup.getGroup();
                long groupTimestamp = setDeviceGroup.getUpdatedAt();
                // The new timestamp is stored together with the name and ID, so later messages
                // with older or equal timestamps cannot roll the group back.
                if (groupTimestamp > light.getGroupNameTimestamp()) {
                    light.setPropertyValueForKeyFromSource(groupTimestamp, "group_name_timestamp", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(groupLabel, "group_name", PropertySource.CLIENT);
                    light.setPropertyValueForKeyFromSource(new LUID(group), "group_id", PropertySource.CLIENT);
                }
                break;
            case DEVICE_STATE_GROUP:
                Device.StateGroupMessage stateDeviceGroupMessage = (Device.StateGroupMessage) message;
                Device.StateGroup stateDeviceGroup = stateDeviceGroupMessage.getPayload();
                String stateGroupName = stateDeviceGroup.getLabel();
                byte[] stateGroup = stateDeviceGroup.getGroup();
                long stateGroupTimestamp = stateDeviceGroup.getUpdatedAt();
                // Same strictly-newer rule as for set-group messages, but here the name and ID are
                // stored as device-reported.
                if (stateGroupTimestamp > light.getGroupNameTimestamp()) {
                    light.setPropertyValueForKeyFromSource(stateGroupTimestamp, "group_name_timestamp", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(stateGroupName, "group_name", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(new LUID(stateGroup), "group_id", PropertySource.DEVICE);
                }
                break;
            case DEVICE_SET_LOCATION:
                Device.SetLocationMessage setDeviceLocationMessage = (Device.SetLocationMessage) message;
                Device.SetLocation setDeviceLocation = setDeviceLocationMessage.getPayload();
                String setLocationName = setDeviceLocation.getLabel();
                byte[] setDeviceLocationBytes = setDeviceLocation.getLocation();
                long setLocationTimestamp = setDeviceLocation.getUpdatedAt();
                // Locations follow the same strictly-newer rule as groups, using the separate
                // location timestamp.
                if (setLocationTimestamp > light.getLocationNameTimestamp()) {
                    light.setPropertyValueForKeyFromSource(setLocationTimestamp, "location_name_timestamp", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(setLocationName, "location_name", PropertySource.CLIENT);
                    light.setPropertyValueForKeyFromSource(new LUID(setDeviceLocationBytes), "location_id", PropertySource.CLIENT);
                }
                break;
            case DEVICE_STATE_LOCATION:
                Device.StateLocationMessage stateDeviceLocationMessage = (Device.StateLocationMessage) message;
                Device.StateLocation stateDeviceLocation = stateDeviceLocationMessage.getPayload();
                String deviceLocationName = stateDeviceLocation.getLabel();
                byte[] stateDeviceLocationBytes = stateDeviceLocation.getLocation();
                long stateDeviceTimestamp = stateDeviceLocation.getUpdatedAt();
                // State replies for location update name, ID and timestamp only when newer, all
                // recorded as device-reported.
                if (stateDeviceTimestamp > light.getLocationNameTimestamp()) {
                    light.setPropertyValueForKeyFromSource(stateDeviceTimestamp, "location_name_timestamp", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(deviceLocationName, "location_name", PropertySource.DEVICE);
                    light.setPropertyValueForKeyFromSource(new LUID(stateDeviceLocationBytes), "location_id", PropertySource.DEVICE);
                }
                break;
            // The WAN status, auth key and host replies are the answers to sendWanStateRequest,
            // sendWanAuthKeyRequest and sendWanHostRequest.
            case WAN_STATE:
                Wan.StateMessage wanStateMessage = (Wan.StateMessage) message;
                Wan.State stateWan = wanStateMessage.getPayload();
                light.setPropertyValueForKeyFromSource(stateWan.getStatus(), "wan_status", PropertySource.DEVICE);
                break;
            // The key bytes are stored as hex text via LUID.bytesToHex.
            case WAN_STATE_AUTH_KEY:
                Wan.StateAuthKeyMessage wanStateAuthKeyMessage = (Wan.StateAuthKeyMessage) message;
                Wan.StateAuthKey wanStateAuthKey = wanStateAuthKeyMessage.getPayload();
                light.setPropertyValueForKeyFromSource(LUID.bytesToHex(wanStateAuthKey.getKey()), "wan_auth_key", PropertySource.DEVICE);
                break;
            case WAN_STATE_HOST:
                Wan.StateHostMessage wanStateHostMessage = (Wan.StateHostMessage) message;
                Wan.StateHost wanStateHost = wanStateHostMessage.getPayload();
                light.setPropertyValueForKeyFromSource(wanStateHost.getHost(), "wan_host", PropertySource.DEVICE);
                break;
        }
    }

    /**
     * Merges location and group data from an externally created pending light into an existing
     * Light. Each part is copied only when its ID is not the default one and its timestamp is
     * strictly newer than the light's.
     */
    private void handlePendingLightForLight(Light light, PendingLight pendingLight) {
        // A pending light still in the default location never overwrites the light, however recent
        // its timestamp.
        if (!pendingLight.getLocationID().equals(LUID.DEFAULT_LOCATION_ID) && pendingLight.getLocationTimestamp() > light.getLocationNameTimestamp()) {
            light.setPropertyValueForKeyFromSource(pendingLight.getLocationName(), "location_name", PropertySource.DEVICE);
            light.setPropertyValueForKeyFromSource(pendingLight.getLocationID(), "location_id", PropertySource.DEVICE);
            light.setPropertyValueForKeyFromSource(pendingLight.getLocationTimestamp(), "location_name_timestamp", PropertySource.DEVICE);
        }

        // The group is checked separately, so a newer group can be applied while the location
        // stays as it was, and the other way round.
        if (!pendingLight.getGroupID().equals(LUID.DEFAULT_GROUP_ID) && pendingLight.getGroupTimestamp() > light.getGroupNameTimestamp()) {
            light.setPropertyValueForKeyFromSource(pendingLight.getGroupName(), "group_name", PropertySource.DEVICE);
            light.setPropertyValueForKeyFromSource(pendingLight.getGroupID(), "group_id", PropertySource.DEVICE);
            light.setPropertyValueForKeyFromSource(pendingLight.getGroupTimestamp(), "group_name_timestamp", PropertySource.DEVICE);
        }
    }

    /**
     * Builds a Light from a finished pending light and makes it visible. It is added to mAllLights
     * first, so later messages from its source reach handleMessageForLight.
     */
    private Light createLight(PendingLight pendingLight) {
        Light light = new Light(pendingLight, this, mGroupManager);
        // Added before the group manager and listener are told, so both can already find the light
        // in the collection.
        mAllLights.addLightInternal(light);
        this.mGroupManager.updateDeviceGroupAndLocation(light.getID());
        // The first argument is passed as null.
        this.mAggregateListener.onLightAdded(null, light);
        Log.d("New Device Created: %s, %d devices currently exist.", light.getID().toString(), this.mAllLights.size());
        return light;
    }

    /**
     * Known lights handle the change themselves; any other source goes to the pending light
     * manager.
     */
    @Override
    public void onReachabilityChanged(LUID source, Reachability reachability) {
        Light light = this.mAllLights.get(source);
        if (light != null) {
            // Owner, group and location are queried again only when the light reports that the
            // update mattered (returns true).
            if (light.onReachabilityUpdated(reachability)) {
                refreshOwner(light);
                refreshGroup(light);
                refreshLocation(light);
            }
        } else {
            this.mPendingLightManager.onReachabilityChanged(source, reachability);
        }
    }

    Client getClient() {
        return mClient;
    }

    /**
     * Called when a pending light is finished. The light is created, then its owner, group and
     * location are requested; the replies arrive through handleMessage and are applied in
     * handleMessageForLight.
     */
    @Override
    public void onPendingLightCompleted(PendingLight pendingLight) {
        Light light = createLight(pendingLight);
        refreshOwner(light);
        refreshGroup(light);
        refreshLocation(light);
    }

    /**
     * Requests an acknowledgement for the factory reset; the null callback is cast so the overload
     * with a callback parameter is chosen.
     */
    public PendingResult<MessageTransactionResult> factoryReset(LUID luid) {
        Message setResetMessage = new Device.SetFactoryResetMessage();
        setResetMessage.setHeader(luid, true);
        return this.mClient.sendMessageTransaction(MessageTransaction.obtain(setResetMessage, (PendingResult.ResultCallback<MessageTransactionResult>) null));
    }


    /**
     * Sent without an ack flag or callback; the owner state reply is handled as DEVICE_STATE_OWNER
     * when it arrives.
     */
    private void refreshOwner(Light light) {
        Device.GetOwnerMessage getDeviceOwnerMessage = new Device.GetOwnerMessage(new Device.GetOwner());
        getDeviceOwnerMessage.setHeader(light.getID());
        this.mClient.sendMessageTransaction(MessageTransaction.obtain(getDeviceOwnerMessage));
    }

    private void refreshGroup(Light light) {
        Device.GetGroupMessage getGroupMessage = new Device.GetGroupMessage(new Device.GetGroup());
        getGroupMessage.setHeader(light.getID());
        this.mClient.sendMessageTransaction(MessageTransaction.obtain(getGroupMessage));
    }

    private void refreshLocation(Light light) {
        Device.GetLocationMessage getLocationMessage = new Device.GetLocationMessage(new Device.GetLocation());
        getLocationMessage.setHeader(light.getID());
        this.mClient.sendMessageTransaction(MessageTransaction.obtain(getLocationMessage));
    }

    /**
     * The ack flag is set and the result is returned to the caller; the status itself arrives
     * later as a WAN_STATE message.
     */
    PendingResult<MessageTransactionResult> sendWanStateRequest(Light light) {
        Wan.GetMessage wanGetMessage = new Wan.GetMessage(new Wan.Get());
        wanGetMessage.setHeader(light.getID(), true);
        return this.mClient.sendMessageTransaction(MessageTransaction.obtain(wanGetMessage, (PendingResult.ResultCallback<MessageTransactionResult>) null));
    }

    PendingResult<MessageTransactionResult> sendWanAuthKeyRequest(Light light) {
        Wan.GetAuthKeyMessage wanGetAuthKeyMessage = new Wan.GetAuthKeyMessage(new Wan.GetAuthKey());
        wanGetAuthKeyMessage.setHeader(light.getID(), true);
        return this.mClient.sendMessageTransaction(MessageTransaction.obtain(wanGetAuthKeyMessage, (PendingResult.ResultCallback<MessageTransactionResult>) null));
    }

    PendingResult<MessageTransactionResult> sendWanHostRequest(Light light) {
        Wan.GetHostMessage wanGetHostMessage = new Wan.GetHostMessage(new Wan.GetHost());
        wanGetHostMessage.setHeader(light.getID(), true);
        return this.mClient.sendMessageTransaction(MessageTransaction.obtain(wanGetHostMessage, (PendingResult.ResultCallback<MessageTransactionResult>) null));
    }

    /**
     * For a known light, the pending light's newer location and group are merged in; otherwise the
     * pending light manager takes the pending light.
     */
    @Override
    public void onExternalPendingLightWasCreated(PendingLight pendingLight) {
        LUID luid = pendingLight.getID();
        Light light = mAllLights.get(luid);
        if (light != null) {
            handlePendingLightForLight(light, pendingLight);
        } else {
            this.mPendingLightManager.handleExternalPendingLight(pendingLight);
        }
    }

    /**
     * Same deletion request as unregisterLight, but the outcome is discarded and the pending light
     * manager is left as it is.
     */
    public void deleteFromCloud(LUID luid) {
        mCloudDeviceRegistrationService.deleteRegisteredDevice(luid, this.mClient.getAuthenticationManager().getAuthenticationKey(), new CloudDeviceRegistrationService.DeleteDeviceCallback() {
            @Override
            public void onComplete(CloudError cloudError) {
                // The result of the deletion is ignored.
            }
        });
    }

    /**
     * Reports only the pending light manager's diagnostics.
     */
    public String dumpDiagnostics() {
        return this.mPendingLightManager.dumpDiagnostics();
    }

    /**
     * Cloud device lists are compared against local lights only once nothing is pending; lists
     * that arrive while devices are still pending are ignored.
     */
    @Override
    public void onDeviceStatesReceived(List<CloudDeviceService.CloudDeviceInfo> cloudDeviceInfoList) {
        if (!mPendingLightManager.hasPendingLights()) {
            mResolver.checkOwnerLANDevicesExistInCloud(cloudDeviceInfoList, mAllLights);
        }
    }
}
