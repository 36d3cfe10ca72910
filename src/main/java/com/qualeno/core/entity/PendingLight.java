package com.qualeno.core.entity;

import com.qualeno.core.cloud.CloudDeviceService$CloudDeviceColor;
import com.qualeno.core.cloud.CloudDeviceService$CloudDeviceInfo;
import com.qualeno.core.cloud.CloudDeviceService$CloudDeviceState;
import com.qualeno.core.cloud.CloudDeviceService$CloudFirmware;
import com.qualeno.core.cloud.CloudDeviceService$CloudFirmwareCollection;
import com.qualeno.core.cloud.CloudDeviceService$CloudGroup;
import com.qualeno.core.cloud.CloudDeviceService$CloudProductInfo;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.Device$StateGroup;
import com.qualeno.core.structle.Device$StateGroupMessage;
import com.qualeno.core.structle.Device$StateHostFirmware;
import com.qualeno.core.structle.Device$StateHostFirmwareMessage;
import com.qualeno.core.structle.Device$StateLabel;
import com.qualeno.core.structle.Device$StateLabelMessage;
import com.qualeno.core.structle.Device$StateLocation;
import com.qualeno.core.structle.Device$StateLocationMessage;
import com.qualeno.core.structle.Device$StateOwner;
import com.qualeno.core.structle.Device$StateOwnerMessage;
import com.qualeno.core.structle.Device$StatePower;
import com.qualeno.core.structle.Device$StatePowerMessage;
import com.qualeno.core.structle.Device$StateService;
import com.qualeno.core.structle.Device$StateServiceMessage;
import com.qualeno.core.structle.Device$StateVersion;
import com.qualeno.core.structle.Device$StateVersionMessage;
import com.qualeno.core.structle.Device$StateWifiFirmware;
import com.qualeno.core.structle.Device$StateWifiFirmwareMessage;
import com.qualeno.core.structle.LightDevice$State;
import com.qualeno.core.structle.LightDevice$StateMessage;
import com.qualeno.core.structle.LightDevice$StatePower;
import com.qualeno.core.structle.LightDevice$StatePowerMessage;
import com.qualeno.core.structle.Message;
import com.qualeno.core.util.Log;

/**
 * A PendingLight is a Light that we're waiting to collect all of the necessary
 * Light information for.
 */
public class PendingLight {
    /** The Unique Light ID (LUID) of this light */
    private LUID mID;

    /** The user-assigned light name */
    private String mName = null;

    /** The light's power state */
    private PowerState mPowerState = null;

    /** The light's color */
    private HSBKColor mColor = null;

    /** The name of the location that the light belongs to */
    private String mLocationName = null;

    /** The name of the light group that the light belongs to */
    private String mGroupName = null;

    /** The LUID of the location that the light belongs to */
    private LUID mLocationID = null;

    /** The LUID of the group that the light belongs to */
    private LUID mGroupID = null;

    /** The LUID of the owner that the light belongs to (if any)*/
    private LUID mOwnerID = null;

    /** The product ID of the light */
    private Long mProductID = null;

    /** The vendor ID of the light */
    private Long mVendorID = null;

    /** The Host firmware version of this light */
    private FirmwareVersion mHostFirmwareVersion = null;

    /** The WiFi firmware version of this light */
    private FirmwareVersion mWifiFirmwareVersion = null;

    /** The timestamp of when the location/group information was last updated.
     * Used to make sure that newer information is not overwritten by older information received from a device.
     */
    private Long mLocationTimestamp = null;
    /**
     * Same role as the location timestamp, for the group fields.
     */
    private Long mGroupTimestamp = null;

    /** the IP address and port of the light */
    private String mIpAddress;
    private Integer mPort;
    private Boolean mIsGateway;

    /** The reachability information for the device */
    private Reachability mReachability;
    /**
     * Wall-clock milliseconds of the last change to mReachability, set at construction and on each
     * change.
     */
    private long mLastReachabilityUpdate = 0;

    /** The PendingLightListener that we should notify of completion */
    private PendingLight$PendingLightListener mListener;

    /**
     * Only this constructor stores a listener; the other two leave mListener null.
     */
    PendingLight(LUID id, PendingLight$PendingLightListener listener, Reachability reachability) {
        mID = id;
        mListener = listener;
        mReachability = reachability;
        mLastReachabilityUpdate = System.currentTimeMillis();
    }

    /**
     * Creates a PendingLight object with power state, color and a label.
     *
     * @param id   the LUID of the light
     * @param name the name of the light
     * @param color the color information of the light
     * @param powerState the power state of the light
     */
    public PendingLight(LUID id, String name, HSBKColor color, PowerState powerState) {
        // Firmware, product and vendor get fixed values, so needsHostFirmware, needsWifiFirmware
        // and needsProduct are false from the start. Location, group and owner stay null.
        mID = id;
        mName = name;
        mColor = color;
        mPowerState = powerState;
        mHostFirmwareVersion = new FirmwareVersion(0,0);
        mWifiFirmwareVersion = new FirmwareVersion(0,0);
        mProductID = ProductRegistry.PID_VIRTUAL_BULB.getID();
        mVendorID = ProductRegistry.VID_LIFX.getID();
        mReachability = new Reachability(false, false, true);
        mLastReachabilityUpdate = System.currentTimeMillis();
        // Logs only when either registry ID came back null.
        if (needsProduct()) {
            Log.d("Needs product version");
        }
    }

    /**
     * Creates a pending light from the device information received from Cloud, filling in
     * whatever state the cloud provides.
     * @param luid the unique ID of the device
     * @param cloudDevice the wrapper around the cloud details.
     */
    public PendingLight(LUID luid, CloudDeviceService$CloudDeviceInfo cloudDevice) {
        // Any part the cloud omits stays null and is left for completeWith or for device messages
        // to fill.
        mID = luid;
        if (cloudDevice != null) {
            CloudDeviceService$CloudDeviceState cloudState = cloudDevice.getState();
            if (cloudState != null) {
                // Add the stored properties.
                mName = cloudState.getLabel();
                mPowerState = PowerState.fromString(cloudState.getPower());
                CloudDeviceService$CloudDeviceColor hsbkColor = cloudState.getColor();
                if (hsbkColor != null) {
                    // Color is built only when hue, saturation and kelvin are all present.
                    // Brightness comes from the state, not from the color object.
                    if ((hsbkColor.getHue() != null) && (hsbkColor.getSaturation() != null) &&
                            (hsbkColor.getKelvin() != null)){
                        mColor = new HSBKColor(
                                hsbkColor.getHue().floatValue(),
                                hsbkColor.getSaturation().floatValue(),
                                cloudState.getBrightness().floatValue(),
                                hsbkColor.getKelvin().intValue());
                    }
                }
                CloudDeviceService$CloudGroup location = cloudState.getLocation();
                if (location != null) {
                    mLocationName = location.getName();
                    mLocationID = new LUID(location.getLuid());
                    mLocationTimestamp = location.getUpdatedAt();
                }
                CloudDeviceService$CloudGroup group = cloudState.getGroup();
                if (group != null) {
                    mGroupName = group.getName();
                    mGroupID = new LUID(group.getLuid());
                    mGroupTimestamp = group.getUpdatedAt();
                }
                CloudDeviceService$CloudGroup owner = cloudState.getOwner();
                if (owner != null) {
                    mOwnerID = new LUID(owner.getLuid());
                }
                CloudDeviceService$CloudFirmwareCollection firmwareCollection = cloudState.getFirmware();
                if (firmwareCollection != null) {
                    CloudDeviceService$CloudFirmware hostFirmware = firmwareCollection.getHost();
                    if (hostFirmware != null) {
                        mHostFirmwareVersion = FirmwareVersion.fromString(hostFirmware.getVersion());
                    }
                    CloudDeviceService$CloudFirmware wifiFirmware = firmwareCollection.getWifi();
                    if (wifiFirmware != null) {
                        mWifiFirmwareVersion = FirmwareVersion.fromString(wifiFirmware.getVersion());
                    }
                }
                CloudDeviceService$CloudProductInfo productInfo = cloudState.getProductInfo();
                if (productInfo != null) {
                    mProductID = productInfo.getProductID();
                    mVendorID = productInfo.getVendorID();
                }
                // mReachability has no initializer and nothing above sets it, so this branch
                // always runs. Only the second flag comes from the cloud connection state.
                if (mReachability == null) {
                    mReachability = new Reachability(false, cloudState.isConnected(), false);
                    mLastReachabilityUpdate = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Fills only the fields still null here from another pending light, so values already held
     * take precedence. Location and group are each copied as a whole (name, ID and timestamp), and
     * only when both name and ID are missing, so one half is never paired with the other light's
     * half. Ends with a completion check, which may notify the listener.
     */
    void completeWith(PendingLight incomplete) {
        if (mName == null) {
            mName = incomplete.mName;
        }
        if (mPowerState == null) {
            mPowerState = incomplete.mPowerState;
        }
        if (mColor == null) {
            mColor = incomplete.mColor;
        }
        if ((mLocationName == null) && (mLocationID == null)) {
            mLocationTimestamp = incomplete.mLocationTimestamp;
            mLocationName = incomplete.mLocationName;
            mLocationID = incomplete.mLocationID;
        }

        if ((mGroupName == null) && (mGroupID == null)) {
            mGroupTimestamp = incomplete.mGroupTimestamp;
            mGroupName = incomplete.mGroupName;
            mGroupID = incomplete.mGroupID;
        }

        if (mOwnerID == null) {
            mOwnerID = incomplete.mOwnerID;
        }
        if (mHostFirmwareVersion == null) {
            mHostFirmwareVersion = incomplete.mHostFirmwareVersion;
        }
        if (mWifiFirmwareVersion == null) {
            mWifiFirmwareVersion = incomplete.mWifiFirmwareVersion;
        }
        if (mReachability == null) {
            mReachability = incomplete.mReachability;
        }
        if (mVendorID == null) {
            mVendorID = incomplete.mVendorID;
        }
        if (mProductID == null) {
            mProductID = incomplete.mProductID;
        }
        checkForCompletion();
    }

    LUID getID() {
        return mID;
    }

    String getName() {
        return mName;
    }

    PowerState getPowerState() {
        return mPowerState;
    }

    HSBKColor getColor() {
        return mColor;
    }

    Long getProductID() {
        return mProductID;
    }

    Long getVendorID() {
        return mVendorID;
    }

    /**
     * The location, group and owner getters return "" or a default LUID instead of null.
     */
    String getLocationName() {
        return (mLocationName == null) ? "" : mLocationName;
    }

    String getGroupName() {
        return (mGroupName == null) ? "" : mGroupName;
    }

    LUID getLocationID() {
        return (mLocationID == null) ? LUID.DEFAULT_LOCATION_ID : mLocationID;
    }

    LUID getGroupID() {
        return (mGroupID == null) ? LUID.DEFAULT_GROUP_ID : mGroupID;
    }

    LUID getOwnerID() {
        return (mOwnerID == null) ? LUID.DEFAULT_USER_ID : mOwnerID;
    }

    FirmwareVersion getHostFirmwareVersion() {
        return mHostFirmwareVersion;
    }

    FirmwareVersion getWifiFirmwareVersion() {
        return mWifiFirmwareVersion;
    }

    Reachability getReachability() {
        return mReachability;
    }

    void setReachability(Reachability reachability) {
        // Only a real change updates the timestamp and rechecks completion. Repeating the same
        // reachability does nothing, so getTimeSinceLastReachabilityUpdate measures time since the
        // last change.
        if (!reachability.equals(mReachability)) {
            mLastReachabilityUpdate = System.currentTimeMillis();
            mReachability = reachability;
            checkForCompletion();
        }
    }

    private void setPowerState(PowerState state) {
        mPowerState = state;
        checkForCompletion();
    }

    private void setColor(HSBKColor color) {
        mColor = color;
        checkForCompletion();
    }

    private void setName(String name) {
        mName = name;
        checkForCompletion();
    }

    private void setLocationName(String locationName) {
        mLocationName = locationName;
        checkForCompletion();
    }

    private void setLocationTimestamp(Long locationTimeStamp) {
        mLocationTimestamp = locationTimeStamp;
        checkForCompletion();
    }

    private void setGroupTimestamp(Long groupTimeStamp) {
        mGroupTimestamp = groupTimeStamp;
        checkForCompletion();
    }

    private void setGroupName(String groupName) {
        mGroupName = groupName;
        checkForCompletion();
    }

    /**
     * Missing timestamps read as 0.
     */
    Long getLocationTimestamp() {
        return (mLocationTimestamp == null) ? Long.valueOf(0) : mLocationTimestamp;
    }

    Long getGroupTimestamp() {
        return (mGroupTimestamp == null) ? Long.valueOf(0) : mGroupTimestamp;
    }

    private void setLocationID(LUID locationID) {
        mLocationID = locationID;
        checkForCompletion();
    }

    private void setOwnerID(LUID ownerID) {
        mOwnerID = ownerID;
        checkForCompletion();
    }

    private void setGroupID(LUID groupID) {
        mGroupID = groupID;
        checkForCompletion();
    }

    private void setHostFirmwareVersion(FirmwareVersion version) {
        mHostFirmwareVersion = version;
        checkForCompletion();
    }

    private void setWifiFirmwareVersion(FirmwareVersion version) {
        mWifiFirmwareVersion = version;
        checkForCompletion();
    }

    void setProductID(Long productID) {
        mProductID = productID;
        checkForCompletion();
    }

    void setVendorID(Long vendorID) {
        mVendorID = vendorID;
        checkForCompletion();
    }

    void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    void setPort(Integer port) {
        mPort = port;
    }

    public int getPort() {
        // -1 means no port has been set.
        return (mPort != null) ? mPort : -1;
    }

    void setIsGateway(Boolean isGateway) {
        mIsGateway = isGateway;
    }

    public boolean isGateway() {
        return (mIsGateway == null) ? false : mIsGateway;
    }

    public long getTimeSinceLastReachabilityUpdate() {
        return System.currentTimeMillis() - mLastReachabilityUpdate;
    }

    /**
     * Unlisted message types are ignored. Each setter runs a completion check, so once the light
     * is complete the listener is notified again on every later setter call. One LIGHT_STATE, for
     * example, notifies three times.
     */
    void handleMessage(final Message msg) {
        switch (msg.getType()) {
            case DEVICE_STATE_VERSION: {
                Device$StateVersion payload = ((Device$StateVersionMessage)msg).getPayload();
                Long vendorID = payload.getVendor();
                Long productID = payload.getProduct();
                // Vendor is set before product, so the check after setVendorID still sees the old
                // product ID.
                setVendorID(vendorID);
                setProductID(productID);
                break;
            }
            case DEVICE_STATE_SERVICE: {
                Device$StateService serviceState = ((Device$StateServiceMessage)msg).getPayload();
                setPort((int)serviceState.getPort());
                setIpAddress(msg.getSourceIpAddress());
                // Any service reply marks the light as a gateway and records the sender address as
                // its IP.
                setIsGateway(true);
                break;
            }
            case LIGHT_STATE: {
                LightDevice$State state = ((LightDevice$StateMessage) msg).getPayload();
                setName(state.getLabel());
                setColor(new HSBKColor(state.getColor()));
                // One LIGHT_STATE supplies name, color and power together, which covers all of
                // needsLightState.
                setPowerState(PowerState.fromLevel(state.getPower()));
                break;
            }
            case DEVICE_STATE_LABEL: {
                Device$StateLabel state = ((Device$StateLabelMessage) msg).getPayload();
                setName(state.getLabel());
                break;
            }
            case LIGHT_STATE_POWER: {
                LightDevice$StatePower state = ((LightDevice$StatePowerMessage) msg).getPayload();
                setPowerState(PowerState.fromLevel(state.getLevel()));
                break;
            }
            case DEVICE_STATE_POWER: {
                Device$StatePower state = ((Device$StatePowerMessage) msg).getPayload();
                setPowerState(PowerState.fromLevel(state.getLevel()));
                break;
            }
            case DEVICE_STATE_HOST_FIRMWARE: {
                Device$StateHostFirmware state = ((Device$StateHostFirmwareMessage)msg).getPayload();
                setHostFirmwareVersion(new FirmwareVersion(state.getMajorVersion(), state.getMinorVersion(), state.getBuild()));
                break;
            }
            case DEVICE_STATE_WIFI_FIRMWARE: {
                Device$StateWifiFirmware state = ((Device$StateWifiFirmwareMessage)msg).getPayload();
                setWifiFirmwareVersion(new FirmwareVersion(state.getMajorVersion(), state.getMinorVersion(), state.getBuild()));
                break;
            }
            case DEVICE_STATE_OWNER: {
                Device$StateOwner state = ((Device$StateOwnerMessage)msg).getPayload();
                byte[] ownerIDBytes = state.getOwner();
                // The owner is replaced on every owner reply, with no timestamp check.
                setOwnerID(new LUID(ownerIDBytes));
                break;
            }
            case DEVICE_STATE_GROUP: {
                Device$StateGroup state = ((Device$StateGroupMessage) msg).getPayload();
                String groupName = state.getLabel();
                byte[] groupIDBytes = state.getGroup();
                long timeNanoSeconds = state.getUpdatedAt();
                // The group is accepted if no timestamp is held yet, if this one is strictly
                // newer, or if the group is still needed. An equal or older timestamp is dropped
                // once the group is known. When the group was missing, the ID is set last, so
                // completion is not reported before the name and ID are both in.
                if (mGroupTimestamp == null || (timeNanoSeconds > mGroupTimestamp || needsGroup())) {
                    setGroupTimestamp(timeNanoSeconds);
                    setGroupName(groupName);
                    setGroupID(new LUID(groupIDBytes));
                }
                break;
            }
            case DEVICE_STATE_LOCATION: {
                Device$StateLocation state = ((Device$StateLocationMessage) msg).getPayload();
                String locationName = state.getLabel();
                byte[] locationBytes = state.getLocation();
                long timeNanoSeconds = state.getUpdatedAt();
                // Same acceptance rule as the group: no timestamp yet, strictly newer, or location
                // still needed.
                if (mLocationTimestamp == null || (timeNanoSeconds > mLocationTimestamp || needsLocation())) {
                    setLocationTimestamp(timeNanoSeconds);
                    setLocationName(locationName);
                    setLocationID(new LUID(locationBytes));
                }
                break;
            }
        }
    }

    /**
     * The listener runs synchronously inside whichever setter triggered the check.
     */
    private void checkForCompletion() {
        if (isComplete() && mListener != null) {
            mListener.onPendingLightComplete(this);
        }
    }

    boolean supportsVersion2Grouping() {
        // Version-2 grouping counts as unsupported until firmware and product are known, which
        // keeps needsLocation, needsGroup and needsOwner false until then. A device without that
        // capability completes without location, group or owner.
        if ((needsHostFirmware() || needsWifiFirmware()) || needsProduct()) {
            return false;
        }
        return DeviceCapabilities.hasSupport(mVendorID, mProductID, mHostFirmwareVersion, mWifiFirmwareVersion, DeviceCapabilities.FEATURE_V2_GROUPING);
    }

    private boolean isComplete() {
        // Reachability must also be set; it has no needs method of its own.
        return !needsLightState() && !needsHostFirmware() && !needsWifiFirmware() && getReachability() != null
                && !needsLocation() && !needsGroup() && !needsOwner() && !needsProduct();
    }

    /**
     * Returns true if at least one of the name, color or power states are yet to be fetched.
     *
     * @return true if at least one of the name, color or power states are yet to be fetched
     */
    public boolean needsLightState() {
        boolean needsState = (mName == null || mColor == null || mPowerState == null);
        return needsState;
    }

    /**
     * Returns true if the host firmware is yet to be received.
     *
     * @return true if the host firmware is yet to be received
     */
    public boolean needsHostFirmware() {
        boolean needsFirmware = (mHostFirmwareVersion == null);
        return needsFirmware;
    }

    /**
     * Returns true if the wifi firmware is yet to be received.
     *
     * @return true if the wifi firmware is yet to be received
     */
    public boolean needsWifiFirmware() {
        boolean needsFirmware = (mWifiFirmwareVersion == null);
        return needsFirmware;
    }

    /**
     * Returns true if the location is yet to be received.
     *
     * @return true if the location is yet to be received
     */
    public boolean needsLocation() {
        return supportsVersion2Grouping() && (mLocationID == null || mLocationName == null);
    }

    /**
     * Returns true if the group is yet to be received.
     *
     * @return true if the group is yet to be received
     */
    public boolean needsGroup() {
        return supportsVersion2Grouping() && (mGroupID == null || mGroupName == null);
    }

    /**
     * Returns true if the owner ID is yet to be received.
     *
     * @return true if the owner ID is yet to be received
     */

    public boolean needsOwner() {
        return supportsVersion2Grouping() && (mOwnerID == null);
    }

    /**
     * Returns true if the product ID and vendor ID is yet to be received.
     * @return true if the product ID and vendor ID is yet to be received.
     */
    public boolean needsProduct() {
        return mProductID == null || mVendorID == null;
    }

    @Override
    public String toString() {
        return String.format("PendingDevice: %s, Name: %s, Color: %s, PowerState: %s, HostFirmware: %s, WifiFirmware: %s, GroupID: %s, LocationID: %s, OwnerID: %s, ProductID: %s, VendorID: %s",
                mID.toString(), mName, mColor, mPowerState, mHostFirmwareVersion, mWifiFirmwareVersion, mGroupID, mLocationID, mOwnerID, mProductID, mVendorID);
    }
}
