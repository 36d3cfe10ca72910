/*
 * Robolectric shadows of the two updaters feed one shared run: V1 and V2 only turn their
 * descriptors into parallel lists of device ids and addresses, and begin runs the protocol on a
 * daemon thread. The volatile run field works as the cancellation token: stage, the upload loop
 * and the reboot wait go on only while run is still their own thread. So stop, or a second begin,
 * silences the older run without interrupting it, and its later stages are dropped. Each ask waits
 * 250 ms per try, so 20 tries give up after about 5 s, and the reboot wait polls in 1 s rounds for
 * up to 30 s. Every stage is stored in status before notifyStateChanged is posted to the main
 * looper and awaited.
 */
package stubs.ota;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.transport.rx.UdpTransport;
import com.qualeno.ota.LifxAndroidOTADeviceStatus;
import com.qualeno.ota.LifxAndroidOTAUpdater.Status;
import com.qualeno.ota.v1.LifxAndroidOTAv1;
import com.qualeno.ota.v2.LifxAndroidOTAv2;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the maker's native updater libraries lifx-ota-v1 and lifx-ota-v2 (the JNI start,
 * status and stop of LifxAndroidOTAv1 and LifxAndroidOTAv2), which no registry serves: Robolectric
 * shadows of the two updaters that skip the library load, written from their Java callers. start
 * takes the descriptor's targets and, on a thread of its own, speaks the LAN protocol to each (v2 at
 * the app's LAN address, UdpTransport's broadcastAddress and destinationPort; v1 at the device's ip):
 * DISCOVERING; each target must answer GetService (as OTA_EXCLUSIVE in rescue mode); then either
 * UPLOADING with the share of targets that took the update as progress, and COMPLETE, or, for the
 * finalize pass, FINALIZING, an acknowledged restart (SetReboot) of each target into the image that
 * it holds, REBOOTING with each target's device status once it answers again as a working light (the
 * UDP service; the image that it came back with, from its version and firmware), and COMPLETE. A
 * target that does not answer ends the run in ERROR. Each stage calls back the updater's
 * notifyStateChanged and each progress notifyProgressChanged, as the native code does (here on the
 * main looper); status gives the current Status; stop ends the run (STOPPED). The maker's image
 * transfer is not known here: the upload moves no bytes. Registered in
 * src/test/resources/robolectric.properties.
 */
public abstract class NativeUpdaters {
    private volatile Status status = new Status(Status.Stage.INACTIVE, 0f);
    private volatile Thread run;

    @Implements(LifxAndroidOTAv2.class)
    public static class V2 extends NativeUpdaters {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void start(LifxAndroidOTAv2 obj, String pathPrefix, @ClassName("com.qualeno.ota.v2.LifxAndroidOTAv2$UpdateDescriptor") Object update, boolean isFinalizing) {
            List<byte[]> ids = new ArrayList<>();
            List<InetAddress> addresses = new ArrayList<>();
            for (Object device : (Object[]) ReflectionHelpers.getField(update, "devices")) {
                ids.add(ReflectionHelpers.getField(device, "id"));
                addresses.add(UdpTransport.getBroadcastAddress());
            }
            begin(obj, ids, addresses, isFinalizing);
        }

        @Implementation
        protected Status status() {
            return current();
        }

        @Implementation
        protected void stop() {
            end();
        }
    }

    @Implements(LifxAndroidOTAv1.class)
    public static class V1 extends NativeUpdaters {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void start(LifxAndroidOTAv1 updater, AssetManager assetManager, @ClassName("com.qualeno.ota.v1.LifxAndroidOTAv1$UpdateDescriptor") Object descriptor, boolean finalize) throws Exception {
            List<byte[]> ids = new ArrayList<>();
            List<InetAddress> addresses = new ArrayList<>();
            for (Object site : (Object[]) ReflectionHelpers.getField(descriptor, "sites")) {
                for (Object device : (Object[]) ReflectionHelpers.getField(site, "devices")) {
                    ids.add(ReflectionHelpers.getField(device, "id"));
                    addresses.add(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt((int) (long) ReflectionHelpers.getField(device, "ip")).array()));
                }
            }
            begin(updater, ids, addresses, finalize);
        }

        @Implementation
        protected Status status() {
            return current();
        }

        @Implementation
        protected void stop() {
            end();
        }
    }

    Status current() {
        return status;
    }

    void end() {
        run = null;
        status = new Status(Status.Stage.STOPPED, status.getProgress());
    }

    void begin(Object updater, List<byte[]> ids, List<InetAddress> addresses, boolean finalize) {
        Thread thread = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(250);
                update(updater, socket, ids, addresses, finalize);
            } catch (Exception e) {
                System.err.println("stand-in native updater: " + e);
                try {
                    stage(updater, Status.Stage.ERROR, status.getProgress(), null);
                } catch (InterruptedException ignored) {
                }
            }
        }, "stand-in native updater");
        thread.setDaemon(true);
        run = thread;
        thread.start();
    }

    private void update(Object updater, DatagramSocket socket, List<byte[]> ids, List<InetAddress> addresses, boolean finalize) throws Exception {
        stage(updater, Status.Stage.DISCOVERING, 0f, null);
        for (int i = 0; i < ids.size(); i++) {
            if (ask(socket, ids.get(i), addresses.get(i), new Device.GetServiceMessage(), false, 20) == null) {
                stage(updater, Status.Stage.ERROR, 0f, null);
                return;
            }
        }
        if (!finalize) {
            for (int i = 0; i < ids.size(); i++) {
                stage(updater, Status.Stage.UPLOADING, (i + 1f) / ids.size(), null);
                if (run != Thread.currentThread()) return;
                call(updater, "notifyProgressChanged");
            }
            stage(updater, Status.Stage.COMPLETE, 1f, null);
            return;
        }
        stage(updater, Status.Stage.FINALIZING, 1f, null);
        LifxAndroidOTADeviceStatus[] devices = new LifxAndroidOTADeviceStatus[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            if (ask(socket, ids.get(i), addresses.get(i), new Device.SetRebootMessage(null), true, 20) == null) {
                stage(updater, Status.Stage.ERROR, 1f, null);
                return;
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            // back from its restart: a working light names the UDP service
            Message service = null;
            for (long end = System.currentTimeMillis() + 30000; (service == null || ((Device.StateService) service.getPayload()).getService() != Device.Service.UDP)
                    && System.currentTimeMillis() < end && run == Thread.currentThread(); )
                service = ask(socket, ids.get(i), addresses.get(i), new Device.GetServiceMessage(), false, 4);
            Message version = ask(socket, ids.get(i), addresses.get(i), new Device.GetVersionMessage(), false, 20);
            Message host = ask(socket, ids.get(i), addresses.get(i), new Device.GetHostFirmwareMessage(), false, 20);
            Message wifi = ask(socket, ids.get(i), addresses.get(i), new Device.GetWifiFirmwareMessage(), false, 20);
            if (version == null || host == null || wifi == null) {
                stage(updater, Status.Stage.ERROR, 1f, null);
                return;
            }
            Device.StateVersion v = (Device.StateVersion) version.getPayload();
            long h = ((Device.StateHostFirmware) host.getPayload()).getVersion(), w = ((Device.StateWifiFirmware) wifi.getPayload()).getVersion();
            // the image that the light held before is not known: a light in rescue mode reports nothing but its service
            devices[i] = new LifxAndroidOTADeviceStatus(0, 0, 0, 0, 0, 0, 0,
                    (int) (h >> 16), (int) (h & 0xffff), (int) v.getVendor(), (int) v.getProduct(), 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0,
                    (int) (w >> 16), (int) (w & 0xffff), (int) v.getVendor(), (int) v.getProduct(), 0, 0, 0);
        }
        stage(updater, Status.Stage.REBOOTING, 1f, devices);
        stage(updater, Status.Stage.COMPLETE, 1f, devices);
    }

    private void stage(Object updater, Status.Stage stage, float progress, LifxAndroidOTADeviceStatus[] devices) throws InterruptedException {
        if (run != Thread.currentThread()) return;
        status = new Status(stage, progress, devices);
        call(updater, "notifyStateChanged");
    }

    /**
     * Calls the updater back, on the main looper (Robolectric's Android is not to be called from
     * other threads), and waits until the call has run, so that each stage reaches the listeners.
     */
    private static void call(Object updater, String method) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ReflectionHelpers.callInstanceMethod(updater, method);
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    /** Sends the message to the target and returns its answer (its acknowledgement with ack), or null after the given tries. */
    private static Message ask(DatagramSocket socket, byte[] id, InetAddress address, Message message, boolean ack, int tries) throws Exception {
        byte[] target = Arrays.copyOf(id, 8);
        byte[] data = message.setHeader(target, new byte[6], false, 0, ack, !ack).toData();
        byte[] buf = new byte[2048];
        for (int i = 0; i < tries; i++) {
            socket.send(new DatagramPacket(data, data.length, address, UdpTransport.getDestinationPort()));
            try {
                for (DatagramPacket p = new DatagramPacket(buf, buf.length); ; p = new DatagramPacket(buf, buf.length)) {
                    socket.receive(p);
                    Message answer = Message.createMessage(Arrays.copyOf(buf, p.getLength()), p.getAddress().getHostAddress());
                    if (answer != null && Arrays.equals(Arrays.copyOf(answer.getHeader().getTarget(), 6), Arrays.copyOf(id, 6))
                            && answer.getHeader().getSequence() == message.getHeader().getSequence()
                            && (ack == (answer.getType() == Protocol.MessageType.DEVICE_ACKNOWLEDGEMENT)))
                        return answer;
                }
            } catch (SocketTimeoutException e) {
                // no answer yet: ask again
            }
        }
        return null;
    }
}
