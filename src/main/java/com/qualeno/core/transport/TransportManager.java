/*
 * Keeps the LAN, cloud and custom transports, creates them from discovery results, and sends each
 * outgoing message transaction through a per-device map of the preferred transport. The discovery
 * managers report transport descriptors through onDiscovered, and each transport reports state
 * changes, device additions and removals, and messages through the listener callbacks. The
 * device-to-transport map is rebuilt from the three lists with custom ahead of LAN, and LAN ahead
 * of cloud. transportLock guards the lists and the map, and every change to a device's transports
 * is passed to the reachability listener. startDiscovery must run before any method that enables,
 * disables, restarts or disconnects discovery, because the discovery managers are null until then.
 */
package com.qualeno.core.transport;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingLight;
import com.qualeno.core.entity.PendingLightManager.PendingLightCreationListener;
import com.qualeno.core.entity.Reachability;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.MessageTransaction.AcknowledgementResult;
import com.qualeno.core.transport.discovery.CloudDiscoveryManager;
import com.qualeno.core.transport.discovery.DiscoveryListener;
import com.qualeno.core.transport.discovery.LANDiscoveryManager;
import com.qualeno.core.transport.discovery.TransportDescriptor;
import com.qualeno.core.transport.discovery.TransportDescriptor.TransportType;
import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the listener for every transport it owns and for both discovery managers, so all
 * transport and discovery callbacks arrive here.
 */
public class TransportManager implements Transport.TransportListener, DiscoveryListener {

    /**
     * Held while the transport lists or the best-transport map are read or changed, so a reader
     * never sees the map partway through a clear-and-refill rebuild.
     */
    private final Object transportLock = new Object();

    private LANDiscoveryManager mLanDiscoveryManager;
    private CloudDiscoveryManager mCloudDiscoveryManager;
    private CloudConfigurationStore mConfigurationStore;


    /**
     * Decides where sendMessageTransaction sends each message; updateBestTransports rebuilds it in
     * full, and onDeviceAdded updates one entry.
     */
    private Map<LUID, Transport> mBestTransportForDevice = new HashMap<>();

    private ArrayList<LANTransport> mLanTransports = new ArrayList<>();
    private ArrayList<CloudTransport> mCloudTransports = new ArrayList<>();
    private ArrayList<CustomTransport> mCustomTransports = new ArrayList<>();

    private final MessageListener mMessageListener;
    private final ReachabilityListener mReachabilityListener;
    private final PendingLightCreationListener mPendingLightCreationListener;

    /**
     * Checked by enableLANDiscovery and enableCloudDiscovery, and set only by setNetworkEnabled;
     * reconnect and resetCloud do not check it.
     */
    public boolean mEnabled = true;

    /**
     * False while cloud discovery is disabled, so losing a cloud transport does not restart it.
     */
    private volatile boolean mCloudDiscoveryEnabled = true;

    /**
     * The discovery managers are not created here, so this object cannot enable or disable
     * discovery until startDiscovery has been called.
     */
    public TransportManager(MessageListener messageListener, ReachabilityListener reachabilityListener, CloudConfigurationStore configurationStore, PendingLightCreationListener listener) {
        this.mMessageListener = messageListener;
        this.mReachabilityListener = reachabilityListener;
        this.mPendingLightCreationListener = listener;
        this.mConfigurationStore = configurationStore;
    }

    /**
     * Both managers get this object as their listener; calling this again replaces the managers.
     */
    public void startDiscovery(CloudDeviceService cloudDeviceService) {
        mCloudDiscoveryManager = new CloudDiscoveryManager(this, this.mConfigurationStore, cloudDeviceService );
        mLanDiscoveryManager = new LANDiscoveryManager(this);
    }

    /**
     * There is no fallback to another transport: if the map has no entry for the destination, the
     * transaction is acknowledged at once as FAILURE_NO_TRANSPORT_AVAILABLE on the caller's
     * thread.
     */
    public void sendMessageTransaction(MessageTransaction transaction) {
        // Route to the best known transport for the destination.

        // Get the Destination
        LUID destination = transaction.getMessage().getDestination();

        Transport transport;
        synchronized (transportLock) {
            transport = mBestTransportForDevice.get(destination);
        }
        // The transport is sent to after the lock is released, so other threads that change the
        // lists are not blocked while it sends.
        if (transport != null) {
            transport.sendMessageTransaction(transaction);
        } else {
            transaction.acknowledge(AcknowledgementResult.FAILURE_NO_TRANSPORT_AVAILABLE);
        }
    }

    /**
     * Custom transports are not asked to drop the ID, and this method neither rebuilds the
     * best-transport map nor reports reachability.
     */
    public void removeDevice(LUID id) {
        synchronized (transportLock) {
            for (LANTransport transport: mLanTransports) {
                transport.removeDeviceID(id);
            }
            for (CloudTransport transport: mCloudTransports) {
                transport.removeDeviceID(id);
            }
        }
    }

    /**
     * Disabling also disconnects every LAN transport; each one leaves the list later, when it
     * reports DISCONNECTED. Enabling only starts discovery again and has no effect while mEnabled
     * is false.
     */
    public void setLANEnabled( boolean lanEnabled ) {
        if ( lanEnabled ) {
            enableLANDiscovery();
        }else{
            disableLANDiscovery();
            clearLANTransports();
        }
    }

    /**
     * disableCloudDiscovery clears mCloudDiscoveryEnabled before clearCloudTransports runs, so
     * losing the last cloud transport does not restart cloud discovery in
     * onTransportDidDisconnect.
     */
    public void setCloudEnabled( boolean cloudEnabled ) {
        if ( cloudEnabled ) {
            enableCloudDiscovery();
        }else{
            disableCloudDiscovery();
            clearCloudTransports();
        }
    }

    /**
     * Enables discovery, or disables it and clears the LAN and Cloud transports.
     *
     * @param isEnabled Sets the discovery protocols into a enabled (acquiring/connected) or disabled
     *                  state.
     */
    public void setNetworkEnabled(boolean isEnabled) {
        // Set first because enableLANDiscovery and enableCloudDiscovery read mEnabled and do
        // nothing while it is false.
        this.mEnabled = isEnabled;
        if (isEnabled) {
            enableLANDiscovery();
            enableCloudDiscovery();
        } else {
            disableLANDiscovery();
            disableCloudDiscovery();

            // Clear the existing LAN and Cloud Transports
            clearLANTransports();
            // Discovery is disabled before the transports are cleared, so the cleared transports
            // are not rediscovered and the cloud disconnects cannot restart cloud discovery.
            clearCloudTransports();
        }
    }

    /**
     * Does not check mEnabled, so this restarts cloud discovery even after
     * setNetworkEnabled(false); new cloud transports come back through onDiscovered.
     */
    public void resetCloud() {
        clearCloudTransports();
        mCloudDiscoveryEnabled = true;
        mCloudDiscoveryManager.restart(true);
    }

    /**
     * Also ignores mEnabled; it reopens discovery only, and transports come back when the managers
     * report descriptors.
     */
    public void reconnect() {
        mLanDiscoveryManager.enable();
        mCloudDiscoveryEnabled = true;
        mCloudDiscoveryManager.restart(true);
    }

    /**
     * Each list is copied before it is walked, because a transport that reports DISCONNECTED
     * during disconnect() is removed from the live list by onTransportDidDisconnect. The map is
     * cleared at the end, so later sends fail with no transport available.
     */
    public void disconnect() {
        disableCloudDiscovery();
        mLanDiscoveryManager.disable();

        // Now for each transport
        for (LANTransport transport: new ArrayList<LANTransport>(mLanTransports)) {
            transport.disconnect();
        }
        for (CloudTransport transport: new ArrayList<CloudTransport>(mCloudTransports)) {
            transport.disconnect();
        }
        for (CustomTransport transport: new ArrayList<CustomTransport>(mCustomTransports)) {
            transport.disconnect();
        }
        mBestTransportForDevice.clear();
    }

    /**
     * When we discover a new Transport during Discovery, we will add it here and connect()!
     */
    @Override
    public void onDiscovered(TransportDescriptor descriptor) {

        // Dispatches on the descriptor's transport type; unknown types are logged, and the map is
        // still rebuilt afterwards.
        switch (descriptor.getTransportType()) {
            case LAN_UDP: {
                // If this Descriptor results in a new LANTransport, connect to it and add...
                handleLANTransportDescriptor(descriptor);
                break;
            }
            case CLOUD_TCP: {
                // If this Descriptor results in a new CloudTransport, connect to it and add...
                handleCloudTransportDescriptor(descriptor);
                break;
            }
            default:
                Log.w("Saw Unknown TransportDescriptor Type: %s", descriptor.getTransportType());
                break;
        }
        // The rebuild uses each transport's current device IDs, so a new transport starts
        // receiving messages once it lists devices.
        updateBestTransports();
    }

    /**
     * When we discover a Pending light during discovery, we pass it on to the listener.
     */
    @Override
    public void onDiscovered(PendingLight pendingLight) {
        mPendingLightCreationListener.onExternalPendingLightWasCreated(pendingLight);
    }

    /**
     * Keeps at most one cloud transport per host, whatever the port or token. The transport is
     * added to the list before connect(), so the CONNECTED callback finds it already there, and
     * the contains check in updateCloudTransports adds no second entry. Reachability is reported
     * for each device in the descriptor right away.
     */
    private void handleCloudTransportDescriptor(TransportDescriptor descriptor) {

        String token = descriptor.getAuthenticationKey();

        String host = descriptor.getHost();
        int port = descriptor.getPort();

        // Does a Cloud Transport Already Exist for this host?
        if ( !cloudTransportExistsForHost(host)) {
            CloudTransport transport = new CloudTransport(this, token, host, port, mConfigurationStore, descriptor.getDeviceIDs());

            synchronized (transportLock) {
                mCloudTransports.add(transport);
            }
            transport.connect();

            for (LUID deviceID: descriptor.getDeviceIDs()) {
                updateReachability(deviceID);
            }
        }else{
            Log.d("Ignoring as Cloud Transport already exists for %s.", host);
        }
    }

    /**
     * A LAN transport matches only if the gateway ID, host and port are all equal. Only the
     * descriptor's first device ID is compared, so the descriptor must list at least one ID.
     */
    private boolean lanTransportExistsForDescriptor(TransportDescriptor descriptor) {
        LUID deviceID = descriptor.getDeviceIDs().get(0);
        String ip = descriptor.getHost();
        int port = descriptor.getPort();

        for (LANTransport transport: mLanTransports) {
            LUID tDeviceID = transport.getGatewayID();
            String tIP = transport.getHost();
            int tPort = transport.getPort();
            if ( tDeviceID.equalBinaryPaths(deviceID) && tIP.equals(ip) && tPort == port) {
                return true;
            }
        }
        return false;
    }

    /**
     * If several transports claim the device, the last match in the list is the one disconnected
     * and removed. The map is rebuilt even when nothing was removed.
     */
    private void removeStaleLANTransportForDeviceID(LUID deviceID) {
        LANTransport transport = null;
        for (LANTransport t: mLanTransports) {
            if ( t.isTransportForDevice(deviceID) ) {
                transport = t;
            }
        }
        // Remove transport from available transports
        if ( transport != null) {
            transport.disconnect();
            synchronized (transportLock) {
                mLanTransports.remove(transport);
            }
        }

        updateBestTransports();
    }

    /**
     * An exact match changes nothing. If the same gateway appears at, say, port 56701 while its
     * transport uses 56700, the match fails, the old transport is disconnected and removed, and a
     * new one is created and connected.
     */
    private void handleLANTransportDescriptor(TransportDescriptor descriptor) {

        if ( !lanTransportExistsForDescriptor(descriptor) ){

            removeStaleLANTransportForDeviceID(descriptor.getDeviceIDs().get(0));

            LANTransport transport = new LANTransport(this, descriptor.getDeviceIDs().get(0), descriptor.getHost(), descriptor.getPort());
            synchronized (transportLock) {
                mLanTransports.add(transport);
            }
            transport.connect();
        }
    }

    /**
     * setTransportManager runs under the lock, so the transport's callbacks come here. A transport
     * that is already past DISCONNECTED has its state replayed, as if it had just reported it, so
     * it gets the same connect handling as any other transport.
     */
    public void addCustomTransport(CustomTransport transport) {
        synchronized (transportLock) {
            mCustomTransports.add(transport);
            transport.setTransportManager(this);
        }
        if (transport.getConnectionState() != TransportState.DISCONNECTED) {
            onTransportStateChanged(transport.getConnectionState(), transport.getTransport());
        }
        updateBestTransports();
    }

    /**
     * Matches subclasses of cls as well. The matches are gathered before any is disconnected, so
     * the list being walked does not change underneath. They leave mCustomTransports only when
     * their proxy reports DISCONNECTED. The returned list holds the transports that were
     * disconnected.
     */
    public <T extends CustomTransport> List<T> disconnectCustomTransports(Class<T> cls) {
        List<CustomTransport> _transports = new ArrayList<>();
        for (CustomTransport transport: mCustomTransports) {
            if (cls.isAssignableFrom(transport.getClass())) {
                _transports.add(transport);
            }
        }
        for (CustomTransport transport: _transports) {
            transport.disconnect();
        }
        return (List<T>)_transports;
    }

    private void enableLANDiscovery() {
        if (mEnabled) {
            mLanDiscoveryManager.enable();
        } else {
            Log.d("Cannot enable LAN discovery until Discovery is re-enabled.");
        }
    }

    private void disableLANDiscovery() {
        mLanDiscoveryManager.disable();
    }

    private void enableCloudDiscovery() {
        if (mEnabled) {
            mCloudDiscoveryEnabled = true;
            mCloudDiscoveryManager.restart(true);
        } else {
            Log.d("Cannot enable Cloud discovery until Discovery is re-enabled.");
        }
    }

    private void disableCloudDiscovery() {
        mCloudDiscoveryEnabled = false;
        mCloudDiscoveryManager.disable();
    }

    /**
     * Disconnects only; the transports leave the list and the map through their DISCONNECTED
     * callbacks.
     */
    public void clearLANTransports() {
        synchronized (transportLock) {
            // Now for each transport
            for (LANTransport transport: new ArrayList<LANTransport>(mLanTransports)) {
                transport.disconnect();
            }
        }
    }

    private void clearCloudTransports() {
        synchronized (transportLock) {
            // Now for each transport
            for (CloudTransport transport: new ArrayList<CloudTransport>(mCloudTransports)) {
                transport.disconnect();
            }
        }
    }

    /**
     * Helper to check our registered LAN Transports for availability.
     * @param deviceID Device to check
     * @return true if LAN Transport is known to be available...
     */
    private boolean isLANTransportAvailable(LUID deviceID) {
        synchronized (transportLock) {
            for (LANTransport transport: mLanTransports) {

                if (transport.isTransportForDevice(deviceID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares only the host string; the port is not checked.
     */
    private boolean cloudTransportExistsForHost(String host) {
        synchronized (transportLock) {
            for (CloudTransport transport: mCloudTransports) {

                if ( host.equals(transport.getHost())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Helper to check our registered Cloud Transports for availability.
     * @param deviceID Device to check
     * @return true if Cloud Transport is known to be available...
     */
    private boolean isCloudTransportAvailable(LUID deviceID) {
        synchronized (transportLock) {
            for (CloudTransport transport: mCloudTransports) {

                if (transport.isTransportForDevice(deviceID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Helper to check our registered Custom Transports for availability.
     * @param deviceID Device to check
     * @return true if Custom Transport is known to be available...
     */
    private boolean isCustomTransportAvailable(LUID deviceID) {
        synchronized (transportLock) {
            for (CustomTransport transport: mCustomTransports) {

                if (transport.getTransport().isTransportForDevice(deviceID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Transports that did not come through the descriptor handlers are added to their list here.
     * Custom proxies are not added, because their type is CUSTOM. The discovery message then asks
     * the transport to find its devices.
     */
    private void onTransportDidConnect(Transport transport) {
        // Add to lists, if necessary.
        updateLanTransports(transport);
        updateCloudTransports(transport);

        // Then, send a discovery packet to get going!
        transport.sendDeviceDiscoveryMessage();
    }

    /**
     * Checks all three kinds of transport and always notifies the listener, even when nothing has
     * changed.
     */
    private void updateReachability(LUID luid) {
        // Check LAN
        boolean isLanAvailable = isLANTransportAvailable(luid);

        // Check Cloud
        boolean isCloudAvailabesl = isCloudTransportAvailable(luid);

        // Check Custom
        boolean isCustopAvailable = isCustomTransportAvailable(luid);

        // Update reachability.
        Reachability reachability = new Reachability(isLanAvailable, isCloudAvailabesl, isCustopAvailable);
        mReachabilityListener.onReachabilityChanged(luid, reachability);
    }

    private void updateLanTransports(Transport transport) {
        if (transport.getType() == TransportType.LAN_UDP) {
            synchronized (transportLock) {
                if (!mLanTransports.contains(transport)) {
                    mLanTransports.add((LANTransport) transport);
                }
            }
        }
    }

    private void updateCloudTransports(Transport transport) {
        if (transport.getType() == TransportType.CLOUD_TCP) {
            synchronized (transportLock) {
                if (!mCloudTransports.contains(transport)) {
                    mCloudTransports.add((CloudTransport) transport);
                }
            }
        }
    }

    /**
     * A device with no entry takes the new transport; otherwise chooseBestTransport decides
     * between the new and the existing one.
     */
    private void updateBestTransportForDevice(LUID id, Transport transport) {
        synchronized (transportLock) {
            Transport exisitingTransport = mBestTransportForDevice.get(id);
            if (exisitingTransport == null) {
                mBestTransportForDevice.put(id, transport);
            } else {
                Transport bestTransport = chooseBestTransport(transport, exisitingTransport);
                mBestTransportForDevice.put(id, bestTransport);
            }
        }
    }

    /**
     * The priority is CUSTOM, then LAN_UDP, then CLOUD_TCP, and a tie keeps transport1. For
     * example, CLOUD_TCP versus LAN_UDP: transport1 is neither custom nor LAN and transport2 is
     * LAN, so transport2 wins. LAN_UDP versus CLOUD_TCP skips the inner branch and keeps
     * transport1.
     */
    private Transport chooseBestTransport(Transport transport1, Transport transport2) {
        Transport bestTransport = transport1;
        if (transport1.getType() != TransportType.CUSTOM) {
            if (transport2.getType() == TransportType.CUSTOM) {
                bestTransport = transport2;
            } else if (transport1.getType() != TransportType.LAN_UDP) {
                if (transport2.getType() == TransportType.LAN_UDP) {
                    bestTransport = transport2;
                } else if (transport1.getType() != TransportType.CLOUD_TCP) {
                    if (transport2.getType() == TransportType.CLOUD_TCP) {
                        bestTransport = transport2;
                    }
                }
            }
        }
        return bestTransport;
    }

    /**
     * Removal picks the list by the transport's class; a custom transport is found through its
     * proxy's getCustomTransport. After removal, the map is rebuilt and reachability is reported
     * for every device the transport listed.
     */
    private void onTransportDidDisconnect(Transport transport) {
        // Remove from list, if necessary.
        synchronized (transportLock) {
            if (transport instanceof LANTransport) {
                mLanTransports.remove(transport);
            } else if (transport instanceof CloudTransport) {
                mCloudTransports.remove(transport);
                // Losing the last cloud transport restarts cloud discovery so a new broker can be
                // found, unless cloud discovery is disabled.
                if (mCloudTransports.isEmpty() && mCloudDiscoveryEnabled) {
                    // false is passed here, while the enable and reset paths pass true.
                    mCloudDiscoveryManager.restart(false);
                }
            } else if (transport instanceof CustomTransport.TransportProxy) {
                mCustomTransports.remove(((CustomTransport.TransportProxy)transport).getCustomTransport());
            }
        }
        updateBestTransports();

        for (LUID luid: transport.getDeviceIDs()) {
            updateReachability(luid);
        }
    }

    /**
     * Cloud, then LAN, then custom are written in that order, so later puts overwrite earlier ones
     * and give the same priority as chooseBestTransport. A device listed by both a cloud and a LAN
     * transport ends up mapped to LAN. Custom entries use the custom transport's device IDs but
     * map to its Transport view.
     */
    private void updateBestTransports() {
        synchronized (transportLock) {
            mBestTransportForDevice.clear();
            for (CloudTransport transport: mCloudTransports) {
                for (LUID id : transport.getDeviceIDs()) {
                    mBestTransportForDevice.put(id, transport);
                }
            }
            for (LANTransport transport: mLanTransports) {
                for (LUID id : transport.getDeviceIDs()) {
                    mBestTransportForDevice.put(id, transport);
                }
            }
            for (CustomTransport customTransport: mCustomTransports) {
                Transport transport = customTransport.getTransport();
                for (LUID id : customTransport.getDeviceIDs()) {
                    mBestTransportForDevice.put(id, transport);
                }
            }
        }
    }

    // Transport Listener Methods

    @Override
    public void onMessageSent(Message message, Transport transport) {
        // Just send to the Message Listener Callback.
        mMessageListener.handleMessage(message);
    }

    /**
     * Sent and received messages both go to the same handleMessage, and the transport argument is
     * dropped.
     */
    @Override
    public void onMessageReceived(Message message, Transport transport) {
        // Just send to the Message Listener Callback.
        mMessageListener.handleMessage(message);
    }

    /**
     * Only CONNECTED and DISCONNECTED are acted on; any other state is ignored.
     */
    @Override
    public void onTransportStateChanged(TransportState state, Transport transport) {
        switch (state) {
            case CONNECTED:
                onTransportDidConnect(transport);
                break;
            case DISCONNECTED:
                onTransportDidDisconnect(transport);
                break;
        }
    }

    /**
     * An addition only needs to merge one entry, unlike onDeviceRemoved, which rebuilds the whole
     * map.
     */
    @Override
    public void onDeviceAdded(LUID deviceID, Transport transport) {
        updateBestTransportForDevice(deviceID, transport);
        updateReachability(deviceID);
    }

    /**
     * A full rebuild lets the device fall back to another transport that still lists it.
     */
    @Override
    public void onDeviceRemoved(LUID deviceID, Transport transport) {
        updateBestTransports();
        updateReachability(deviceID);
    }

    /**
     * Messages from discovery go to the same handler as transport messages.
     */
    @Override
    public void onDiscovered(Message m) {
        // Just send to the Message Listener Callback.
        mMessageListener.handleMessage(m);
    }

    /**
     * connected is true if any cloud transport is CONNECTED, and the text has one line per
     * transport. With one CONNECTED host and one CONNECTING host, the result is true and the text
     * is two lines: the first host with CONNECTED, the second with CONNECTING. With no cloud
     * transports, the fixed message is returned.
     */
    public BrokerConnectionInfo getBrokerConnectionInfo() {
        if (mCloudTransports.size() > 0) {
            boolean connected = false;
            StringBuilder builder = new StringBuilder();
            for (CloudTransport transport: mCloudTransports) {
                if (transport.getConnectionState() == TransportState.CONNECTED) {
                    builder.append(String.format("%s CONNECTED\n", transport.getHost()));
                    connected = true;
                } else if (transport.getConnectionState() == TransportState.CONNECTING) {
                    builder.append(String.format("%s CONNECTING\n", transport.getHost()));
                } else if (transport.getConnectionState() == TransportState.DISCONNECTED) {
                    builder.append(String.format("%s NOT CONNECTED\n", transport.getHost()));
                } else {
                    builder.append(String.format("%s UNKNOWN CONNECTION STATE\n", transport.getHost()));
                }
            }
            return new BrokerConnectionInfo(connected, builder.toString());
        }
        return new BrokerConnectionInfo(false, "No Broker Connection has been initiated.");
    }
}
