/*
 * Defines one wire codec per device message. Each Structle subclass writes its fields with put and
 * reads them back with get, and each Message subclass ties one payload to a fixed
 * Protocol.MessageType. Get requests carry no bytes, State replies carry values, and Set requests
 * carry the values to apply. Constructors cut labels and pad or cut byte arrays, so put always
 * writes exactly getSize() bytes. To decode, build a Message with its no-arg constructor, whose
 * default payload has every buffer allocated, and call get on getPayload().
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds the device message classes. Each payload's fields are written and read in declaration
 * order, and its SIZE is the byte count of that layout. put and get move the buffer position
 * forward and throw BufferOverflowException or BufferUnderflowException when fewer than getSize()
 * bytes remain.
 */
public class Device {
  /**
   * Private so this class is only a namespace and is never instantiated.
   */
  private Device() {}

  /**
   * Pairs a SetSite payload with its message type. The other Message classes below follow the
   * same pattern.
   */
  public static final class SetSiteMessage extends Message {
    /**
     * Final, so the payload passed in stays tied to this message, and edits made through
     * getPayload change what a later put writes.
     */
    private final SetSite payload;
    /**
     * Builds the message around a default SetSite, whose site is all zero bytes until get fills
     * it.
     */
    public SetSiteMessage() { this(null); }
    public SetSiteMessage(SetSite payload) {
      // A null payload is replaced by a fresh default, so getPayload never returns null.
      this.payload = (payload == null) ? new SetSite() : payload;
    }
    /**
     * Returns the SetSite type directly, so callers reach getSite without a cast.
     */
    @Override
    public SetSite getPayload() {
      return payload;
    }
    /**
     * The same constant for every instance whatever the payload holds, so the type is decided by
     * which Message subclass is built.
     */
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_SITE;
    }
  }

  /**
   * Sets the site of the device.
   */
  public static final class SetSite extends Structle {
    public static final int SITE_SIZE = Protocol.FrameAddress.SITE_SIZE;
    /**
     * A single 6-byte site, the same width as the header's site field.
     */
    public static final int SIZE = SITE_SIZE;
    /**
     * Always SITE_SIZE long. The constructors enforce the length and nothing else reassigns the
     * field, so put writes exactly SIZE bytes.
     */
    private byte[] site;
    /**
     * The site buffer is allocated so get can fill it in place.
     */
    public SetSite() { site = new byte[SITE_SIZE]; }
    /**
     * Arrays.copyOf pads a shorter array with trailing zero bytes and drops the tail of a longer
     * one.
     */
    public SetSite(byte[] site) {
      // A site of the wrong length is copied to exactly 6 bytes, and a 6-byte array is
      // kept by reference. A null site throws NullPointerException here.
      this.site = (site.length != SITE_SIZE) ? Arrays.copyOf(site, SITE_SIZE) : site;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getSite() { return site; }
    /**
     * %s on a byte array prints the array's type and identity hash rather than the site bytes, so
     * two equal sites print differently.
     */
    @Override public String toString() { return String.format("[%s]", (Object) site); }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes site.length bytes at the buffer's position, which equals SIZE because of the length
     * rule on the field.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(site);
    }
    /**
     * Fills the existing array in place, so an array obtained from getSite, or one passed to the
     * constructor, sees the new bytes.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(site);
    }
  }

  /**
   * Binds GetService to DEVICE_GET_SERVICE. The payload is zero bytes, so everything this request
   * says is in its type.
   */
  public static final class GetServiceMessage extends Message {
    private final GetService payload;
    public GetServiceMessage() { this(null); }
    /**
     * Both constructors end with a non-null GetService, which has no state, so any instance serves
     * equally.
     */
    public GetServiceMessage(GetService payload) {
      this.payload = (payload == null) ? new GetService() : payload;
    }
    @Override
    public GetService getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_SERVICE;
    }
  }

  /**
   * Requests the services the device offers, answered by StateService.
   */
  public static final class GetService extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetService() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing. The position stays put, and even a buffer with no remaining space succeeds.
     */
    @Override public void put(ByteBuffer buf) {
    }
    /**
     * Reads nothing and leaves the buffer position unchanged.
     */
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateService to DEVICE_STATE_SERVICE. Decoding fills a 5-byte payload of one service
   * code followed by one port.
   */
  public static final class StateServiceMessage extends Message {
    private final StateService payload;
    public StateServiceMessage() { this(null); }
    public StateServiceMessage(StateService payload) {
      this.payload = (payload == null) ? new StateService() : payload;
    }
    @Override
    public StateService getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_SERVICE;
    }
  }

  /**
   * Codifies a service the device offers and the port it listens on.
   */
  public static final class StateService extends Structle {
    /**
     * A 1-byte service code plus an unsigned 32-bit port, so 5.
     */
    public static final int SIZE = 1 + 4;
    /**
     * Null after reading a code that Service does not define.
     */
    private Service service;
    /**
     * Held in a long so the full unsigned 32-bit range fits.
     */
    private long port;
    /**
     * service stays null until it is set or read.
     */
    public StateService() {}
    /**
     * No checks are made here. A null service is accepted and fails only at put, and a port above
     * 4294967295 loses its high bits at put, so 4294967296 is sent as 0.
     */
    public StateService(Service service, long port) {
      this.service = service;
      this.port = port;
    }
    /**
     * Null when the payload was read with an unknown code or built without a service.
     */
    public Service getService() { return service; }
    public long getPort() { return port; }
    /**
     * A null service prints as the word null, because %s formats a null argument that way.
     */
    @Override public String toString() { return String.format("[%s, %d]", service, port); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // service must be set before writing. A null service throws NullPointerException.
      service.put(buf);
      // Only the low 32 bits are sent.
      buf.putInt((int)port);
    }
    /**
     * Service.get always consumes one byte, even for an unknown code, so the port is still read
     * from the correct offset.
     */
    @Override public void get(ByteBuffer buf) {
      // An unknown service code leaves service null.
      service = Service.get(buf);
      // Unsigned read, range 0 to 4294967295.
      port = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Binds GetTime to DEVICE_GET_TIME with a zero-byte payload; the default instance is all a
   * caller needs.
   */
  public static final class GetTimeMessage extends Message {
    private final GetTime payload;
    public GetTimeMessage() { this(null); }
    public GetTimeMessage(GetTime payload) {
      this.payload = (payload == null) ? new GetTime() : payload;
    }
    @Override
    public GetTime getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_TIME;
    }
  }

  /**
   * Requests the time of the device.
   */
  public static final class GetTime extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetTime() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Nothing to write; the position is unchanged.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetTime to DEVICE_SET_TIME with an 8-byte payload. A message built with no arguments
   * sends time 0.
   */
  public static final class SetTimeMessage extends Message {
    private final SetTime payload;
    public SetTimeMessage() { this(null); }
    public SetTimeMessage(SetTime payload) {
      this.payload = (payload == null) ? new SetTime() : payload;
    }
    @Override
    public SetTime getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_TIME;
    }
  }

  /**
   * Sets the time of the device.
   */
  public static final class SetTime extends Structle {
    /**
     * A single 64-bit time value.
     */
    public static final int SIZE = 8;
    /**
     * Zero until set, so a default SetTime sends eight zero bytes.
     */
    private long time;
    public SetTime() {}
    public SetTime(long time) {
      this.time = time;
    }
    public long getTime() { return time; }
    @Override public String toString() { return String.format("[%d]", time); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // time is sent as a full signed 64-bit value.
      buf.putLong(time);
    }
    /**
     * Reads the 8 bytes as a signed long in the buffer's byte order, so a value with the top bit
     * set comes back negative.
     */
    @Override public void get(ByteBuffer buf) {
      time = buf.getLong();
    }
  }

  /**
   * Binds StateTime to DEVICE_STATE_TIME; get fills time from exactly 8 bytes.
   */
  public static final class StateTimeMessage extends Message {
    private final StateTime payload;
    public StateTimeMessage() { this(null); }
    public StateTimeMessage(StateTime payload) {
      this.payload = (payload == null) ? new StateTime() : payload;
    }
    @Override
    public StateTime getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_TIME;
    }
  }

  /**
   * Codifies the time of the device.
   */
  public static final class StateTime extends Structle {
    /**
     * A single 64-bit time value.
     */
    public static final int SIZE = 8;
    /**
     * Keeps the raw 64-bit value with no unit conversion, so put and get round-trip it exactly.
     */
    private long time;
    public StateTime() {}
    public StateTime(long time) {
      this.time = time;
    }
    public long getTime() { return time; }
    @Override public String toString() { return String.format("[%d]", time); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // time is sent as a full signed 64-bit value.
      buf.putLong(time);
    }
    /**
     * Throws BufferUnderflowException when fewer than 8 bytes remain, and time keeps its old value
     * because the assignment never runs.
     */
    @Override public void get(ByteBuffer buf) {
      time = buf.getLong();
    }
  }

  /**
   * Binds GetResetSwitch to DEVICE_GET_RESET_SWITCH; no payload bytes follow.
   */
  public static final class GetResetSwitchMessage extends Message {
    private final GetResetSwitch payload;
    public GetResetSwitchMessage() { this(null); }
    public GetResetSwitchMessage(GetResetSwitch payload) {
      this.payload = (payload == null) ? new GetResetSwitch() : payload;
    }
    @Override
    public GetResetSwitch getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_RESET_SWITCH;
    }
  }

  /**
   * Requests the state of the reset switch.
   */
  public static final class GetResetSwitch extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetResetSwitch() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Empty request, so nothing is written and the position does not move.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateResetSwitch to DEVICE_STATE_RESET_SWITCH. Decoding yields no field values, so a
   * caller learns only that a reply of this type arrived.
   */
  public static final class StateResetSwitchMessage extends Message {
    private final StateResetSwitch payload;
    public StateResetSwitchMessage() { this(null); }
    public StateResetSwitchMessage(StateResetSwitch payload) {
      this.payload = (payload == null) ? new StateResetSwitch() : payload;
    }
    @Override
    public StateResetSwitch getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_RESET_SWITCH;
    }
  }

  /**
   * Reply carrying the state of the reset switch.
   */
  public static final class StateResetSwitch extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public StateResetSwitch() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing, so an encoded reply adds zero payload bytes.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds GetDummyLoad to DEVICE_GET_DUMMY_LOAD with an empty payload.
   */
  public static final class GetDummyLoadMessage extends Message {
    private final GetDummyLoad payload;
    public GetDummyLoadMessage() { this(null); }
    public GetDummyLoadMessage(GetDummyLoad payload) {
      this.payload = (payload == null) ? new GetDummyLoad() : payload;
    }
    @Override
    public GetDummyLoad getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_DUMMY_LOAD;
    }
  }

  /**
   * Requests the dummy load state.
   */
  public static final class GetDummyLoad extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetDummyLoad() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Nothing to write, which matches the getSize() of 0.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetDummyLoad to DEVICE_SET_DUMMY_LOAD. The payload has no fields, so no dummy load value
   * can travel in it.
   */
  public static final class SetDummyLoadMessage extends Message {
    private final SetDummyLoad payload;
    public SetDummyLoadMessage() { this(null); }
    public SetDummyLoadMessage(SetDummyLoad payload) {
      this.payload = (payload == null) ? new SetDummyLoad() : payload;
    }
    @Override
    public SetDummyLoad getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_DUMMY_LOAD;
    }
  }

  /**
   * Sets the dummy load state.
   */
  public static final class SetDummyLoad extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public SetDummyLoad() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing, so only the message type carries this request.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateDummyLoad to DEVICE_STATE_DUMMY_LOAD. Like SetDummyLoad it has no fields, so no
   * state is exposed after get.
   */
  public static final class StateDummyLoadMessage extends Message {
    private final StateDummyLoad payload;
    public StateDummyLoadMessage() { this(null); }
    public StateDummyLoadMessage(StateDummyLoad payload) {
      this.payload = (payload == null) ? new StateDummyLoad() : payload;
    }
    @Override
    public StateDummyLoad getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_DUMMY_LOAD;
    }
  }

  /**
   * Reply carrying the dummy load state.
   */
  public static final class StateDummyLoad extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public StateDummyLoad() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds GetHostInfo to DEVICE_GET_HOST_INFO; the request itself adds zero payload bytes.
   */
  public static final class GetHostInfoMessage extends Message {
    private final GetHostInfo payload;
    public GetHostInfoMessage() { this(null); }
    public GetHostInfoMessage(GetHostInfo payload) {
      this.payload = (payload == null) ? new GetHostInfo() : payload;
    }
    @Override
    public GetHostInfo getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_HOST_INFO;
    }
  }

  /**
   * Requests the host information, answered by StateHostInfo.
   */
  public static final class GetHostInfo extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetHostInfo() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * No fields, so the buffer is left untouched.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateHostInfo to DEVICE_STATE_HOST_INFO; get fills signal, tx, rx and temperature, in
   * that order, from 14 bytes.
   */
  public static final class StateHostInfoMessage extends Message {
    private final StateHostInfo payload;
    public StateHostInfoMessage() { this(null); }
    public StateHostInfoMessage(StateHostInfo payload) {
      this.payload = (payload == null) ? new StateHostInfo() : payload;
    }
    @Override
    public StateHostInfo getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_HOST_INFO;
    }
  }

  /**
   * Codifies the host information: the same layout as StateWifiInfo.
   */
  public static final class StateHostInfo extends Structle {
    /**
     * Signal 4, tx 4, rx 4 and temperature 2, so 14 bytes.
     */
    public static final int SIZE = 4 + 4 + 4 + 2;
    /**
     * Written as a 4-byte float, with no scaling applied on either side.
     */
    private float signal;
    /**
     * Held in a long so the full unsigned 32-bit range fits.
     */
    private long tx;
    private long rx;
    /**
     * Kept as a signed short so values below zero survive.
     */
    private short temperature;
    public StateHostInfo() {}
    /**
     * Stores the values as given. A tx or rx above 4294967295 or below zero keeps only its low 32
     * bits at put, so -1 is sent as 0xFFFFFFFF and reads back as 4294967295.
     */
    public StateHostInfo(float signal, long tx, long rx, short temperature) {
      this.signal = signal;
      this.tx = tx;
      this.rx = rx;
      this.temperature = temperature;
    }
    public float getSignal() { return signal; }
    public long getTx() { return tx; }
    public long getRx() { return rx; }
    public short getTemperature() { return temperature; }
    /**
     * %g prints signal to six significant digits, so 1.5 shows as 1.50000.
     */
    @Override public String toString() { return String.format("[%g, %d, %d, %d]", signal, tx, rx, temperature); }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes 14 bytes in the same order get reads them. Changing either order without the other
     * misaligns every field after the change.
     */
    @Override public void put(ByteBuffer buf) {
      buf.putFloat(signal);
      buf.putInt((int)tx);
      buf.putInt((int)rx);
      buf.putShort(temperature);
    }
    @Override public void get(ByteBuffer buf) {
      signal = buf.getFloat();
      // The mask undoes sign extension, so the bytes 0x80000000 read as 2147483648 rather than as
      // a negative count.
      tx = (long)buf.getInt() & 0xffffffffL;
      rx = (long)buf.getInt() & 0xffffffffL;
      // No mask, so bytes 0xFFF6 read as -10.
      temperature = buf.getShort();
    }
  }

  /**
   * Binds GetHostFirmware to DEVICE_GET_HOST_FIRMWARE; only the message type is carried.
   */
  public static final class GetHostFirmwareMessage extends Message {
    private final GetHostFirmware payload;
    public GetHostFirmwareMessage() { this(null); }
    public GetHostFirmwareMessage(GetHostFirmware payload) {
      this.payload = (payload == null) ? new GetHostFirmware() : payload;
    }
    @Override
    public GetHostFirmware getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_HOST_FIRMWARE;
    }
  }

  /**
   * Requests the host firmware, answered by StateHostFirmware.
   */
  public static final class GetHostFirmware extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetHostFirmware() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes no bytes.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateHostFirmware to DEVICE_STATE_HOST_FIRMWARE; get fills build, install and version
   * from 20 bytes.
   */
  public static final class StateHostFirmwareMessage extends Message {
    private final StateHostFirmware payload;
    public StateHostFirmwareMessage() { this(null); }
    public StateHostFirmwareMessage(StateHostFirmware payload) {
      this.payload = (payload == null) ? new StateHostFirmware() : payload;
    }
    @Override
    public StateHostFirmware getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_HOST_FIRMWARE;
    }
  }

  /**
   * Codifies the host firmware: build time, install time and packed version.
   */
  public static final class StateHostFirmware extends Structle {
    /**
     * Build 8, install 8 and version 4, so 20 bytes.
     */
    public static final int SIZE = 8 + 8 + 4;
    /**
     * build and install are raw signed 64-bit values, passed through unchanged.
     */
    private long build;
    private long install;
    /**
     * Major version in the high 16 bits and minor version in the low 16 bits. Held in a
     * long so the full unsigned 32-bit range fits.
     */
    private long version;
    public StateHostFirmware() {}
    /**
     * No range check. A version wider than 32 bits is stored whole, but it loses its high bits at
     * put.
     */
    public StateHostFirmware(long build, long install, long version) {
      this.build = build;
      this.install = install;
      this.version = version;
    }
    public long getBuild() { return build; }
    public long getInstall() { return install; }
    public long getVersion() { return version; }
    /**
     * The high 16 bits of version. Version 196678 (3 shl 16 or 70) gives 3.
     */
    public int getMajorVersion() { return (int)((version >> 16) & 0xffff); }
    /**
     * The low 16 bits of version. Version 196678 gives 70.
     */
    public int getMinorVersion() { return (int)(version & 0xffff); }
    @Override public String toString() { return String.format("[%d, %d, %d]", build, install, version); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      buf.putLong(build);
      buf.putLong(install);
      // Only the low 32 bits of version are sent.
      buf.putInt((int)version);
    }
    /**
     * Reads build and install as signed longs, then version masked to unsigned. So the bytes FF FF
     * FF FF give version 4294967295, major 65535 and minor 65535.
     */
    @Override public void get(ByteBuffer buf) {
      build = buf.getLong();
      install = buf.getLong();
      // Unsigned read, range 0 to 4294967295.
      version = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Binds GetWifiInfo to DEVICE_GET_WIFI_INFO; it carries no payload fields.
   */
  public static final class GetWifiInfoMessage extends Message {
    private final GetWifiInfo payload;
    public GetWifiInfoMessage() { this(null); }
    public GetWifiInfoMessage(GetWifiInfo payload) {
      this.payload = (payload == null) ? new GetWifiInfo() : payload;
    }
    @Override
    public GetWifiInfo getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_WIFI_INFO;
    }
  }

  /**
   * Requests the wifi information, answered by StateWifiInfo.
   */
  public static final class GetWifiInfo extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetWifiInfo() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Empty request, so no bytes are written.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateWifiInfo to DEVICE_STATE_WIFI_INFO; its 14-byte payload matches StateHostInfo field
   * for field.
   */
  public static final class StateWifiInfoMessage extends Message {
    private final StateWifiInfo payload;
    public StateWifiInfoMessage() { this(null); }
    public StateWifiInfoMessage(StateWifiInfo payload) {
      this.payload = (payload == null) ? new StateWifiInfo() : payload;
    }
    @Override
    public StateWifiInfo getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_WIFI_INFO;
    }
  }

  /**
   * Codifies the wifi information: signal, transmitted and received counts, and a temperature.
   */
  public static final class StateWifiInfo extends Structle {
    /**
     * Signal 4, tx 4, rx 4 and temperature 2, so 14 bytes.
     */
    public static final int SIZE = 4 + 4 + 4 + 2;
    private float signal;
    /**
     * Held in a long so the full unsigned 32-bit range fits.
     */
    private long tx;
    private long rx;
    /**
     * Kept as a signed short so values below zero survive.
     */
    private short temperature;
    public StateWifiInfo() {}
    /**
     * Stores the arguments unchecked. A tx of -1 goes out as 0xFFFFFFFF and reads back as
     * 4294967295, so out-of-range counts do not round-trip.
     */
    public StateWifiInfo(float signal, long tx, long rx, short temperature) {
      this.signal = signal;
      this.tx = tx;
      this.rx = rx;
      this.temperature = temperature;
    }
    public float getSignal() { return signal; }
    public long getTx() { return tx; }
    public long getRx() { return rx; }
    public short getTemperature() { return temperature; }
    /**
     * Formats signal with %g and the three integers with %d, in wire order.
     */
    @Override public String toString() { return String.format("[%g, %d, %d, %d]", signal, tx, rx, temperature); }
    @Override public int getSize() { return SIZE; }
    /**
     * The field order here is the wire layout: a 4-byte float, two 4-byte counts, then a 2-byte
     * temperature.
     */
    @Override public void put(ByteBuffer buf) {
      buf.putFloat(signal);
      buf.putInt((int)tx);
      buf.putInt((int)rx);
      buf.putShort(temperature);
    }
    @Override public void get(ByteBuffer buf) {
      signal = buf.getFloat();
      // Masked to unsigned, so a count sent as 0xFFFFFFFF reads as 4294967295.
      tx = (long)buf.getInt() & 0xffffffffL;
      rx = (long)buf.getInt() & 0xffffffffL;
      // No mask, so bytes 0xFFF6 read as -10.
      temperature = buf.getShort();
    }
  }

  /**
   * Binds GetWifiFirmware to DEVICE_GET_WIFI_FIRMWARE; the payload is empty.
   */
  public static final class GetWifiFirmwareMessage extends Message {
    private final GetWifiFirmware payload;
    public GetWifiFirmwareMessage() { this(null); }
    public GetWifiFirmwareMessage(GetWifiFirmware payload) {
      this.payload = (payload == null) ? new GetWifiFirmware() : payload;
    }
    @Override
    public GetWifiFirmware getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_WIFI_FIRMWARE;
    }
  }

  /**
   * Requests the wifi firmware, answered by StateWifiFirmware.
   */
  public static final class GetWifiFirmware extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetWifiFirmware() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing and keeps the position unchanged.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateWifiFirmware to DEVICE_STATE_WIFI_FIRMWARE; the payload uses the same 20-byte
   * layout as StateHostFirmware.
   */
  public static final class StateWifiFirmwareMessage extends Message {
    private final StateWifiFirmware payload;
    public StateWifiFirmwareMessage() { this(null); }
    public StateWifiFirmwareMessage(StateWifiFirmware payload) {
      this.payload = (payload == null) ? new StateWifiFirmware() : payload;
    }
    @Override
    public StateWifiFirmware getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_WIFI_FIRMWARE;
    }
  }

  /**
   * Codifies the wifi firmware, with the same layout as StateHostFirmware.
   */
  public static final class StateWifiFirmware extends Structle {
    /**
     * Build 8, install 8 and version 4, so 20 bytes.
     */
    public static final int SIZE = 8 + 8 + 4;
    /**
     * A raw signed 64-bit build value, passed through without conversion.
     */
    private long build;
    private long install;
    /**
     * Major version in the high 16 bits and minor version in the low 16 bits. Held in a
     * long so the full unsigned 32-bit range fits.
     */
    private long version;
    public StateWifiFirmware() {}
    /**
     * A version set here beyond 32 bits still splits under the masks. For example, 0x100030046
     * gives major 3 and minor 70, while put sends only 0x30046, which is 196678.
     */
    public StateWifiFirmware(long build, long install, long version) {
      this.build = build;
      this.install = install;
      this.version = version;
    }
    public long getBuild() { return build; }
    public long getInstall() { return install; }
    public long getVersion() { return version; }
    /**
     * The high 16 bits of version. Version 196678 (3 shl 16 or 70) gives 3.
     */
    public int getMajorVersion() { return (int)((version >> 16) & 0xffff); }
    /**
     * The low 16 bits of version. Version 196678 gives 70.
     */
    public int getMinorVersion() { return (int)(version & 0xffff); }
    @Override public String toString() { return String.format("[%d, %d, %d]", build, install, version); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      buf.putLong(build);
      buf.putLong(install);
      // Only the low 32 bits of version are sent.
      buf.putInt((int)version);
    }
    /**
     * Reads 20 bytes. If fewer remain, the read that runs short throws, and any fields read before
     * it keep their new values.
     */
    @Override public void get(ByteBuffer buf) {
      build = buf.getLong();
      install = buf.getLong();
      // Unsigned read, range 0 to 4294967295.
      version = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Binds GetPower to DEVICE_GET_POWER with no payload bytes.
   */
  public static final class GetPowerMessage extends Message {
    private final GetPower payload;
    public GetPowerMessage() { this(null); }
    public GetPowerMessage(GetPower payload) {
      this.payload = (payload == null) ? new GetPower() : payload;
    }
    @Override
    public GetPower getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_POWER;
    }
  }

  /**
   * Requests the power level of the device.
   */
  public static final class GetPower extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetPower() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Nothing to encode.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetPower to DEVICE_SET_POWER; its 2-byte payload is the level to apply.
   */
  public static final class SetPowerMessage extends Message {
    private final SetPower payload;
    public SetPowerMessage() { this(null); }
    public SetPowerMessage(SetPower payload) {
      this.payload = (payload == null) ? new SetPower() : payload;
    }
    @Override
    public SetPower getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_POWER;
    }
  }

  /**
   * Sets the power level of the device at once, with no duration.
   */
  public static final class SetPower extends Structle {
    /**
     * A single unsigned 16-bit level.
     */
    public static final int SIZE = 2;
    private int level;
    public SetPower() {}
    /**
     * No range check. 70000 is accepted here and sent as 4464, because only the low 16 bits go
     * out.
     */
    public SetPower(int level) {
      this.level = level;
    }
    public int getLevel() { return level; }
    /**
     * Prints the int as held, which can differ from what put sends when level is outside 0 to
     * 65535.
     */
    @Override public String toString() { return String.format("[%d]", level); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Only the low 16 bits are sent, so 65536 goes out as 0.
      buf.putShort((short)level);
    }
    @Override public void get(ByteBuffer buf) {
      // Unsigned read, range 0 to 65535.
      level = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Binds StatePower to DEVICE_STATE_POWER; get fills a level from 0 to 65535.
   */
  public static final class StatePowerMessage extends Message {
    private final StatePower payload;
    public StatePowerMessage() { this(null); }
    public StatePowerMessage(StatePower payload) {
      this.payload = (payload == null) ? new StatePower() : payload;
    }
    @Override
    public StatePower getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_POWER;
    }
  }

  /**
   * Codifies the power level of the device.
   */
  public static final class StatePower extends Structle {
    /**
     * A single unsigned 16-bit level.
     */
    public static final int SIZE = 2;
    /**
     * An int rather than a short, so 65535 stays positive after the unsigned read.
     */
    private int level;
    public StatePower() {}
    public StatePower(int level) {
      this.level = level;
    }
    public int getLevel() { return level; }
    @Override public String toString() { return String.format("[%d]", level); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Only the low 16 bits are sent, so 65536 goes out as 0.
      buf.putShort((short)level);
    }
    @Override public void get(ByteBuffer buf) {
      // Unsigned read, range 0 to 65535.
      level = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Binds GetLabel to DEVICE_GET_LABEL with zero payload bytes.
   */
  public static final class GetLabelMessage extends Message {
    private final GetLabel payload;
    public GetLabelMessage() { this(null); }
    public GetLabelMessage(GetLabel payload) {
      this.payload = (payload == null) ? new GetLabel() : payload;
    }
    @Override
    public GetLabel getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_LABEL;
    }
  }

  /**
   * Requests the label of the device.
   */
  public static final class GetLabel extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetLabel() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * No fields to write.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetLabel to DEVICE_SET_LABEL; the payload is one fixed-width label field of
   * LABEL_MAX_LENGTH bytes.
   */
  public static final class SetLabelMessage extends Message {
    private final SetLabel payload;
    public SetLabelMessage() { this(null); }
    public SetLabelMessage(SetLabel payload) {
      this.payload = (payload == null) ? new SetLabel() : payload;
    }
    @Override
    public SetLabel getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_LABEL;
    }
  }

  /**
   * Sets the label of the device.
   */
  public static final class SetLabel extends Structle {
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * A single 32-byte label.
     */
    public static final int SIZE = LABEL_MAX_LENGTH;
    private String label;
    /**
     * label starts empty rather than null.
     */
    public SetLabel() { label = ""; }
    /**
     * The cut counts Java chars, not encoded bytes; fitting those chars into the fixed field is
     * left to putString.
     */
    public SetLabel(String label) {
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
    }
    public String getLabel() { return label; }
    @Override public String toString() { return String.format("[%s]", label); }
    @Override public int getSize() { return SIZE; }
    /**
     * Passes the field width, not the label's length, so a short label still takes the whole field
     * that SIZE counts.
     */
    @Override public void put(ByteBuffer buf) {
      putString(buf, LABEL_MAX_LENGTH, label);
    }
    /**
     * Replaces label with whatever getString decodes from the fixed field; that result does not
     * pass through the constructor's cut.
     */
    @Override public void get(ByteBuffer buf) {
      label = getString(buf, LABEL_MAX_LENGTH);
    }
  }

  /**
   * Binds StateLabel to DEVICE_STATE_LABEL; get fills the label from the fixed-width field.
   */
  public static final class StateLabelMessage extends Message {
    private final StateLabel payload;
    public StateLabelMessage() { this(null); }
    public StateLabelMessage(StateLabel payload) {
      this.payload = (payload == null) ? new StateLabel() : payload;
    }
    @Override
    public StateLabel getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_LABEL;
    }
  }

  /**
   * Codifies the label of the device.
   */
  public static final class StateLabel extends Structle {
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * A single 32-byte label.
     */
    public static final int SIZE = LABEL_MAX_LENGTH;
    /**
     * Empty by default. The other constructor throws on null rather than storing it.
     */
    private String label;
    /**
     * label starts empty rather than null.
     */
    public StateLabel() { label = ""; }
    public StateLabel(String label) {
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
    }
    public String getLabel() { return label; }
    @Override public String toString() { return String.format("[%s]", label); }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes a fixed-width field, so every label up to the cut takes the same number of bytes.
     */
    @Override public void put(ByteBuffer buf) {
      putString(buf, LABEL_MAX_LENGTH, label);
    }
    @Override public void get(ByteBuffer buf) {
      label = getString(buf, LABEL_MAX_LENGTH);
    }
  }

  /**
   * Binds GetTags to DEVICE_GET_TAGS; the request has no payload.
   */
  public static final class GetTagsMessage extends Message {
    private final GetTags payload;
    public GetTagsMessage() { this(null); }
    public GetTagsMessage(GetTags payload) {
      this.payload = (payload == null) ? new GetTags() : payload;
    }
    @Override
    public GetTags getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_TAGS;
    }
  }

  /**
   * Requests the tags of the device.
   */
  public static final class GetTags extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetTags() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetTags to DEVICE_SET_TAGS; it carries one 8-byte tags value.
   */
  public static final class SetTagsMessage extends Message {
    private final SetTags payload;
    public SetTagsMessage() { this(null); }
    public SetTagsMessage(SetTags payload) {
      this.payload = (payload == null) ? new SetTags() : payload;
    }
    @Override
    public SetTags getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_TAGS;
    }
  }

  /**
   * Sets the tags of the device.
   */
  public static final class SetTags extends Structle {
    /**
     * A single 64-bit tags value.
     */
    public static final int SIZE = 8;
    /**
     * A plain 64-bit value with no structure imposed here; zero until set.
     */
    private long tags;
    public SetTags() {}
    public SetTags(long tags) {
      this.tags = tags;
    }
    public long getTags() { return tags; }
    @Override public String toString() { return String.format("[%d]", tags); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // All 64 bits of tags are sent, and get reads them back as a signed long.
      buf.putLong(tags);
    }
    /**
     * Reads all 8 bytes as a signed long, so a value with the top bit set, such as
     * 0x8000000000000000, comes back negative.
     */
    @Override public void get(ByteBuffer buf) {
      tags = buf.getLong();
    }
  }

  /**
   * Binds StateTags to DEVICE_STATE_TAGS; get fills tags from 8 bytes.
   */
  public static final class StateTagsMessage extends Message {
    private final StateTags payload;
    public StateTagsMessage() { this(null); }
    public StateTagsMessage(StateTags payload) {
      this.payload = (payload == null) ? new StateTags() : payload;
    }
    @Override
    public StateTags getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_TAGS;
    }
  }

  /**
   * Codifies the tags of the device.
   */
  public static final class StateTags extends Structle {
    /**
     * A single 64-bit tags value.
     */
    public static final int SIZE = 8;
    /**
     * Zero until set or read; any 64-bit pattern is accepted.
     */
    private long tags;
    public StateTags() {}
    public StateTags(long tags) {
      this.tags = tags;
    }
    public long getTags() { return tags; }
    @Override public String toString() { return String.format("[%d]", tags); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // All 64 bits of tags are sent, and get reads them back as a signed long.
      buf.putLong(tags);
    }
    /**
     * Throws if fewer than 8 bytes remain, and tags keeps its previous value.
     */
    @Override public void get(ByteBuffer buf) {
      tags = buf.getLong();
    }
  }

  /**
   * Binds GetTagLabels to DEVICE_GET_TAG_LABELS. No payload bytes are carried, so the request
   * names no tags.
   */
  public static final class GetTagLabelsMessage extends Message {
    private final GetTagLabels payload;
    public GetTagLabelsMessage() { this(null); }
    public GetTagLabelsMessage(GetTagLabels payload) {
      this.payload = (payload == null) ? new GetTagLabels() : payload;
    }
    @Override
    public GetTagLabels getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_TAG_LABELS;
    }
  }

  /**
   * Requests the tag labels of the device.
   */
  public static final class GetTagLabels extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetTagLabels() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetTagLabels to DEVICE_SET_TAG_LABELS; the 40-byte payload holds a tags value and its
   * label.
   */
  public static final class SetTagLabelsMessage extends Message {
    private final SetTagLabels payload;
    public SetTagLabelsMessage() { this(null); }
    public SetTagLabelsMessage(SetTagLabels payload) {
      this.payload = (payload == null) ? new SetTagLabels() : payload;
    }
    @Override
    public SetTagLabels getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_TAG_LABELS;
    }
  }

  /**
   * Sets the label for the given tags.
   */
  public static final class SetTagLabels extends Structle {
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * An 8-byte tags value followed by a 32-byte label, so 40.
     */
    public static final int SIZE = 8 + LABEL_MAX_LENGTH;
    /**
     * Written before the label, so the label field starts 8 bytes into the payload.
     */
    private long tags;
    private String label;
    /**
     * label starts empty rather than null.
     */
    public SetTagLabels() { label = ""; }
    /**
     * tags is stored as given; only the label is checked and cut.
     */
    public SetTagLabels(long tags, String label) {
      this.tags = tags;
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
    }
    public long getTags() { return tags; }
    public String getLabel() { return label; }
    @Override public String toString() { return String.format("[%d, %s]", tags, label); }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes tags first, then the fixed label field; get reads them in the same order.
     */
    @Override public void put(ByteBuffer buf) {
      buf.putLong(tags);
      putString(buf, LABEL_MAX_LENGTH, label);
    }
    @Override public void get(ByteBuffer buf) {
      tags = buf.getLong();
      label = getString(buf, LABEL_MAX_LENGTH);
    }
  }

  /**
   * Binds StateTagLabels to DEVICE_STATE_TAG_LABELS; get fills tags and then a label from 40
   * bytes.
   */
  public static final class StateTagLabelsMessage extends Message {
    private final StateTagLabels payload;
    public StateTagLabelsMessage() { this(null); }
    public StateTagLabelsMessage(StateTagLabels payload) {
      this.payload = (payload == null) ? new StateTagLabels() : payload;
    }
    @Override
    public StateTagLabels getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_TAG_LABELS;
    }
  }

  /**
   * Codifies the label for the given tags.
   */
  public static final class StateTagLabels extends Structle {
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * An 8-byte tags value followed by a 32-byte label, so 40.
     */
    public static final int SIZE = 8 + LABEL_MAX_LENGTH;
    /**
     * Signed 64-bit, and all 64 bits are kept, so no unsigned handling is needed.
     */
    private long tags;
    private String label;
    /**
     * label starts empty rather than null.
     */
    public StateTagLabels() { label = ""; }
    public StateTagLabels(long tags, String label) {
      this.tags = tags;
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
    }
    public long getTags() { return tags; }
    public String getLabel() { return label; }
    /**
     * Prints tags in decimal, so a value with the top bit set shows as negative.
     */
    @Override public String toString() { return String.format("[%d, %s]", tags, label); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      buf.putLong(tags);
      putString(buf, LABEL_MAX_LENGTH, label);
    }
    /**
     * Reads exactly the layout put writes, tags then label, so the two methods stay in step.
     */
    @Override public void get(ByteBuffer buf) {
      tags = buf.getLong();
      label = getString(buf, LABEL_MAX_LENGTH);
    }
  }

  /**
   * Binds GetVersion to DEVICE_GET_VERSION; the request carries no fields.
   */
  public static final class GetVersionMessage extends Message {
    private final GetVersion payload;
    public GetVersionMessage() { this(null); }
    public GetVersionMessage(GetVersion payload) {
      this.payload = (payload == null) ? new GetVersion() : payload;
    }
    @Override
    public GetVersion getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_VERSION;
    }
  }

  /**
   * Requests the hardware version, answered by StateVersion.
   */
  public static final class GetVersion extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetVersion() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateVersion to DEVICE_STATE_VERSION; get fills vendor, product and version from 12
   * bytes.
   */
  public static final class StateVersionMessage extends Message {
    private final StateVersion payload;
    public StateVersionMessage() { this(null); }
    public StateVersionMessage(StateVersion payload) {
      this.payload = (payload == null) ? new StateVersion() : payload;
    }
    @Override
    public StateVersion getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_VERSION;
    }
  }

  /**
   * Codifies the hardware version: vendor, product and version.
   */
  public static final class StateVersion extends Structle {
    /**
     * Three unsigned 32-bit values, so 12 bytes.
     */
    public static final int SIZE = 4 + 4 + 4;
    /**
     * Each value is held in a long so the full unsigned 32-bit range fits.
     */
    private long vendor;
    /**
     * Handled the same way as vendor: masked on read, and only the low 32 bits written.
     */
    private long product;
    private long version;
    public StateVersion() {}
    /**
     * Stores the values unchecked. Each must be within 0 to 4294967295 to come back unchanged
     * after put and get.
     */
    public StateVersion(long vendor, long product, long version) {
      this.vendor = vendor;
      this.product = product;
      this.version = version;
    }
    public long getVendor() { return vendor; }
    public long getProduct() { return product; }
    public long getVersion() { return version; }
    @Override public String toString() { return String.format("[%d, %d, %d]", vendor, product, version); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Each value sends only its low 32 bits.
      buf.putInt((int)vendor);
      buf.putInt((int)product);
      buf.putInt((int)version);
    }
    /**
     * Each read is masked, so the bytes FF FF FF FF give 4294967295 rather than -1.
     */
    @Override public void get(ByteBuffer buf) {
      vendor = (long)buf.getInt() & 0xffffffffL;
      product = (long)buf.getInt() & 0xffffffffL;
      version = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Binds GetInfo to DEVICE_GET_INFO; only the message type is sent.
   */
  public static final class GetInfoMessage extends Message {
    private final GetInfo payload;
    public GetInfoMessage() { this(null); }
    public GetInfoMessage(GetInfo payload) {
      this.payload = (payload == null) ? new GetInfo() : payload;
    }
    @Override
    public GetInfo getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_INFO;
    }
  }

  /**
   * Requests the run time information, answered by StateInfo.
   */
  public static final class GetInfo extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetInfo() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * No fields, so nothing is written.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateInfo to DEVICE_STATE_INFO; get fills time, uptime and downTime from 24 bytes.
   */
  public static final class StateInfoMessage extends Message {
    private final StateInfo payload;
    public StateInfoMessage() { this(null); }
    public StateInfoMessage(StateInfo payload) {
      this.payload = (payload == null) ? new StateInfo() : payload;
    }
    @Override
    public StateInfo getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_INFO;
    }
  }

  /**
   * Codifies the device time, the time since the last start and the time it was down.
   */
  public static final class StateInfo extends Structle {
    /**
     * Three 64-bit values, so 24 bytes.
     */
    public static final int SIZE = 8 + 8 + 8;
    /**
     * A raw 64-bit value with no unit applied; negative values are kept as read.
     */
    private long time;
    private long uptime;
    private long downTime;
    public StateInfo() {}
    public StateInfo(long time, long uptime, long downTime) {
      this.time = time;
      this.uptime = uptime;
      this.downTime = downTime;
    }
    public long getTime() { return time; }
    public long getUptime() { return uptime; }
    public long getDownTime() { return downTime; }
    @Override public String toString() { return String.format("[%d, %d, %d]", time, uptime, downTime); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Each value is sent as a full signed 64-bit value.
      buf.putLong(time);
      buf.putLong(uptime);
      buf.putLong(downTime);
    }
    /**
     * Reads in the order put writes. All three fields have the same width, so swapping any two
     * lines would silently exchange their values.
     */
    @Override public void get(ByteBuffer buf) {
      time = buf.getLong();
      uptime = buf.getLong();
      downTime = buf.getLong();
    }
  }

  /**
   * Binds GetMcuRailVoltage to DEVICE_GET_MCU_RAIL_VOLTAGE; the request has no payload.
   */
  public static final class GetMcuRailVoltageMessage extends Message {
    private final GetMcuRailVoltage payload;
    public GetMcuRailVoltageMessage() { this(null); }
    public GetMcuRailVoltageMessage(GetMcuRailVoltage payload) {
      this.payload = (payload == null) ? new GetMcuRailVoltage() : payload;
    }
    @Override
    public GetMcuRailVoltage getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_MCU_RAIL_VOLTAGE;
    }
  }

  /**
   * Requests the MCU rail voltage.
   */
  public static final class GetMcuRailVoltage extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetMcuRailVoltage() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateMcuRailVoltage to DEVICE_STATE_MCU_RAIL_VOLTAGE; get fills one unsigned 4-byte
   * voltage.
   */
  public static final class StateMcuRailVoltageMessage extends Message {
    private final StateMcuRailVoltage payload;
    public StateMcuRailVoltageMessage() { this(null); }
    public StateMcuRailVoltageMessage(StateMcuRailVoltage payload) {
      this.payload = (payload == null) ? new StateMcuRailVoltage() : payload;
    }
    @Override
    public StateMcuRailVoltage getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_MCU_RAIL_VOLTAGE;
    }
  }

  /**
   * Codifies the MCU rail voltage.
   */
  public static final class StateMcuRailVoltage extends Structle {
    /**
     * An unsigned 32-bit value on the wire.
     */
    public static final int SIZE = 4;
    /**
     * Held in a long so the full unsigned 32-bit range fits.
     */
    private long voltage;
    public StateMcuRailVoltage() {}
    /**
     * No range check. 4294967296 is held here but sent as 0.
     */
    public StateMcuRailVoltage(long voltage) {
      this.voltage = voltage;
    }
    public long getVoltage() { return voltage; }
    @Override public String toString() { return String.format("[%d]", voltage); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Only the low 32 bits are sent.
      buf.putInt((int)voltage);
    }
    @Override public void get(ByteBuffer buf) {
      // The mask reads the value as unsigned, so 0xFFFFFFFF gives 4294967295.
      voltage = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Binds SetReboot to DEVICE_SET_REBOOT; the request is its type alone.
   */
  public static final class SetRebootMessage extends Message {
    private final SetReboot payload;
    public SetRebootMessage() { this(null); }
    public SetRebootMessage(SetReboot payload) {
      this.payload = (payload == null) ? new SetReboot() : payload;
    }
    @Override
    public SetReboot getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_REBOOT;
    }
  }

  /**
   * Asks the device to reboot.
   */
  public static final class SetReboot extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public SetReboot() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing; the payload adds zero bytes.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetFactoryTestMode to DEVICE_SET_FACTORY_TEST_MODE with no payload fields.
   */
  public static final class SetFactoryTestModeMessage extends Message {
    private final SetFactoryTestMode payload;
    public SetFactoryTestModeMessage() { this(null); }
    public SetFactoryTestModeMessage(SetFactoryTestMode payload) {
      this.payload = (payload == null) ? new SetFactoryTestMode() : payload;
    }
    @Override
    public SetFactoryTestMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_FACTORY_TEST_MODE;
    }
  }

  /**
   * Turns factory test mode on.
   */
  public static final class SetFactoryTestMode extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public SetFactoryTestMode() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Nothing to write.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds DisableFactoryTestMode to DEVICE_DISABLE_FACTORY_TEST_MODE. Like the set request it
   * carries no payload, so the two differ only by type.
   */
  public static final class DisableFactoryTestModeMessage extends Message {
    private final DisableFactoryTestMode payload;
    public DisableFactoryTestModeMessage() { this(null); }
    public DisableFactoryTestModeMessage(DisableFactoryTestMode payload) {
      this.payload = (payload == null) ? new DisableFactoryTestMode() : payload;
    }
    @Override
    public DisableFactoryTestMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_DISABLE_FACTORY_TEST_MODE;
    }
  }

  /**
   * Turns factory test mode off.
   */
  public static final class DisableFactoryTestMode extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public DisableFactoryTestMode() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateFactoryTestMode to DEVICE_STATE_FACTORY_TEST_MODE; its payload exposes no mode
   * value after get.
   */
  public static final class StateFactoryTestModeMessage extends Message {
    private final StateFactoryTestMode payload;
    public StateFactoryTestModeMessage() { this(null); }
    public StateFactoryTestModeMessage(StateFactoryTestMode payload) {
      this.payload = (payload == null) ? new StateFactoryTestMode() : payload;
    }
    @Override
    public StateFactoryTestMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_FACTORY_TEST_MODE;
    }
  }

  /**
   * Reply carrying the factory test mode state.
   */
  public static final class StateFactoryTestMode extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public StateFactoryTestMode() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing, so an encoded reply carries no mode.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateSite to DEVICE_STATE_SITE; get fills the default payload's site array in place.
   */
  public static final class StateSiteMessage extends Message {
    private final StateSite payload;
    public StateSiteMessage() { this(null); }
    public StateSiteMessage(StateSite payload) {
      this.payload = (payload == null) ? new StateSite() : payload;
    }
    @Override
    public StateSite getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_SITE;
    }
  }

  /**
   * Codifies the site of the device.
   */
  public static final class StateSite extends Structle {
    public static final int SITE_SIZE = Protocol.FrameAddress.SITE_SIZE;
    /**
     * A single 6-byte site, the same width as the header's site field.
     */
    public static final int SIZE = SITE_SIZE;
    /**
     * Its length is fixed at SITE_SIZE by the constructors and the field is never reassigned, so
     * put and get always move SIZE bytes.
     */
    private byte[] site;
    /**
     * The site buffer is allocated so get can fill it in place.
     */
    public StateSite() { site = new byte[SITE_SIZE]; }
    /**
     * Arrays.copyOf pads a short array with trailing zero bytes and drops the extra bytes of a
     * long one.
     */
    public StateSite(byte[] site) {
      // A site of the wrong length is copied to exactly 6 bytes, and a 6-byte array is
      // kept by reference. A null site throws NullPointerException here.
      this.site = (site.length != SITE_SIZE) ? Arrays.copyOf(site, SITE_SIZE) : site;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getSite() { return site; }
    /**
     * %s on the array prints its type and identity hash, not the site bytes.
     */
    @Override public String toString() { return String.format("[%s]", (Object) site); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      buf.put(site);
    }
    /**
     * Overwrites the same array, so a reference from getSite sees each new read.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(site);
    }
  }

  /**
   * Binds StateReboot to DEVICE_STATE_REBOOT; the reply has no payload fields.
   */
  public static final class StateRebootMessage extends Message {
    private final StateReboot payload;
    public StateRebootMessage() { this(null); }
    public StateRebootMessage(StateReboot payload) {
      this.payload = (payload == null) ? new StateReboot() : payload;
    }
    @Override
    public StateReboot getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_REBOOT;
    }
  }

  /**
   * Reply to a reboot request.
   */
  public static final class StateReboot extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public StateReboot() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetPanGateway to DEVICE_SET_PAN_GATEWAY; the payload is a single flag byte.
   */
  public static final class SetPanGatewayMessage extends Message {
    private final SetPanGateway payload;
    public SetPanGatewayMessage() { this(null); }
    public SetPanGatewayMessage(SetPanGateway payload) {
      this.payload = (payload == null) ? new SetPanGateway() : payload;
    }
    @Override
    public SetPanGateway getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_PAN_GATEWAY;
    }
  }

  /**
   * Turns the PAN gateway on or off.
   */
  public static final class SetPanGateway extends Structle {
    /**
     * One byte: 1 when enabled, 0 otherwise.
     */
    public static final int SIZE = 1;
    /**
     * False by default, so a default payload sends byte 0.
     */
    private boolean enable;
    public SetPanGateway() {}
    public SetPanGateway(boolean enable) {
      this.enable = enable;
    }
    public boolean getEnable() { return enable; }
    @Override public String toString() { return String.format("[%b]", enable); }
    @Override public int getSize() { return SIZE; }
    /**
     * Only 1 or 0 goes out, so a byte of 2 read by get and written back becomes 1.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(enable ? (byte)1 : (byte)0);
    }
    @Override public void get(ByteBuffer buf) {
      // Any nonzero byte reads as true.
      enable = (buf.get() != (byte)0);
    }
  }

  /**
   * Binds Acknowledgement to DEVICE_ACKNOWLEDGEMENT; the payload adds no bytes.
   */
  public static final class AcknowledgementMessage extends Message {
    private final Acknowledgement payload;
    public AcknowledgementMessage() { this(null); }
    public AcknowledgementMessage(Acknowledgement payload) {
      this.payload = (payload == null) ? new Acknowledgement() : payload;
    }
    @Override
    public Acknowledgement getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_ACKNOWLEDGEMENT;
    }
  }

  /**
   * Acknowledges a message; everything is in the header.
   */
  public static final class Acknowledgement extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public Acknowledgement() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    /**
     * Reads nothing, so the position is unchanged after decoding.
     */
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetFactoryReset to DEVICE_SET_FACTORY_RESET; the request has no payload.
   */
  public static final class SetFactoryResetMessage extends Message {
    private final SetFactoryReset payload;
    public SetFactoryResetMessage() { this(null); }
    public SetFactoryResetMessage(SetFactoryReset payload) {
      this.payload = (payload == null) ? new SetFactoryReset() : payload;
    }
    @Override
    public SetFactoryReset getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_FACTORY_RESET;
    }
  }

  /**
   * Asks the device to reset to factory settings.
   */
  public static final class SetFactoryReset extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public SetFactoryReset() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * No payload to write.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateFactoryReset to DEVICE_STATE_FACTORY_RESET; the reply carries no fields.
   */
  public static final class StateFactoryResetMessage extends Message {
    private final StateFactoryReset payload;
    public StateFactoryResetMessage() { this(null); }
    public StateFactoryResetMessage(StateFactoryReset payload) {
      this.payload = (payload == null) ? new StateFactoryReset() : payload;
    }
    @Override
    public StateFactoryReset getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_FACTORY_RESET;
    }
  }

  /**
   * Reply to a factory reset request.
   */
  public static final class StateFactoryReset extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public StateFactoryReset() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds GetLocation to DEVICE_GET_LOCATION with an empty payload.
   */
  public static final class GetLocationMessage extends Message {
    private final GetLocation payload;
    public GetLocationMessage() { this(null); }
    public GetLocationMessage(GetLocation payload) {
      this.payload = (payload == null) ? new GetLocation() : payload;
    }
    @Override
    public GetLocation getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_LOCATION;
    }
  }

  /**
   * Requests the location of the device.
   */
  public static final class GetLocation extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetLocation() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetLocation to DEVICE_SET_LOCATION; the 56-byte payload carries a location id, its label
   * and updatedAt.
   */
  public static final class SetLocationMessage extends Message {
    private final SetLocation payload;
    public SetLocationMessage() { this(null); }
    public SetLocationMessage(SetLocation payload) {
      this.payload = (payload == null) ? new SetLocation() : payload;
    }
    @Override
    public SetLocation getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_LOCATION;
    }
  }

  /**
   * Sets the location id, label and update time of the device.
   */
  public static final class SetLocation extends Structle {
    public static final int ID_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * A 16-byte location id, a 32-byte label and an 8-byte updatedAt, so 56.
     */
    public static final int SIZE = ID_SIZE + LABEL_MAX_LENGTH + 8;
    /**
     * Always ID_SIZE long, because the constructors enforce it and nothing else reassigns the
     * field; get fills it in place.
     */
    private byte[] location;
    private String label;
    /**
     * A raw signed 64-bit value; zero in a default payload.
     */
    private long updatedAt;
    /**
     * The location id is sixteen zero bytes and the label is empty, so put sends an all-zero
     * payload.
     */
    public SetLocation() { location = new byte[ID_SIZE]; label = ""; }
    /**
     * Following Arrays.copyOf, a 10-byte id gains six trailing zero bytes and a 20-byte id keeps
     * its first 16.
     */
    public SetLocation(byte[] location, String label, long updatedAt) {
      // An id of the wrong length is copied to exactly 16 bytes, and a 16-byte array is
      // kept by reference. A null id throws NullPointerException here.
      this.location = (location.length != ID_SIZE) ? Arrays.copyOf(location, ID_SIZE) : location;
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
      this.updatedAt = updatedAt;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getLocation() { return location; }
    public String getLabel() { return label; }
    public long getUpdatedAt() { return updatedAt; }
    /**
     * location is a byte array passed as one argument, so %s prints its type and identity hash
     * rather than the id bytes.
     */
    @Override public String toString() { return String.format("[%s, %s, %d]", location, label, updatedAt); }
    @Override public int getSize() { return SIZE; }
    /**
     * The layout is id, then label, then updatedAt. The id's fixed length keeps the label field at
     * offset 16 and updatedAt at 48.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(location);
      putString(buf, LABEL_MAX_LENGTH, label);
      // updatedAt is sent as a full signed 64-bit value.
      buf.putLong(updatedAt);
    }
    /**
     * Fills location in place, then replaces label and updatedAt, so earlier getLocation
     * references see the new id.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(location);
      label = getString(buf, LABEL_MAX_LENGTH);
      updatedAt = buf.getLong();
    }
  }

  /**
   * Binds StateLocation to DEVICE_STATE_LOCATION; get fills id, label and updatedAt from 56 bytes.
   */
  public static final class StateLocationMessage extends Message {
    private final StateLocation payload;
    public StateLocationMessage() { this(null); }
    public StateLocationMessage(StateLocation payload) {
      this.payload = (payload == null) ? new StateLocation() : payload;
    }
    @Override
    public StateLocation getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_LOCATION;
    }
  }

  /**
   * Codifies the location id, label and update time of the device.
   */
  public static final class StateLocation extends Structle {
    public static final int ID_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * A 16-byte location id, a 32-byte label and an 8-byte updatedAt, so 56.
     */
    public static final int SIZE = ID_SIZE + LABEL_MAX_LENGTH + 8;
    /**
     * Fixed at ID_SIZE bytes. When the caller passed in a 16-byte array, that array is shared, so
     * get overwrites the caller's copy.
     */
    private byte[] location;
    private String label;
    private long updatedAt;
    /**
     * The location id is sixteen zero bytes and the label is empty, so put sends an all-zero
     * payload.
     */
    public StateLocation() { location = new byte[ID_SIZE]; label = ""; }
    /**
     * A 40-char label keeps its first 32 chars, and a 3-byte id becomes 16 bytes with 13 trailing
     * zeros.
     */
    public StateLocation(byte[] location, String label, long updatedAt) {
      // An id of the wrong length is copied to exactly 16 bytes, and a 16-byte array is
      // kept by reference. A null id throws NullPointerException here.
      this.location = (location.length != ID_SIZE) ? Arrays.copyOf(location, ID_SIZE) : location;
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
      this.updatedAt = updatedAt;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getLocation() { return location; }
    public String getLabel() { return label; }
    public long getUpdatedAt() { return updatedAt; }
    /**
     * %s prints the id array by its type and identity hash, not by its content.
     */
    @Override public String toString() { return String.format("[%s, %s, %d]", location, label, updatedAt); }
    @Override public int getSize() { return SIZE; }
    /**
     * Places the id at offset 0, the label field at 16 and updatedAt at 48 within the payload.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(location);
      putString(buf, LABEL_MAX_LENGTH, label);
      // updatedAt is sent as a full signed 64-bit value.
      buf.putLong(updatedAt);
    }
    /**
     * Reads in put's order. If fewer than 56 bytes remain, fields read before the shortfall keep
     * their new values.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(location);
      label = getString(buf, LABEL_MAX_LENGTH);
      updatedAt = buf.getLong();
    }
  }

  /**
   * Binds GetGroup to DEVICE_GET_GROUP; the request has no payload.
   */
  public static final class GetGroupMessage extends Message {
    private final GetGroup payload;
    public GetGroupMessage() { this(null); }
    public GetGroupMessage(GetGroup payload) {
      this.payload = (payload == null) ? new GetGroup() : payload;
    }
    @Override
    public GetGroup getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_GROUP;
    }
  }

  /**
   * Requests the group of the device.
   */
  public static final class GetGroup extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetGroup() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetGroup to DEVICE_SET_GROUP; the 56-byte payload carries a group id, its label and
   * updatedAt.
   */
  public static final class SetGroupMessage extends Message {
    private final SetGroup payload;
    public SetGroupMessage() { this(null); }
    public SetGroupMessage(SetGroup payload) {
      this.payload = (payload == null) ? new SetGroup() : payload;
    }
    @Override
    public SetGroup getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_GROUP;
    }
  }

  /**
   * Sets the group id, label and update time of the device.
   */
  public static final class SetGroup extends Structle {
    public static final int ID_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * A 16-byte group id, a 32-byte label and an 8-byte updatedAt, so 56.
     */
    public static final int SIZE = ID_SIZE + LABEL_MAX_LENGTH + 8;
    /**
     * Held at ID_SIZE bytes by the constructors; get writes into this same array.
     */
    private byte[] group;
    private String label;
    private long updatedAt;
    /**
     * The group id is sixteen zero bytes and the label is empty, so put sends an all-zero
     * payload.
     */
    public SetGroup() { group = new byte[ID_SIZE]; label = ""; }
    /**
     * An 18-byte id keeps bytes 0 to 15 and loses the last two. An id of exactly 16 bytes is
     * shared, so later edits by the caller change what put sends.
     */
    public SetGroup(byte[] group, String label, long updatedAt) {
      // An id of the wrong length is copied to exactly 16 bytes, and a 16-byte array is
      // kept by reference. A null id throws NullPointerException here.
      this.group = (group.length != ID_SIZE) ? Arrays.copyOf(group, ID_SIZE) : group;
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
      this.updatedAt = updatedAt;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getGroup() { return group; }
    public String getLabel() { return label; }
    public long getUpdatedAt() { return updatedAt; }
    /**
     * The group array prints as its type and identity hash, not its bytes.
     */
    @Override public String toString() { return String.format("[%s, %s, %d]", group, label, updatedAt); }
    @Override public int getSize() { return SIZE; }
    /**
     * The field order is the wire layout: id at offset 0, label at 16, updatedAt at 48.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(group);
      putString(buf, LABEL_MAX_LENGTH, label);
      // updatedAt is sent as a full signed 64-bit value.
      buf.putLong(updatedAt);
    }
    /**
     * Overwrites group in place before replacing label and updatedAt.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(group);
      label = getString(buf, LABEL_MAX_LENGTH);
      updatedAt = buf.getLong();
    }
  }

  /**
   * Binds StateGroup to DEVICE_STATE_GROUP; get fills a group id, a label and updatedAt.
   */
  public static final class StateGroupMessage extends Message {
    private final StateGroup payload;
    public StateGroupMessage() { this(null); }
    public StateGroupMessage(StateGroup payload) {
      this.payload = (payload == null) ? new StateGroup() : payload;
    }
    @Override
    public StateGroup getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_GROUP;
    }
  }

  /**
   * Codifies the group id, label and update time of the device.
   */
  public static final class StateGroup extends Structle {
    public static final int ID_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * A 16-byte group id, a 32-byte label and an 8-byte updatedAt, so 56.
     */
    public static final int SIZE = ID_SIZE + LABEL_MAX_LENGTH + 8;
    /**
     * Always 16 bytes; a default payload starts all zero until get fills it.
     */
    private byte[] group;
    private String label;
    private long updatedAt;
    /**
     * The group id is sixteen zero bytes and the label is empty, so put sends an all-zero
     * payload.
     */
    public StateGroup() { group = new byte[ID_SIZE]; label = ""; }
    /**
     * A 33-char label loses its last char, and a short id is zero-padded to 16 bytes.
     */
    public StateGroup(byte[] group, String label, long updatedAt) {
      // An id of the wrong length is copied to exactly 16 bytes, and a 16-byte array is
      // kept by reference. A null id throws NullPointerException here.
      this.group = (group.length != ID_SIZE) ? Arrays.copyOf(group, ID_SIZE) : group;
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
      this.updatedAt = updatedAt;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getGroup() { return group; }
    public String getLabel() { return label; }
    public long getUpdatedAt() { return updatedAt; }
    /**
     * The byte array prints by its type and identity hash, not its content.
     */
    @Override public String toString() { return String.format("[%s, %s, %d]", group, label, updatedAt); }
    @Override public int getSize() { return SIZE; }
    /**
     * Must write in the order get reads: id, label, updatedAt.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(group);
      putString(buf, LABEL_MAX_LENGTH, label);
      // updatedAt is sent as a full signed 64-bit value.
      buf.putLong(updatedAt);
    }
    /**
     * Throws on a short buffer, and fields read before the failing read keep their new values.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(group);
      label = getString(buf, LABEL_MAX_LENGTH);
      updatedAt = buf.getLong();
    }
  }

  /**
   * Binds GetOwner to DEVICE_GET_OWNER; the request has no payload.
   */
  public static final class GetOwnerMessage extends Message {
    private final GetOwner payload;
    public GetOwnerMessage() { this(null); }
    public GetOwnerMessage(GetOwner payload) {
      this.payload = (payload == null) ? new GetOwner() : payload;
    }
    @Override
    public GetOwner getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_OWNER;
    }
  }

  /**
   * Requests the owner of the device.
   */
  public static final class GetOwner extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetOwner() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetOwner to DEVICE_SET_OWNER; the 56-byte payload holds an owner id, a label and
   * updatedAt.
   */
  public static final class SetOwnerMessage extends Message {
    private final SetOwner payload;
    public SetOwnerMessage() { this(null); }
    public SetOwnerMessage(SetOwner payload) {
      this.payload = (payload == null) ? new SetOwner() : payload;
    }
    @Override
    public SetOwner getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_OWNER;
    }
  }

  /**
   * Sets the owner id, label and update time of the device.
   */
  public static final class SetOwner extends Structle {
    public static final int ID_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * A 16-byte owner id, a 32-byte label and an 8-byte updatedAt, so 56.
     */
    public static final int SIZE = ID_SIZE + LABEL_MAX_LENGTH + 8;
    /**
     * Exactly ID_SIZE bytes. It may be the caller's own array when one of that length was passed
     * in.
     */
    private byte[] owner;
    private String label;
    private long updatedAt;
    /**
     * The owner id is sixteen zero bytes and the label is empty, so put sends an all-zero
     * payload.
     */
    public SetOwner() { owner = new byte[ID_SIZE]; label = ""; }
    /**
     * A 12-byte owner id gains four trailing zero bytes; updatedAt is stored unchanged.
     */
    public SetOwner(byte[] owner, String label, long updatedAt) {
      // An id of the wrong length is copied to exactly 16 bytes, and a 16-byte array is
      // kept by reference. A null id throws NullPointerException here.
      this.owner = (owner.length != ID_SIZE) ? Arrays.copyOf(owner, ID_SIZE) : owner;
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
      this.updatedAt = updatedAt;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getOwner() { return owner; }
    public String getLabel() { return label; }
    public long getUpdatedAt() { return updatedAt; }
    /**
     * owner prints by its type and identity hash, not its 16 bytes.
     */
    @Override public String toString() { return String.format("[%s, %s, %d]", owner, label, updatedAt); }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes 16 id bytes, the fixed label field, then 8 bytes of updatedAt.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(owner);
      putString(buf, LABEL_MAX_LENGTH, label);
      // updatedAt is sent as a full signed 64-bit value.
      buf.putLong(updatedAt);
    }
    /**
     * Fills owner in place, so arrays obtained from getOwner see the id just read.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(owner);
      label = getString(buf, LABEL_MAX_LENGTH);
      updatedAt = buf.getLong();
    }
  }

  /**
   * Binds StateOwner to DEVICE_STATE_OWNER; get fills the owner id, label and updatedAt from 56
   * bytes.
   */
  public static final class StateOwnerMessage extends Message {
    private final StateOwner payload;
    public StateOwnerMessage() { this(null); }
    public StateOwnerMessage(StateOwner payload) {
      this.payload = (payload == null) ? new StateOwner() : payload;
    }
    @Override
    public StateOwner getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_OWNER;
    }
  }

  /**
   * Codifies the owner id, label and update time of the device.
   */
  public static final class StateOwner extends Structle {
    public static final int ID_SIZE = 16;
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * A 16-byte owner id, a 32-byte label and an 8-byte updatedAt, so 56.
     */
    public static final int SIZE = ID_SIZE + LABEL_MAX_LENGTH + 8;
    /**
     * Allocated once, filled in place by get, and never reassigned after construction.
     */
    private byte[] owner;
    private String label;
    private long updatedAt;
    /**
     * The owner id is sixteen zero bytes and the label is empty, so put sends an all-zero
     * payload.
     */
    public StateOwner() { owner = new byte[ID_SIZE]; label = ""; }
    /**
     * A 40-char label becomes its first 32 chars, and a 20-byte id keeps its first 16.
     */
    public StateOwner(byte[] owner, String label, long updatedAt) {
      // An id of the wrong length is copied to exactly 16 bytes, and a 16-byte array is
      // kept by reference. A null id throws NullPointerException here.
      this.owner = (owner.length != ID_SIZE) ? Arrays.copyOf(owner, ID_SIZE) : owner;
      // The label is cut to 32 chars. A null label throws NullPointerException here.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
      this.updatedAt = updatedAt;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getOwner() { return owner; }
    public String getLabel() { return label; }
    public long getUpdatedAt() { return updatedAt; }
    /**
     * %s on owner shows the array's type and identity hash, not the id.
     */
    @Override public String toString() { return String.format("[%s, %s, %d]", owner, label, updatedAt); }
    @Override public int getSize() { return SIZE; }
    /**
     * The id array's fixed length keeps updatedAt at offset 48.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(owner);
      putString(buf, LABEL_MAX_LENGTH, label);
      // updatedAt is sent as a full signed 64-bit value.
      buf.putLong(updatedAt);
    }
    /**
     * Reads the same three fields in put's order.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(owner);
      label = getString(buf, LABEL_MAX_LENGTH);
      updatedAt = buf.getLong();
    }
  }

  /**
   * Binds GetFactoryTestMode to DEVICE_GET_FACTORY_TEST_MODE; no payload bytes are carried.
   */
  public static final class GetFactoryTestModeMessage extends Message {
    private final GetFactoryTestMode payload;
    public GetFactoryTestModeMessage() { this(null); }
    public GetFactoryTestModeMessage(GetFactoryTestMode payload) {
      this.payload = (payload == null) ? new GetFactoryTestMode() : payload;
    }
    @Override
    public GetFactoryTestMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_FACTORY_TEST_MODE;
    }
  }

  /**
   * Requests the factory test mode state.
   */
  public static final class GetFactoryTestMode extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetFactoryTestMode() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds EchoRequest to DEVICE_ECHO_REQUEST; the 64-byte payload travels exactly as given.
   */
  public static final class EchoRequestMessage extends Message {
    private final EchoRequest payload;
    public EchoRequestMessage() { this(null); }
    public EchoRequestMessage(EchoRequest payload) {
      this.payload = (payload == null) ? new EchoRequest() : payload;
    }
    @Override
    public EchoRequest getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_ECHO_REQUEST;
    }
  }

  /**
   * Carries 64 bytes that the device answers with an EchoResponse.
   */
  public static final class EchoRequest extends Structle {
    public static final int PAYLOAD_SIZE = 64;
    /**
     * 64 raw payload bytes with no terminator or length prefix.
     */
    public static final int SIZE = PAYLOAD_SIZE;
    /**
     * Its length is fixed at PAYLOAD_SIZE, so put always writes 64 bytes and get always needs 64.
     */
    private byte[] payload;
    /**
     * The payload buffer is allocated so get can fill it in place.
     */
    public EchoRequest() { payload = new byte[PAYLOAD_SIZE]; }
    public EchoRequest(byte[] payload) {
      // Payload of the wrong length is copied to exactly 64 bytes: a shorter one gets
      // trailing zero bytes and a longer one keeps its first 64. A 64-byte array is kept
      // by reference. A null payload throws NullPointerException here.
      this.payload = (payload.length != PAYLOAD_SIZE) ? Arrays.copyOf(payload, PAYLOAD_SIZE) : payload;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getPayload() { return payload; }
    /**
     * Prints the array's type and identity hash, not the 64 bytes.
     */
    @Override public String toString() { return String.format("[%s]", (Object) payload); }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes the array as is, so a default payload sends 64 zero bytes.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(payload);
    }
    /**
     * Fills the same array in place, overwriting all 64 bytes.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(payload);
    }
  }

  /**
   * Binds EchoResponse to DEVICE_ECHO_RESPONSE; get fills 64 bytes into the default payload's
   * array.
   */
  public static final class EchoResponseMessage extends Message {
    private final EchoResponse payload;
    public EchoResponseMessage() { this(null); }
    public EchoResponseMessage(EchoResponse payload) {
      this.payload = (payload == null) ? new EchoResponse() : payload;
    }
    @Override
    public EchoResponse getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_ECHO_RESPONSE;
    }
  }

  /**
   * Carries the 64 bytes of an echo reply.
   */
  public static final class EchoResponse extends Structle {
    public static final int PAYLOAD_SIZE = 64;
    /**
     * 64 raw payload bytes with no terminator or length prefix.
     */
    public static final int SIZE = PAYLOAD_SIZE;
    /**
     * Sized to PAYLOAD_SIZE once and never replaced; get reuses it.
     */
    private byte[] payload;
    /**
     * The payload buffer is allocated so get can fill it in place.
     */
    public EchoResponse() { payload = new byte[PAYLOAD_SIZE]; }
    /**
     * A 10-byte argument becomes 64 bytes with 54 trailing zeros, and a 100-byte one keeps bytes 0
     * to 63.
     */
    public EchoResponse(byte[] payload) {
      // Payload of the wrong length is copied to exactly 64 bytes: a shorter one gets
      // trailing zero bytes and a longer one keeps its first 64. A 64-byte array is kept
      // by reference. A null payload throws NullPointerException here.
      this.payload = (payload.length != PAYLOAD_SIZE) ? Arrays.copyOf(payload, PAYLOAD_SIZE) : payload;
    }
    /**
     * Returns the internal array, so edits to it change the next put.
     */
    public byte[] getPayload() { return payload; }
    /**
     * Shows the array's type and identity hash, not its bytes.
     */
    @Override public String toString() { return String.format("[%s]", (Object) payload); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      buf.put(payload);
    }
    /**
     * Reads exactly 64 bytes. With fewer remaining it throws, and the array keeps its old
     * contents.
     */
    @Override public void get(ByteBuffer buf) {
      buf.get(payload);
    }
  }

  /**
   * Binds GetStatistic to DEVICE_GET_STATISTIC. The payload has no fields, so the request names no
   * statistic.
   */
  public static final class GetStatisticMessage extends Message {
    private final GetStatistic payload;
    public GetStatisticMessage() { this(null); }
    public GetStatisticMessage(GetStatistic payload) {
      this.payload = (payload == null) ? new GetStatistic() : payload;
    }
    @Override
    public GetStatistic getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_STATISTIC;
    }
  }

  /**
   * Requests a statistic.
   */
  public static final class GetStatistic extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public GetStatistic() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateStatistic to DEVICE_STATE_STATISTIC; no statistic value is exposed after get.
   */
  public static final class StateStatisticMessage extends Message {
    private final StateStatistic payload;
    public StateStatisticMessage() { this(null); }
    public StateStatisticMessage(StateStatistic payload) {
      this.payload = (payload == null) ? new StateStatistic() : payload;
    }
    @Override
    public StateStatistic getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_STATISTIC;
    }
  }

  /**
   * Reply carrying a statistic.
   */
  public static final class StateStatistic extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public StateStatistic() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds GetPowerLimitMode to DEVICE_GET_POWER_LIMIT_MODE; the request has no payload.
   */
  public static final class GetPowerLimitModeMessage extends Message {
    private final GetPowerLimitMode payload;
    public GetPowerLimitModeMessage() { this(null); }
    public GetPowerLimitModeMessage(GetPowerLimitMode payload) {
      this.payload = (payload == null) ? new GetPowerLimitMode() : payload;
    }
    @Override
    public GetPowerLimitMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_POWER_LIMIT_MODE;
    }
  }

  /**
   * Requests the power limit mode.
   */
  public static final class GetPowerLimitMode extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetPowerLimitMode() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetPowerLimitMode to DEVICE_SET_POWER_LIMIT_MODE; with no fields, no mode value is sent.
   */
  public static final class SetPowerLimitModeMessage extends Message {
    private final SetPowerLimitMode payload;
    public SetPowerLimitModeMessage() { this(null); }
    public SetPowerLimitModeMessage(SetPowerLimitMode payload) {
      this.payload = (payload == null) ? new SetPowerLimitMode() : payload;
    }
    @Override
    public SetPowerLimitMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_POWER_LIMIT_MODE;
    }
  }

  /**
   * Sets the power limit mode.
   */
  public static final class SetPowerLimitMode extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public SetPowerLimitMode() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StatePowerLimitMode to DEVICE_STATE_POWER_LIMIT_MODE; decoding exposes no mode.
   */
  public static final class StatePowerLimitModeMessage extends Message {
    private final StatePowerLimitMode payload;
    public StatePowerLimitModeMessage() { this(null); }
    public StatePowerLimitModeMessage(StatePowerLimitMode payload) {
      this.payload = (payload == null) ? new StatePowerLimitMode() : payload;
    }
    @Override
    public StatePowerLimitMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_POWER_LIMIT_MODE;
    }
  }

  /**
   * Reply carrying the power limit mode.
   */
  public static final class StatePowerLimitMode extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public StatePowerLimitMode() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds SetOemPageUpdate to DEVICE_SET_OEM_PAGE_UPDATE; the payload carries no page data.
   */
  public static final class SetOemPageUpdateMessage extends Message {
    private final SetOemPageUpdate payload;
    public SetOemPageUpdateMessage() { this(null); }
    public SetOemPageUpdateMessage(SetOemPageUpdate payload) {
      this.payload = (payload == null) ? new SetOemPageUpdate() : payload;
    }
    @Override
    public SetOemPageUpdate getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_SET_OEM_PAGE_UPDATE;
    }
  }

  /**
   * Sets an OEM page update.
   */
  public static final class SetOemPageUpdate extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public SetOemPageUpdate() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds GetOemPageUpdate to DEVICE_GET_OEM_PAGE_UPDATE; no payload bytes are carried.
   */
  public static final class GetOemPageUpdateMessage extends Message {
    private final GetOemPageUpdate payload;
    public GetOemPageUpdateMessage() { this(null); }
    public GetOemPageUpdateMessage(GetOemPageUpdate payload) {
      this.payload = (payload == null) ? new GetOemPageUpdate() : payload;
    }
    @Override
    public GetOemPageUpdate getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_GET_OEM_PAGE_UPDATE;
    }
  }

  /**
   * Requests the OEM page update state.
   */
  public static final class GetOemPageUpdate extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetOemPageUpdate() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Binds StateOemPageUpdate to DEVICE_STATE_OEM_PAGE_UPDATE; the reply exposes no fields.
   */
  public static final class StateOemPageUpdateMessage extends Message {
    private final StateOemPageUpdate payload;
    public StateOemPageUpdateMessage() { this(null); }
    public StateOemPageUpdateMessage(StateOemPageUpdate payload) {
      this.payload = (payload == null) ? new StateOemPageUpdate() : payload;
    }
    @Override
    public StateOemPageUpdate getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.DEVICE_STATE_OEM_PAGE_UPDATE;
    }
  }

  /**
   * Reply carrying the OEM page update state.
   */
  public static final class StateOemPageUpdate extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public StateOemPageUpdate() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes nothing.
     */
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * The services a device reports in StateService. Wire codes follow declaration order from 0.
   */
  public enum Service {
    UDP,
    OTA,
    OTA_EXCLUSIVE;
    /**
     * The codes are spelled out rather than taken from ordinal(), so adding or reordering
     * constants leaves existing codes alone, provided valueOf(int) is changed in step.
     */
    public int toInteger() {
      switch (this) {
        case UDP:
          return 0;
        case OTA:
          return 1;
        case OTA_EXCLUSIVE:
          return 2;
      }
      // Unreachable for the listed constants; the compiler needs a return after the switch.
      return 0;
    }
    /**
     * The code is sent as a single byte.
     */
    public void put(ByteBuffer buf) {
      // The cast keeps the low 8 bits; for codes 0 to 2 that is exactly the value.
      buf.put((byte)toInteger());
    }
    /**
     * Maps a wire code back to a constant. Codes outside 0 to 2 return null.
     */
    public static Service valueOf(int x) {
      // This overload takes an int, so the compiler-made valueOf(String) still looks constants up
      // by name. toInteger and this switch are inverses for 0 to 2.
      switch (x) {
        case 0:
          return UDP;
        case 1:
          return OTA;
        case 2:
          return OTA_EXCLUSIVE;
        default:
          return null;
      }
    }
    /**
     * Consumes exactly one byte whatever its value, so later fields stay aligned even when the
     * result is null.
     */
    public static Service get(ByteBuffer buf) {
      // buf.get() yields a signed byte, so bytes 0x80 to 0xFF arrive negative and map to null.
      return valueOf(buf.get());
    }
  }
}
