/*
 * Verifies that messages survive serialisation. roundTrip sets a header with a fixed target and
 * site, writes the message to bytes and checks their count. It then parses the bytes with
 * Message.createMessage and checks that the type, class, header type code and site match, before
 * returning the parsed message. Each test builds one payload, casts the result back to its message
 * class, and compares every field along with the payload's fixed SIZE.
 */
package com.qualeno.core.structle;

import com.qualeno.core.entity.LUID;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Writes one message of each family to bytes and parses it back through Message.createMessage,
 * which reads the header and lets Protocol.MessageType build the payload from the type code.
 */
public class ProtocolRoundTripTest {
    /**
     * TARGET and SITE are distinct six-byte patterns, so swapping the two in the header would fail
     * the site check.
     */
    private static final byte[] TARGET = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
    private static final byte[] SITE = {0x11, 0x12, 0x13, 0x14, 0x15, 0x16};

    private static Message roundTrip(Message sent) {
        byte[] data = sent.setHeader(new LUID(TARGET, SITE)).toData();
        // 36 header bytes come before the payload.
        assertEquals(36 + sent.getPayload().getSize(), data.length);

        Message received = Message.createMessage(data, "127.0.0.1");
        assertNotNull(received);
        assertEquals(sent.getType(), received.getType());
        assertEquals(sent.getClass(), received.getClass());
        // Comparing the header's raw type code with toInteger checks the number written into the
        // bytes, not only the enum chosen when parsing.
        assertEquals(sent.getType().toInteger(), received.getHeader().getType());
        assertArrayEquals(SITE, received.getSite());
        return received;
    }

    @Test
    public void lightSetColorRoundTrips() {
        // Each field is given a different value, so a field read from the wrong offset shows up as
        // a mismatch.
        LightDevice.SetColor sent = new LightDevice.SetColor((short) 7, new LightDevice.Hsbk(21845, 65535, 40000, 3500), 1500L);
        LightDevice.SetColor received = ((LightDevice.SetColorMessage) roundTrip(new LightDevice.SetColorMessage(sent))).getPayload();

        assertEquals(13, LightDevice.SetColor.SIZE);
        assertEquals(7, received.getStream());
        assertEquals(21845, received.getColor().getHue());
        assertEquals(65535, received.getColor().getSaturation());
        assertEquals(40000, received.getColor().getBrightness());
        assertEquals(3500, received.getColor().getKelvin());
        assertEquals(1500L, received.getDuration());
    }

    @Test
    public void deviceStateVersionRoundTrips() {
        // A vendor above Integer.MAX_VALUE checks that the 32-bit fields read back unsigned.
        Device.StateVersion sent = new Device.StateVersion(4000000000L, 17, 3);
        Device.StateVersion received = ((Device.StateVersionMessage) roundTrip(new Device.StateVersionMessage(sent))).getPayload();

        // Twelve bytes hold the three 32-bit fields: vendor, product and version at four bytes
        // each.
        assertEquals(12, Device.StateVersion.SIZE);
        assertEquals(4000000000L, received.getVendor());
        assertEquals(17L, received.getProduct());
        assertEquals(3L, received.getVersion());
        // Tile.StateDevice embeds a StateVersion and a StateHostFirmware in its 55 bytes.
        assertEquals(Tile.StateDevice.SIZE, 23 + Device.StateVersion.SIZE + Device.StateHostFirmware.SIZE);
    }

    @Test
    public void wifiStateAccessPointRoundTrips() {
        // Both enum fields must map back to the same constants, so their codes are written and
        // read the same way.
        Wifi.StateAccessPoint sent = new Wifi.StateAccessPoint(Wifi.Interface.STATION, "Home network", Wifi.Security.WPA2_MIXED_PSK);
        Wifi.StateAccessPoint received = ((Wifi.StateAccessPointMessage) roundTrip(new Wifi.StateAccessPointMessage(sent))).getPayload();

        assertEquals(34, Wifi.StateAccessPoint.SIZE);
        assertEquals(Wifi.Interface.STATION, received.getInterface());
        assertEquals("Home network", received.getSsid());
        assertEquals(Wifi.Security.WPA2_MIXED_PSK, received.getSecurity());
    }
}
