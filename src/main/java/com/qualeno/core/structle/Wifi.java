/*
 * Builds and parses the wifi part of a binary message set. Each *Message class pairs a Structle
 * payload with one Protocol.MessageType, and the payload's getSize, put and get define its fixed
 * byte layout; strings go through the inherited putString and getString at fixed widths. To send,
 * a caller fills a payload through its constructor and writes it with put. To receive, it can
 * start from a default message and call get on getPayload(), which overwrites the fields in place.
 * The enums Interface, Security and Status turn constants into one-byte codes, and turn unknown
 * codes back into null.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

/**
 * Holds the wifi message classes. Each payload's fields are written and read in declaration
 * order, and its SIZE is the byte count of that layout. put and get move the buffer position
 * forward and throw BufferOverflowException or BufferUnderflowException when fewer than getSize()
 * bytes remain.
 */
public class Wifi {
  /**
   * Private so this class is only a namespace and is never instantiated.
   */
  private Wifi() {}

  /**
   * Pairs a Get payload with its message type. The other Message classes below follow the same
   * pattern.
   */
  public static final class GetMessage extends Message {
    /**
     * Final and set once in the constructor, so a message keeps the same payload object for its
     * whole life; get on that object fills it in place rather than replacing it.
     */
    private final Get payload;
    /**
     * Delegates with null so the default branch below builds an empty Get; this lets a message be
     * made first and its payload filled later from a buffer.
     */
    public GetMessage() { this(null); }
    public GetMessage(Get payload) {
      // A null payload is replaced by a fresh default, so getPayload never returns null.
      this.payload = (payload == null) ? new Get() : payload;
    }
    @Override
    public Get getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      // Get and Set both have empty payloads, so this type is all that tells a GetMessage from a
      // SetMessage.
      return Protocol.MessageType.WIFI_GET;
    }
  }

  /**
   * Requests the wifi state, answered by State.
   */
  public static final class Get extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public Get() {}
    @Override public String toString() { return "[]"; }
    /**
     * Returns the static SIZE, 0, so a caller sizing a buffer from getSize reserves no payload
     * bytes.
     */
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Pairs the empty Set payload with WIFI_SET; building it with or without a payload gives an
   * equivalent message, since Set holds no state.
   */
  public static final class SetMessage extends Message {
    private final Set payload;
    public SetMessage() { this(null); }
    public SetMessage(Set payload) {
      this.payload = (payload == null) ? new Set() : payload;
    }
    @Override
    public Set getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.WIFI_SET;
    }
  }

  /**
   * Sets the wifi state.
   */
  public static final class Set extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public Set() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  public static final class StateMessage extends Message {
    /**
     * Unlike the empty payloads, this State has a mutable status, so calling get on getPayload()
     * changes what this message reports.
     */
    private final State payload;
    /**
     * Gives a State with no status, which suits receiving; put on that payload fails until get has
     * filled the status.
     */
    public StateMessage() { this(null); }
    public StateMessage(State payload) {
      this.payload = (payload == null) ? new State() : payload;
    }
    @Override
    public State getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.WIFI_STATE;
    }
  }

  /**
   * Codifies the wifi connection status.
   */
  public static final class State extends Structle {
    /**
     * A single 1-byte status code.
     */
    public static final int SIZE = 1;
    /**
     * Null until it is set, and null after reading a code that Status does not define.
     */
    private Status status;
    public State() {}
    /**
     * Accepts null without complaint; the check happens only later, when put dereferences status.
     */
    public State(Status status) {
      this.status = status;
    }
    public Status getStatus() { return status; }
    /**
     * A null status formats as "[null]", for example after reading an unknown code; a set one
     * shows its name, as in "[CONNECTED]".
     */
    @Override public String toString() { return String.format("[%s]", status); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // status must be set before writing. A null status throws NullPointerException.
      status.put(buf);
    }
    @Override public void get(ByteBuffer buf) {
      // Consumes exactly one byte whatever its value: byte 1 gives CONNECTED, while byte 3 gives
      // null and overwrites any status set before.
      status = Status.get(buf);
    }
  }

  public static final class GetAccessPointsMessage extends Message {
    private final GetAccessPoints payload;
    public GetAccessPointsMessage() { this(null); }
    public GetAccessPointsMessage(GetAccessPoints payload) {
      this.payload = (payload == null) ? new GetAccessPoints() : payload;
    }
    @Override
    public GetAccessPoints getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      // The reply arrives as a separate WIFI_STATE_ACCESS_POINTS message; nothing in this class
      // links the request to its answer.
      return Protocol.MessageType.WIFI_GET_ACCESS_POINTS;
    }
  }

  /**
   * Requests the access points the device can see, answered by StateAccessPoints.
   */
  public static final class GetAccessPoints extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetAccessPoints() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  public static final class SetAccessPointMessage extends Message {
    private final SetAccessPoint payload;
    public SetAccessPointMessage() { this(null); }
    public SetAccessPointMessage(SetAccessPoint payload) {
      // The default SetAccessPoint has an empty ssid and password but a null iface and security,
      // so this message's payload cannot be written until get has filled it.
      this.payload = (payload == null) ? new SetAccessPoint() : payload;
    }
    @Override
    public SetAccessPoint getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.WIFI_SET_ACCESS_POINT;
    }
  }

  /**
   * Sets the access point that the given interface joins, with its password and security.
   */
  public static final class SetAccessPoint extends Structle {
    /**
     * Serves twice: as the char cap that the constructor applies and as the fixed width passed to
     * putString and getString.
     */
    public static final int SSID_MAX_LENGTH = 32;
    /**
     * Likewise the password char cap and its fixed field width; changing it changes SIZE and so
     * the whole byte layout.
     */
    public static final int PASSWORD_MAX_LENGTH = 64;
    /**
     * A 1-byte interface, a 32-byte ssid, a 64-byte password and a 1-byte security code, so 98.
     */
    public static final int SIZE = 1 + SSID_MAX_LENGTH + PASSWORD_MAX_LENGTH + 1;
    /**
     * Null until it is set, and null after reading a code that Interface does not define.
     */
    private Interface iface;
    /**
     * Not null after either constructor: the default one sets "", and the other throws before it
     * could store a null.
     */
    private String ssid;
    /**
     * Not null after either constructor; unlike ssid, a null argument is turned into "" rather
     * than rejected.
     */
    private String password;
    private Security security;
    /**
     * ssid and password start empty rather than null; iface and security stay null until set or read.
     */
    public SetAccessPoint() { ssid = ""; password = ""; }
    /**
     * iface and security are stored unchecked and may be null; only ssid and password are
     * normalised here.
     */
    public SetAccessPoint(Interface iface, String ssid, String password, Security security) {
      this.iface = iface;
      // The ssid is cut to 32 chars. A null ssid throws NullPointerException here.
      this.ssid = (ssid.length() > SSID_MAX_LENGTH) ? ssid.substring(0, SSID_MAX_LENGTH) : ssid;
      // A null password, as for an open network, is sent as 64 zero bytes. A longer
      // password is cut to 64 chars.
      this.password = (password == null) ? "" : (password.length() > PASSWORD_MAX_LENGTH) ? password.substring(0, PASSWORD_MAX_LENGTH) : password;
      this.security = security;
    }
    public Interface getInterface() { return iface; }
    public String getSsid() { return ssid; }
    /**
     * Returns "" both for a default instance and for one built with a null password, never null
     * from either constructor.
     */
    public String getPassword() { return password; }
    public Security getSecurity() { return security; }
    @Override public String toString() { return String.format("[%s, %s, %s, %s]", iface, ssid, password, security); }
    @Override public int getSize() { return SIZE; }
    /**
     * The four writes total SIZE bytes in the order get reads them; changing the order or a field
     * width on one side alone shifts every later field.
     */
    @Override public void put(ByteBuffer buf) {
      // iface and security must be set before writing; a null one throws
      // NullPointerException.
      iface.put(buf);
      putString(buf, SSID_MAX_LENGTH, ssid);
      putString(buf, PASSWORD_MAX_LENGTH, password);
      security.put(buf);
    }
    @Override public void get(ByteBuffer buf) {
      // An unknown interface byte yields null but still consumes one byte, so ssid and password
      // are read from the right offsets. Each read replaces its field, so a reused object keeps
      // nothing from before.
      iface = Interface.get(buf);
      ssid = getString(buf, SSID_MAX_LENGTH);
      password = getString(buf, PASSWORD_MAX_LENGTH);
      // Reads the last of the 98 bytes: 5 gives WPA2_AES_PSK and 9 gives null.
      security = Security.get(buf);
    }
  }

  public static final class StateAccessPointsMessage extends Message {
    private final StateAccessPoints payload;
    public StateAccessPointsMessage() { this(null); }
    public StateAccessPointsMessage(StateAccessPoints payload) {
      this.payload = (payload == null) ? new StateAccessPoints() : payload;
    }
    @Override
    public StateAccessPoints getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.WIFI_STATE_ACCESS_POINTS;
    }
  }

  /**
   * Codifies one access point that the device can see.
   */
  public static final class StateAccessPoints extends Structle {
    /**
     * Its own copy of the ssid width, equal to SetAccessPoint.SSID_MAX_LENGTH but not tied to it;
     * changing one leaves the other layout as it was.
     */
    public static final int SSID_MAX_LENGTH = 32;
    /**
     * A 1-byte interface, a 32-byte ssid and a 1-byte security code, so 34.
     */
    public static final int SIZE = 1 + SSID_MAX_LENGTH + 1;
    /**
     * Null until it is set, and null after reading a code that Interface does not define.
     */
    private Interface iface;
    private String ssid;
    private Security security;
    /**
     * ssid starts empty rather than null; iface and security stay null until set or read.
     */
    public StateAccessPoints() { ssid = ""; }
    /**
     * iface and security are stored unchecked and may be null; only ssid is cut, so a 40-char ssid
     * keeps its first 32 chars.
     */
    public StateAccessPoints(Interface iface, String ssid, Security security) {
      this.iface = iface;
      // The ssid is cut to 32 chars. A null ssid throws NullPointerException here.
      this.ssid = (ssid.length() > SSID_MAX_LENGTH) ? ssid.substring(0, SSID_MAX_LENGTH) : ssid;
      this.security = security;
    }
    public Interface getInterface() { return iface; }
    public String getSsid() { return ssid; }
    public Security getSecurity() { return security; }
    @Override public String toString() { return String.format("[%s, %s, %s]", iface, ssid, security); }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes 34 bytes, the SetAccessPoint layout without the password, in the same order that get
     * reads them.
     */
    @Override public void put(ByteBuffer buf) {
      // iface and security must be set before writing; a null one throws
      // NullPointerException.
      iface.put(buf);
      putString(buf, SSID_MAX_LENGTH, ssid);
      security.put(buf);
    }
    /**
     * As in SetAccessPoint.get, an unknown code still consumes its byte, so the ssid stays at
     * offsets 1 to 32 and security at 33.
     */
    @Override public void get(ByteBuffer buf) {
      iface = Interface.get(buf);
      ssid = getString(buf, SSID_MAX_LENGTH);
      security = Security.get(buf);
    }
  }

  public static final class GetAccessPointMessage extends Message {
    private final GetAccessPoint payload;
    public GetAccessPointMessage() { this(null); }
    public GetAccessPointMessage(GetAccessPoint payload) {
      this.payload = (payload == null) ? new GetAccessPoint() : payload;
    }
    @Override
    public GetAccessPoint getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.WIFI_GET_ACCESS_POINT;
    }
  }

  /**
   * Requests the access point the device is set to join, answered by StateAccessPoint.
   */
  public static final class GetAccessPoint extends Structle {
    /**
     * Empty payload; only the message type is sent.
     */
    public static final int SIZE = 0;
    public GetAccessPoint() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  public static final class StateAccessPointMessage extends Message {
    private final StateAccessPoint payload;
    public StateAccessPointMessage() { this(null); }
    public StateAccessPointMessage(StateAccessPoint payload) {
      this.payload = (payload == null) ? new StateAccessPoint() : payload;
    }
    @Override
    public StateAccessPoint getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      // This type is the only thing separating this message from StateAccessPointsMessage, since
      // both payloads share one 34-byte layout.
      return Protocol.MessageType.WIFI_STATE_ACCESS_POINT;
    }
  }

  /**
   * Codifies the access point that an interface is set to join.
   */
  public static final class StateAccessPoint extends Structle {
    /**
     * Also 32 and separate from the other classes' constants; StateAccessPoint and
     * StateAccessPoints share a layout only while these values match.
     */
    public static final int SSID_MAX_LENGTH = 32;
    /**
     * A 1-byte interface, a 32-byte ssid and a 1-byte security code, so 34.
     */
    public static final int SIZE = 1 + SSID_MAX_LENGTH + 1;
    /**
     * Null until it is set, and null after reading a code that Interface does not define.
     */
    private Interface iface;
    private String ssid;
    private Security security;
    /**
     * ssid starts empty rather than null; iface and security stay null until set or read.
     */
    public StateAccessPoint() { ssid = ""; }
    public StateAccessPoint(Interface iface, String ssid, Security security) {
      this.iface = iface;
      // The ssid is cut to 32 chars. A null ssid throws NullPointerException here.
      this.ssid = (ssid.length() > SSID_MAX_LENGTH) ? ssid.substring(0, SSID_MAX_LENGTH) : ssid;
      this.security = security;
    }
    public Interface getInterface() { return iface; }
    public String getSsid() { return ssid; }
    public Security getSecurity() { return security; }
    @Override public String toString() { return String.format("[%s, %s, %s]", iface, ssid, security); }
    @Override public int getSize() { return SIZE; }
    /**
     * Writes bytes 0, 1 to 32, and 33 of the 34-byte payload; get reads them back in this order.
     */
    @Override public void put(ByteBuffer buf) {
      // iface and security must be set before writing; a null one throws
      // NullPointerException.
      iface.put(buf);
      putString(buf, SSID_MAX_LENGTH, ssid);
      security.put(buf);
    }
    @Override public void get(ByteBuffer buf) {
      // Byte 0 picks the interface: 0 gives STATION, and any other value gives null.
      iface = Interface.get(buf);
      ssid = getString(buf, SSID_MAX_LENGTH);
      security = Security.get(buf);
    }
  }

  public static final class SetAccessPointBroadcastMessage extends Message {
    private final SetAccessPointBroadcast payload;
    public SetAccessPointBroadcastMessage() { this(null); }
    public SetAccessPointBroadcastMessage(SetAccessPointBroadcast payload) {
      this.payload = (payload == null) ? new SetAccessPointBroadcast() : payload;
    }
    @Override
    public SetAccessPointBroadcast getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.WIFI_SET_ACCESS_POINT_BROADCAST;
    }
  }

  /**
   * Sets the access point broadcast.
   */
  public static final class SetAccessPointBroadcast extends Structle {
    /**
     * No payload fields are defined for this type, so put writes nothing and get reads
     * nothing. Bytes that follow the header are left unread.
     */
    public static final int SIZE = 0;
    public SetAccessPointBroadcast() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * The wifi interface a message applies to. Wire codes follow declaration order from 0.
   */
  public enum Interface {
    /**
     * The only constant, so 0 is the only interface code that reads back as non-null.
     */
    STATION;
    public int toInteger() {
      switch (this) {
        case STATION:
          return 0;
      }
      // Unreachable for the listed constants; the compiler needs a return after the switch.
      return 0;
    }
    /**
     * The code is sent as a single byte.
     */
    public void put(ByteBuffer buf) {
      // Writes one zero byte for STATION; codes must stay within 0 to 127 for get, which reads
      // signed bytes, to map them back.
      buf.put((byte)toInteger());
    }
    /**
     * Maps a wire code back to a constant. Codes outside 0 to 0 return null.
     */
    public static Interface valueOf(int x) {
      // Overloads the enum's built-in valueOf(String), which looks up by name; this one looks up
      // by wire code, so valueOf(0) gives STATION.
      switch (x) {
        case 0:
          return STATION;
        default:
          return null;
      }
    }
    /**
     * Consumes one byte even when the code maps to null.
     */
    public static Interface get(ByteBuffer buf) {
      // buf.get() yields a signed byte, so bytes 0x80 to 0xFF arrive negative and map to null.
      return valueOf(buf.get());
    }
  }

  /**
   * The security of an access point. Wire codes follow declaration order from 0. UNKNOWN comes
   * first, and the pickers offer every constant after it.
   */
  public enum Security {
    /**
     * Code 0, so a zeroed security byte reads back as UNKNOWN rather than null.
     */
    UNKNOWN,
    OPEN,
    WEP_PSK,
    WPA_TKIP_PSK,
    WPA_AES_PSK,
    WPA2_AES_PSK,
    WPA2_TKIP_PSK,
    WPA2_MIXED_PSK;
    /**
     * Codes equal ordinal() today, but the explicit switch keeps them fixed even if constants are
     * reordered.
     */
    public int toInteger() {
      switch (this) {
        case UNKNOWN:
          return 0;
        case OPEN:
          return 1;
        case WEP_PSK:
          return 2;
        case WPA_TKIP_PSK:
          return 3;
        case WPA_AES_PSK:
          return 4;
        case WPA2_AES_PSK:
          return 5;
        case WPA2_TKIP_PSK:
          return 6;
        case WPA2_MIXED_PSK:
          return 7;
      }
      // Unreachable for the listed constants; the compiler needs a return after the switch.
      return 0;
    }
    /**
     * The code is sent as a single byte.
     */
    public void put(ByteBuffer buf) {
      buf.put((byte)toInteger());
    }
    /**
     * Maps a wire code back to a constant. Codes outside 0 to 7 return null.
     */
    public static Security valueOf(int x) {
      // For example, 7 gives WPA2_MIXED_PSK and 8 gives null.
      switch (x) {
        case 0:
          return UNKNOWN;
        case 1:
          return OPEN;
        case 2:
          return WEP_PSK;
        case 3:
          return WPA_TKIP_PSK;
        case 4:
          return WPA_AES_PSK;
        case 5:
          return WPA2_AES_PSK;
        case 6:
          return WPA2_TKIP_PSK;
        case 7:
          return WPA2_MIXED_PSK;
        default:
          return null;
      }
    }
    public static Security get(ByteBuffer buf) {
      // buf.get() yields a signed byte, so bytes 0x80 to 0xFF arrive negative and map to null.
      return valueOf(buf.get());
    }
  }

  /**
   * The wifi connection status. Wire codes follow declaration order from 0.
   */
  public enum Status {
    /**
     * Code 0, so a zero status byte reads as CONNECTING, not as null.
     */
    CONNECTING,
    CONNECTED,
    FAILED;
    public int toInteger() {
      switch (this) {
        case CONNECTING:
          return 0;
        case CONNECTED:
          return 1;
        case FAILED:
          return 2;
      }
      // Unreachable for the listed constants; the compiler needs a return after the switch.
      return 0;
    }
    /**
     * The code is sent as a single byte.
     */
    public void put(ByteBuffer buf) {
      buf.put((byte)toInteger());
    }
    /**
     * Maps a wire code back to a constant. Codes outside 0 to 2 return null.
     */
    public static Status valueOf(int x) {
      // For example, 1 gives CONNECTED, while 3 or a negative byte gives null, which State.get
      // then stores as its status.
      switch (x) {
        case 0:
          return CONNECTING;
        case 1:
          return CONNECTED;
        case 2:
          return FAILED;
        default:
          return null;
      }
    }
    public static Status get(ByteBuffer buf) {
      // buf.get() yields a signed byte, so bytes 0x80 to 0xFF arrive negative and map to null.
      return valueOf(buf.get());
    }
  }
}
