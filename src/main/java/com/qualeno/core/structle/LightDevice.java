/*
 * Defines the fixed-size binary payloads a light device exchanges and the message wrappers that
 * give each payload its protocol message type. Each payload class reports a constant SIZE through
 * getSize. Its put writes its fields into a ByteBuffer in a fixed order, and its get reads them
 * back in the same order, so the two methods and SIZE must change together. Nested structures such
 * as Hsbk, Rgbw, Xyz, SetWaveform and the Waveform enum are embedded by calling their own put and
 * get at the matching point in the parent's layout. Unsigned wire fields are stored in wider Java
 * types, narrowed by a cast on write and widened with a mask on read. Each wrapper swaps a null
 * payload for a default one, so getPayload on a wrapper returns a non-null object.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Only groups the light payload, wrapper and enum types as static nested classes; it holds no
 * state of its own.
 */
public class LightDevice {
  /**
   * The private constructor stops instantiation, so members are reached only as nested types such
   * as LightDevice.SetColor.
   */
  private LightDevice() {}

  /**
   * Pairs a SetRgbwUnlock payload with LIGHT_SET_RGBW_UNLOCK; the payload is final and fixed for
   * the life of the wrapper.
   */
  public static final class SetRgbwUnlockMessage extends Message {
    private final SetRgbwUnlock payload;
    /**
     * Passes null on to the other constructor, which replaces it with a default payload holding a
     * zeroed 64-byte code and enable 0.
     */
    public SetRgbwUnlockMessage() { this(null); }
    public SetRgbwUnlockMessage(SetRgbwUnlock payload) {
      // A null payload is replaced rather than stored, so callers of getPayload and of the
      // payload's put and get never get a null payload.
      this.payload = (payload == null) ? new SetRgbwUnlock() : payload;
    }
    @Override
    public SetRgbwUnlock getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_RGBW_UNLOCK;
    }
  }

  /** Codifies the contract for an unlocking code */
  public static final class SetRgbwUnlock extends Structle {
    /**
     * The auth code's byte length on the wire; both constructors give the array exactly this
     * length, so put writes 64 code bytes.
     */
    public static final int AUTH_CODE_SIZE = 64;
    /**
     * 64 code bytes plus a 2-byte enable field make 66 bytes, which must match what put writes.
     */
    public static final int SIZE = AUTH_CODE_SIZE + 2;
    private byte[] authCode;
    /**
     * Kept as an int but carried as an unsigned 16-bit value, so a value read back lies in 0 to
     * 65535.
     */
    private int enable;
    /**
     * The default array already has the wire length, which get relies on because
     * ByteBuffer.get(byte[]) fills the whole array.
     */
    public SetRgbwUnlock() { authCode = new byte[AUTH_CODE_SIZE]; }
    public SetRgbwUnlock(byte[] authCode, int enable) {
      // A code of another length is resized with Arrays.copyOf: 10 bytes become 64 with 54
      // trailing zeros, and 80 bytes keep only the first 64. An array of exactly 64 bytes is kept
      // as the same reference, so later writes into it by the caller change what put sends. A null
      // code throws NullPointerException at the length check.
      this.authCode = (authCode.length != AUTH_CODE_SIZE) ? Arrays.copyOf(authCode, AUTH_CODE_SIZE) : authCode;
      this.enable = enable;
    }
    /**
     * Returns the internal array itself rather than a copy, so writing into the result changes the
     * payload.
     */
    public byte[] getAuthCode() { return authCode; }
    public int getEnable() { return enable; }
    /**
     * %s on a byte array prints the array's identity string, not its bytes.
     */
    @Override public String toString() { return String.format("[%s, %d]", authCode, enable); }
    @Override public int getSize() { return SIZE; }
    /**
     * The layout is the 64 code bytes followed by the 2-byte enable, and get reads the same two
     * parts in that order.
     */
    @Override public void put(ByteBuffer buf) {
      buf.put(authCode);
      // Only the low 16 bits are written: 65535 becomes the short -1, sent as FF FF, and 65536
      // would be sent as 0.
      buf.putShort((short)enable);
    }
    @Override public void get(ByteBuffer buf) {
      // Overwrites the existing 64-byte array in place and advances the buffer by 64 bytes.
      buf.get(authCode);
      // The mask undoes sign extension: wire bytes FF FF read as short -1 and become 65535, so the
      // value stays in 0 to 65535.
      enable = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Pairs a StateRgbwUnlock payload with LIGHT_STATE_RGBW_UNLOCK, replacing a null payload with a
   * zero default.
   */
  public static final class StateRgbwUnlockMessage extends Message {
    private final StateRgbwUnlock payload;
    public StateRgbwUnlockMessage() { this(null); }
    public StateRgbwUnlockMessage(StateRgbwUnlock payload) {
      // A null argument becomes a new StateRgbwUnlock with enable 0.
      this.payload = (payload == null) ? new StateRgbwUnlock() : payload;
    }
    @Override
    public StateRgbwUnlock getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_STATE_RGBW_UNLOCK;
    }
  }

  /** Codifies the enable state of the RGBW unlock */
  public static final class StateRgbwUnlock extends Structle {
    /**
     * The whole payload is a single unsigned 16-bit enable field.
     */
    public static final int SIZE = 2;
    private int enable;
    public StateRgbwUnlock() {}
    public StateRgbwUnlock(int enable) {
      this.enable = enable;
    }
    public int getEnable() { return enable; }
    @Override public String toString() { return String.format("[%d]", enable); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Writes the low 16 bits of enable, so values 0 to 65535 survive a put followed by get
      // unchanged.
      buf.putShort((short)enable);
    }
    @Override public void get(ByteBuffer buf) {
      // The mask turns a negative short back into its unsigned value, so FF FF reads as 65535.
      enable = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Pairs the empty GetRgbwUnlock payload with LIGHT_GET_RGBW_UNLOCK, so the message type alone
   * carries the request.
   */
  public static final class GetRgbwUnlockMessage extends Message {
    private final GetRgbwUnlock payload;
    public GetRgbwUnlockMessage() { this(null); }
    public GetRgbwUnlockMessage(GetRgbwUnlock payload) {
      this.payload = (payload == null) ? new GetRgbwUnlock() : payload;
    }
    @Override
    public GetRgbwUnlock getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_GET_RGBW_UNLOCK;
    }
  }

  /** Codifies the contract for getting the unlocking code */
  public static final class GetRgbwUnlock extends Structle {
    /**
     * No bytes on the wire: put and get do nothing and leave the buffer position unchanged.
     */
    public static final int SIZE = 0;
    public GetRgbwUnlock() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Pairs a SetShopMode payload with LIGHT_SET_SHOP_MODE, using a default payload with a zeroed
   * code when given null.
   */
  public static final class SetShopModeMessage extends Message {
    private final SetShopMode payload;
    public SetShopModeMessage() { this(null); }
    public SetShopModeMessage(SetShopMode payload) {
      this.payload = (payload == null) ? new SetShopMode() : payload;
    }
    @Override
    public SetShopMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_SHOP_MODE;
    }
  }

  /**
   * Codifies the contract for activating the demo mode for in store
   * light bulb. The auth code is 64 bytes long.
   */
  public static final class SetShopMode extends Structle {
    /**
     * Fixes the code array's length on the wire at 64 bytes, as in SetRgbwUnlock.
     */
    public static final int AUTH_CODE_SIZE = 64;
    /**
     * 64 code bytes plus a 2-byte enable give 66 bytes, matching the two writes in put.
     */
    public static final int SIZE = AUTH_CODE_SIZE + 2;
    private byte[] authCode;
    private int enable;
    /**
     * The default array has the wire length, so a later get can fill it directly.
     */
    public SetShopMode() { authCode = new byte[AUTH_CODE_SIZE]; }
    public SetShopMode(byte[] authCode, int enable) {
      // Pads a short code with zeros or cuts a long one to 64 bytes; a 64-byte array is stored by
      // reference, and null throws at the length check.
      this.authCode = (authCode.length != AUTH_CODE_SIZE) ? Arrays.copyOf(authCode, AUTH_CODE_SIZE) : authCode;
      this.enable = enable;
    }
    /**
     * Exposes the stored array itself, so changes to it are what put writes next.
     */
    public byte[] getAuthCode() { return authCode; }
    public int getEnable() { return enable; }
    @Override public String toString() { return String.format("[%s, %d]", authCode, enable); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // The code bytes go first and the enable follows; get depends on the same order.
      buf.put(authCode);
      // The cast keeps the low 16 bits, so enable values above 65535 wrap.
      buf.putShort((short)enable);
    }
    @Override public void get(ByteBuffer buf) {
      // Reads 64 bytes into the existing array, replacing the previous code in place.
      buf.get(authCode);
      // Masked so wire values 32768 to 65535 do not turn negative.
      enable = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Pairs a StateShopMode payload with LIGHT_STATE_SHOP_MODE, substituting a default for null.
   */
  public static final class StateShopModeMessage extends Message {
    private final StateShopMode payload;
    public StateShopModeMessage() { this(null); }
    public StateShopModeMessage(StateShopMode payload) {
      this.payload = (payload == null) ? new StateShopMode() : payload;
    }
    @Override
    public StateShopMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_STATE_SHOP_MODE;
    }
  }

  /** Codifies the enable state of shop mode */
  public static final class StateShopMode extends Structle {
    /**
     * One unsigned 16-bit enable field and nothing else.
     */
    public static final int SIZE = 2;
    private int enable;
    public StateShopMode() {}
    public StateShopMode(int enable) {
      this.enable = enable;
    }
    public int getEnable() { return enable; }
    @Override public String toString() { return String.format("[%d]", enable); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Sends the low 16 bits of enable.
      buf.putShort((short)enable);
    }
    @Override public void get(ByteBuffer buf) {
      // The mask maps a short of -1 to 65535, keeping the value unsigned.
      enable = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Pairs the empty GetShopMode payload with LIGHT_GET_SHOP_MODE.
   */
  public static final class GetShopModeMessage extends Message {
    private final GetShopMode payload;
    public GetShopModeMessage() { this(null); }
    public GetShopModeMessage(GetShopMode payload) {
      this.payload = (payload == null) ? new GetShopMode() : payload;
    }
    @Override
    public GetShopMode getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_GET_SHOP_MODE;
    }
  }

  /** Requests the enable state of shop mode */
  public static final class GetShopMode extends Structle {
    /**
     * Zero bytes on the wire; put and get leave the buffer untouched.
     */
    public static final int SIZE = 0;
    public GetShopMode() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Pairs a SetInfrared payload with LIGHT_SET_INFRARED, substituting a zero-brightness default
   * for null.
   */
  public static final class SetInfraredMessage extends Message {
    private final SetInfrared payload;
    public SetInfraredMessage() { this(null); }
    public SetInfraredMessage(SetInfrared payload) {
      this.payload = (payload == null) ? new SetInfrared() : payload;
    }
    @Override
    public SetInfrared getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_INFRARED;
    }
  }

  /** Codifies the brightness of infrared */
  public static final class SetInfrared extends Structle {
    /**
     * One unsigned 16-bit brightness.
     */
    public static final int SIZE = 2;
    private int brightness;
    public SetInfrared() {}
    public SetInfrared(int brightness) {
      this.brightness = brightness;
    }
    public int getBrightness() { return brightness; }
    @Override public String toString() { return String.format("[%d]", brightness); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Only the low 16 bits of brightness are written, so 70000 would go out as 4464.
      buf.putShort((short)brightness);
    }
    @Override public void get(ByteBuffer buf) {
      // Masking keeps the result in 0 to 65535 instead of letting values at or above 32768 come
      // back negative.
      brightness = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Pairs a StateInfrared payload with LIGHT_STATE_INFRARED, substituting a default for null.
   */
  public static final class StateInfraredMessage extends Message {
    private final StateInfrared payload;
    public StateInfraredMessage() { this(null); }
    public StateInfraredMessage(StateInfrared payload) {
      this.payload = (payload == null) ? new StateInfrared() : payload;
    }
    @Override
    public StateInfrared getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_STATE_INFRARED;
    }
  }

  /** Codifies the brightness of infrared */
  public static final class StateInfrared extends Structle {
    /**
     * Same 2-byte unsigned brightness layout as SetInfrared.
     */
    public static final int SIZE = 2;
    private int brightness;
    public StateInfrared() {}
    public StateInfrared(int brightness) {
      this.brightness = brightness;
    }
    public int getBrightness() { return brightness; }
    @Override public String toString() { return String.format("[%d]", brightness); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Narrowed to 16 bits on write.
      buf.putShort((short)brightness);
    }
    @Override public void get(ByteBuffer buf) {
      // Widened back to an unsigned value with the mask.
      brightness = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Pairs the empty GetInfrared payload with LIGHT_GET_INFRARED.
   */
  public static final class GetInfraredMessage extends Message {
    private final GetInfrared payload;
    public GetInfraredMessage() { this(null); }
    public GetInfraredMessage(GetInfrared payload) {
      this.payload = (payload == null) ? new GetInfrared() : payload;
    }
    @Override
    public GetInfrared getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_GET_INFRARED;
    }
  }

  /** Requests the brightness of infrared */
  public static final class GetInfrared extends Structle {
    /**
     * Zero bytes, so the message type alone carries the request.
     */
    public static final int SIZE = 0;
    public GetInfrared() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Pairs a SetCalibrationCoefficients payload with LIGHT_SET_CALIBRATION_COEFFICIENTS,
   * substituting four zero Xyz values for null.
   */
  public static final class SetCalibrationCoefficientsMessage extends Message {
    private final SetCalibrationCoefficients payload;
    public SetCalibrationCoefficientsMessage() { this(null); }
    public SetCalibrationCoefficientsMessage(SetCalibrationCoefficients payload) {
      this.payload = (payload == null) ? new SetCalibrationCoefficients() : payload;
    }
    @Override
    public SetCalibrationCoefficients getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_CALIBRATION_COEFFICIENTS;
    }
  }

  /**
   * Codifies the calibration coefficients for the four LEDs that drive the light bulb.
   */
  public static final class SetCalibrationCoefficients extends Structle {
    /**
     * Four 12-byte Xyz blocks give 48 bytes.
     */
    public static final int SIZE = 4 * Xyz.SIZE;
    private Xyz r, g, b, w;
    /**
     * The default builds four Xyz objects so get can fill them in place. The four-argument
     * constructor stores whatever it is given, so a null there makes put and get throw.
     */
    public SetCalibrationCoefficients() { r = new Xyz(); g = new Xyz(); b = new Xyz(); w = new Xyz(); }
    public SetCalibrationCoefficients(Xyz r, Xyz g, Xyz b, Xyz w) {
      this.r = r; this.g = g; this.b = b; this.w = w;
    }
    public Xyz getR() { return r; }
    public Xyz getG() { return g; }
    public Xyz getB() { return b; }
    public Xyz getW() { return w; }
    @Override public String toString() { return String.format("[%s, %s, %s, %s]", r, g, b, w); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // The order r, g, b, w fixes the wire layout, at byte offsets 0, 12, 24 and 36.
      r.put(buf); g.put(buf); b.put(buf); w.put(buf);
    }
    @Override public void get(ByteBuffer buf) {
      // Fills the existing Xyz objects in place in the same r, g, b, w order that put used.
      r.get(buf); g.get(buf); b.get(buf); w.get(buf);
    }
  }

  /** The CIE XYZ tristimulus color space */
  public static final class Xyz extends Structle {
    /**
     * Three 4-byte floats, x then y then z.
     */
    public static final int SIZE = 4 + 4 + 4;
    private float x, y, z;
    public Xyz() {}
    public Xyz(float x, float y, float z) {
      this.x = x; this.y = y; this.z = z;
    }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    /**
     * %g uses six significant digits by default, so 0.5 prints as 0.500000.
     */
    @Override public String toString() { return String.format("[%g, %g, %g]", x, y, z); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Each float is written as its 4-byte IEEE 754 single-precision form, in the order x, y, z.
      buf.putFloat(x); buf.putFloat(y); buf.putFloat(z);
    }
    @Override public void get(ByteBuffer buf) {
      // Reads the floats back in the same x, y, z order that put wrote them.
      x = buf.getFloat(); y = buf.getFloat(); z = buf.getFloat();
    }
  }

  /**
   * Pairs a StateTemperature payload with LIGHT_STATE_TEMPERATURE, substituting a default for
   * null.
   */
  public static final class StateTemperatureMessage extends Message {
    private final StateTemperature payload;
    public StateTemperatureMessage() { this(null); }
    public StateTemperatureMessage(StateTemperature payload) {
      this.payload = (payload == null) ? new StateTemperature() : payload;
    }
    @Override
    public StateTemperature getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_STATE_TEMPERATURE;
    }
  }

  /**
   * Codifies the measured temperature of the bulb. Negative temperatures
   * are represented as 2's complement.
   */
  public static final class StateTemperature extends Structle {
    /**
     * One signed 16-bit temperature.
     */
    public static final int SIZE = 2;
    /**
     * Held as a short, so the field covers -32768 to 32767 and needs no mask.
     */
    private short temperature;
    public StateTemperature() {}
    public StateTemperature(short temperature) {
      this.temperature = temperature;
    }
    public short getTemperature() { return temperature; }
    @Override public String toString() { return String.format("[%d]", temperature); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Written as is, so a negative value goes out in two's complement: -2 becomes FE FF or FF FE
      // depending on the buffer's byte order.
      buf.putShort(temperature);
    }
    @Override public void get(ByteBuffer buf) {
      // Unlike the unsigned fields elsewhere, there is no mask here, so negative temperatures read
      // back as negative.
      temperature = buf.getShort();
    }
  }

  /**
   * Pairs the empty GetTemperature payload with LIGHT_GET_TEMPERATURE.
   */
  public static final class GetTemperatureMessage extends Message {
    private final GetTemperature payload;
    public GetTemperatureMessage() { this(null); }
    public GetTemperatureMessage(GetTemperature payload) {
      this.payload = (payload == null) ? new GetTemperature() : payload;
    }
    @Override
    public GetTemperature getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_GET_TEMPERATURE;
    }
  }

  /**
   * Codifies the request for the temperature of the bulb.
   */
  public static final class GetTemperature extends Structle {
    /**
     * Zero bytes; the type alone asks for the temperature.
     */
    public static final int SIZE = 0;
    public GetTemperature() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Pairs a StateRailVoltage payload with LIGHT_STATE_RAIL_VOLTAGE, substituting a default for
   * null.
   */
  public static final class StateRailVoltageMessage extends Message {
    private final StateRailVoltage payload;
    public StateRailVoltageMessage() { this(null); }
    public StateRailVoltageMessage(StateRailVoltage payload) {
      this.payload = (payload == null) ? new StateRailVoltage() : payload;
    }
    @Override
    public StateRailVoltage getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_STATE_RAIL_VOLTAGE;
    }
  }

  /** Codifies the rail voltage of the bulb */
  public static final class StateRailVoltage extends Structle {
    /**
     * One unsigned 32-bit voltage.
     */
    public static final int SIZE = 4;
    /**
     * A long is used so the full unsigned 32-bit range, 0 to 4294967295, fits without going
     * negative.
     */
    private long voltage;
    public StateRailVoltage() {}
    public StateRailVoltage(long voltage) {
      this.voltage = voltage;
    }
    public long getVoltage() { return voltage; }
    @Override public String toString() { return String.format("[%d]", voltage); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Keeps the low 32 bits: 4294967295 is written as int -1, which is all four bytes set to FF.
      buf.putInt((int)voltage);
    }
    @Override public void get(ByteBuffer buf) {
      // The long mask undoes sign extension, so an int of -1 reads as 4294967295.
      voltage = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Pairs the empty GetRailVoltage payload with LIGHT_GET_RAIL_VOLTAGE.
   */
  public static final class GetRailVoltageMessage extends Message {
    private final GetRailVoltage payload;
    public GetRailVoltageMessage() { this(null); }
    public GetRailVoltageMessage(GetRailVoltage payload) {
      this.payload = (payload == null) ? new GetRailVoltage() : payload;
    }
    @Override
    public GetRailVoltage getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_GET_RAIL_VOLTAGE;
    }
  }

  /** Requests the rail voltage of the bulb */
  public static final class GetRailVoltage extends Structle {
    /**
     * Zero bytes on the wire.
     */
    public static final int SIZE = 0;
    public GetRailVoltage() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Pairs a State payload with LIGHT_STATE, substituting a default with zero color and empty label
   * for null.
   */
  public static final class StateMessage extends Message {
    private final State payload;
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
      return Protocol.MessageType.LIGHT_STATE;
    }
  }

  /**
   * Codifies the current light state
   */
  public static final class State extends Structle {
    /**
     * The label takes this many bytes on the wire, and longer labels are cut to this many
     * characters when constructed.
     */
    public static final int LABEL_MAX_LENGTH = 32;
    /**
     * Color 8, dim 2, power 2, label 32 and tags 8 make 52 bytes.
     */
    public static final int SIZE = Hsbk.SIZE + 2 + 2 + LABEL_MAX_LENGTH + 8;
    private Hsbk color;
    /**
     * Signed 16-bit value; get does not mask it.
     */
    private short dim;
    /**
     * Unsigned 16-bit value kept in an int.
     */
    private int power;
    private String label;
    private long tags;
    /**
     * A non-null color and label let put run on a default instance, and get fills color in place.
     */
    public State() { color = new Hsbk(); label = ""; }
    public State(Hsbk color, short dim, int power, String label, long tags) {
      this.color = color;
      this.dim = dim;
      this.power = power;
      // A label longer than 32 characters keeps only its first 32, so a 40-character label loses
      // its last 8. A null label throws at the length call.
      this.label = (label.length() > LABEL_MAX_LENGTH) ? label.substring(0, LABEL_MAX_LENGTH) : label;
      this.tags = tags;
    }
    public Hsbk getColor() { return color; }
    public short getDim() { return dim; }
    public int getPower() { return power; }
    public String getLabel() { return label; }
    public long getTags() { return tags; }
    @Override public String toString() { return String.format("[%s, %d, %d, %s, %d]", color, dim, power, label, tags); }
    @Override public int getSize() { return SIZE; }
    /**
     * The layout is color, dim, power, label and tags, at byte offsets 0, 8, 10, 12 and 44.
     */
    @Override public void put(ByteBuffer buf) {
      color.put(buf);
      buf.putShort(dim);
      buf.putShort((short)power);
      // putString is given the fixed width LABEL_MAX_LENGTH, so the label occupies its 32-byte
      // slot before tags.
      putString(buf, LABEL_MAX_LENGTH, label);
      buf.putLong(tags);
    }
    @Override public void get(ByteBuffer buf) {
      color.get(buf);
      // Read as a signed short with no mask, matching how put writes dim.
      dim = buf.getShort();
      // Masked to 0 to 65535, so a power of FF FF reads as 65535.
      power = (int)buf.getShort() & 0xffff;
      // The label is replaced by what getString reads from the 32-byte slot.
      label = getString(buf, LABEL_MAX_LENGTH);
      // All 64 bits are read as a signed long with no masking.
      tags = buf.getLong();
    }
  }

  /**
   * Pairs a SetRgbw payload with LIGHT_SET_RGBW, substituting one holding a zero Rgbw for null.
   */
  public static final class SetRgbwMessage extends Message {
    private final SetRgbw payload;
    public SetRgbwMessage() { this(null); }
    public SetRgbwMessage(SetRgbw payload) {
      this.payload = (payload == null) ? new SetRgbw() : payload;
    }
    @Override
    public SetRgbw getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_RGBW;
    }
  }

  /**
   * Carries one Rgbw color and nothing else, so its layout is exactly the Rgbw layout.
   */
  public static final class SetRgbw extends Structle {
    public static final int SIZE = Rgbw.SIZE;
    private Rgbw color;
    /**
     * The default creates an Rgbw so get can fill it in place.
     */
    public SetRgbw() { color = new Rgbw(); }
    public SetRgbw(Rgbw color) {
      this.color = color;
    }
    public Rgbw getColor() { return color; }
    @Override public String toString() { return String.format("[%s]", color); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Delegates the whole 8-byte layout to Rgbw.put.
      color.put(buf);
    }
    @Override public void get(ByteBuffer buf) {
      // Delegates to Rgbw.get, which fills the held object in place.
      color.get(buf);
    }
  }

  /**
   * Fixed point representation of the RGBW values composing a color
   */
  public static final class Rgbw extends Structle {
    /**
     * Four unsigned 16-bit channels, red, green, blue and white, making 8 bytes.
     */
    public static final int SIZE = 2 + 2 + 2 + 2;
    private int red;
    private int green;
    private int blue;
    private int white;
    public Rgbw() {}
    public Rgbw(int red, int green, int blue, int white) {
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.white = white;
    }
    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
    public int getWhite() { return white; }
    @Override public String toString() { return String.format("[%d, %d, %d, %d]", red, green, blue, white); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Each channel is cut to its low 16 bits, so a value of 65536 would be sent as 0.
      buf.putShort((short)red);
      buf.putShort((short)green);
      buf.putShort((short)blue);
      buf.putShort((short)white);
    }
    @Override public void get(ByteBuffer buf) {
      // Each read is masked to 0 to 65535, in the same channel order that put used.
      red = (int)buf.getShort() & 0xffff;
      green = (int)buf.getShort() & 0xffff;
      blue = (int)buf.getShort() & 0xffff;
      white = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Pairs a SetDimRelative payload with LIGHT_SET_DIM_RELATIVE, substituting a zero default for
   * null.
   */
  public static final class SetDimRelativeMessage extends Message {
    private final SetDimRelative payload;
    public SetDimRelativeMessage() { this(null); }
    public SetDimRelativeMessage(SetDimRelative payload) {
      this.payload = (payload == null) ? new SetDimRelative() : payload;
    }
    @Override
    public SetDimRelative getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_DIM_RELATIVE;
    }
  }

  /**
   * Relative dim level
   */
  public static final class SetDimRelative extends Structle {
    /**
     * A 4-byte signed brightness then a 4-byte unsigned duration.
     */
    public static final int SIZE = 4 + 4;
    /**
     * Signed, so it can hold a negative relative change.
     */
    private int brightness;
    /**
     * Unsigned 32-bit value held in a long so it never reads back negative.
     */
    private long duration;
    public SetDimRelative() {}
    public SetDimRelative(int brightness, long duration) {
      this.brightness = brightness;
      this.duration = duration;
    }
    public int getBrightness() { return brightness; }
    public long getDuration() { return duration; }
    @Override public String toString() { return String.format("[%d, %d]", brightness, duration); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Written as a full signed int with no narrowing, so -100 round-trips as -100.
      buf.putInt(brightness);
      // Keeps the low 32 bits of duration.
      buf.putInt((int)duration);
    }
    @Override public void get(ByteBuffer buf) {
      // No mask, so a negative brightness stays negative.
      brightness = buf.getInt();
      // The long mask maps an int of -1 to 4294967295.
      duration = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Pairs a SetDimAbsolute payload with LIGHT_SET_DIM_ABSOLUTE, substituting a zero default for
   * null.
   */
  public static final class SetDimAbsoluteMessage extends Message {
    private final SetDimAbsolute payload;
    public SetDimAbsoluteMessage() { this(null); }
    public SetDimAbsoluteMessage(SetDimAbsolute payload) {
      this.payload = (payload == null) ? new SetDimAbsolute() : payload;
    }
    @Override
    public SetDimAbsolute getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_DIM_ABSOLUTE;
    }
  }

  /**
   * Absolute dim level
   */
  public static final class SetDimAbsolute extends Structle {
    /**
     * A 2-byte signed brightness then a 4-byte unsigned duration make 6 bytes.
     */
    public static final int SIZE = 2 + 4;
    private short brightness;
    private long duration;
    public SetDimAbsolute() {}
    public SetDimAbsolute(short brightness, long duration) {
      this.brightness = brightness;
      this.duration = duration;
    }
    public short getBrightness() { return brightness; }
    public long getDuration() { return duration; }
    @Override public String toString() { return String.format("[%d, %d]", brightness, duration); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // brightness is already a short, so it is written unchanged.
      buf.putShort(brightness);
      buf.putInt((int)duration);
    }
    @Override public void get(ByteBuffer buf) {
      // Read as signed, matching the short field.
      brightness = buf.getShort();
      // Masked into the unsigned 32-bit range.
      duration = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Pairs a StateSimpleEvent payload with LIGHT_STATE_SIMPLE_EVENT, substituting a default for
   * null.
   */
  public static final class StateSimpleEventMessage extends Message {
    private final StateSimpleEvent payload;
    public StateSimpleEventMessage() { this(null); }
    public StateSimpleEventMessage(StateSimpleEvent payload) {
      this.payload = (payload == null) ? new StateSimpleEvent() : payload;
    }
    @Override
    public StateSimpleEvent getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_STATE_SIMPLE_EVENT;
    }
  }

  /** Codifies the parameters of a simple set event */
  public static final class StateSimpleEvent extends Structle {
    /**
     * Index 1, time 8, power 2, duration 4, the 21-byte SetWaveform and max 2 make 38 bytes.
     */
    public static final int SIZE = 1 + 8 + 2 + 4 + SetWaveform.SIZE + 2;
    /**
     * Holds an unsigned 8-bit index, 0 to 255, in a short.
     */
    private short index;
    private long time;
    private int power;
    private long duration;
    private SetWaveform waveform;
    private int max;
    /**
     * Creates a SetWaveform so get can fill the embedded block in place.
     */
    public StateSimpleEvent() { waveform = new SetWaveform(); }
    public StateSimpleEvent(short index, long time, int power, long duration, SetWaveform waveform, int max) {
      this.index = index;
      this.time = time;
      this.power = power;
      this.duration = duration;
      this.waveform = waveform;
      this.max = max;
    }
    public short getIndex() { return index; }
    public long getTime() { return time; }
    public int getPower() { return power; }
    public long getDuration() { return duration; }
    public SetWaveform getWaveform() { return waveform; }
    public int getMax() { return max; }
    @Override public String toString() { return String.format("[%d, %d, %d, %d, %s, %d]", index, time, power, duration, waveform, max); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Only the low 8 bits go out, so index 256 would be written as 0.
      buf.put((byte)index);
      buf.putLong(time);
      buf.putShort((short)power);
      buf.putInt((int)duration);
      // The waveform's 21 bytes sit between duration and max, and get must read them at the same
      // point.
      waveform.put(buf);
      buf.putShort((short)max);
    }
    @Override public void get(ByteBuffer buf) {
      // A byte of 0xFF reads as -1 and the mask makes it 255.
      index = (short)(buf.get() & 0xff);
      time = buf.getLong();
      power = (int)buf.getShort() & 0xffff;
      duration = (long)buf.getInt() & 0xffffffffL;
      // Fills the held SetWaveform in place, so the object set by a constructor is the one
      // updated.
      waveform.get(buf);
      // max is unsigned 16-bit and masked into 0 to 65535.
      max = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Pairs a GetSimpleEvent payload with LIGHT_GET_SIMPLE_EVENT, substituting a default with index
   * 0 for null.
   */
  public static final class GetSimpleEventMessage extends Message {
    private final GetSimpleEvent payload;
    public GetSimpleEventMessage() { this(null); }
    public GetSimpleEventMessage(GetSimpleEvent payload) {
      this.payload = (payload == null) ? new GetSimpleEvent() : payload;
    }
    @Override
    public GetSimpleEvent getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_GET_SIMPLE_EVENT;
    }
  }

  /** Requests the simple event stored at the given index */
  public static final class GetSimpleEvent extends Structle {
    /**
     * The single field is the index byte.
     */
    public static final int SIZE = 1;
    private short index;
    public GetSimpleEvent() {}
    public GetSimpleEvent(short index) {
      this.index = index;
    }
    public short getIndex() { return index; }
    @Override public String toString() { return String.format("[%d]", index); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Sends the low 8 bits of index.
      buf.put((byte)index);
    }
    @Override public void get(ByteBuffer buf) {
      // The mask keeps the index in 0 to 255.
      index = (short)(buf.get() & 0xff);
    }
  }

  /**
   * Pairs a SetSimpleEvent payload with LIGHT_SET_SIMPLE_EVENT, substituting a default for null.
   */
  public static final class SetSimpleEventMessage extends Message {
    private final SetSimpleEvent payload;
    public SetSimpleEventMessage() { this(null); }
    public SetSimpleEventMessage(SetSimpleEvent payload) {
      this.payload = (payload == null) ? new SetSimpleEvent() : payload;
    }
    @Override
    public SetSimpleEvent getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_SIMPLE_EVENT;
    }
  }

  /**
   * Sets the parameters of a simple set event.
   */
  public static final class SetSimpleEvent extends Structle {
    /**
     * Same as the StateSimpleEvent layout without the trailing max, so 36 bytes.
     */
    public static final int SIZE = 1 + 8 + 2 + 4 + SetWaveform.SIZE;
    private short index;
    private long time;
    private int power;
    private long duration;
    private SetWaveform waveform;
    /**
     * Creates the embedded SetWaveform so get has an object to fill.
     */
    public SetSimpleEvent() { waveform = new SetWaveform(); }
    public SetSimpleEvent(short index, long time, int power, long duration, SetWaveform waveform) {
      this.index = index;
      this.time = time;
      this.power = power;
      this.duration = duration;
      this.waveform = waveform;
    }
    public short getIndex() { return index; }
    public long getTime() { return time; }
    public int getPower() { return power; }
    public long getDuration() { return duration; }
    public SetWaveform getWaveform() { return waveform; }
    @Override public String toString() { return String.format("[%d, %d, %d, %d, %s]", index, time, power, duration, waveform); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Field order index, time, power, duration, waveform; get reads them in the same order.
      buf.put((byte)index);
      buf.putLong(time);
      buf.putShort((short)power);
      buf.putInt((int)duration);
      waveform.put(buf);
    }
    @Override public void get(ByteBuffer buf) {
      // Masking makes the index unsigned, 0 to 255.
      index = (short)(buf.get() & 0xff);
      time = buf.getLong();
      power = (int)buf.getShort() & 0xffff;
      duration = (long)buf.getInt() & 0xffffffffL;
      // Fills the held SetWaveform from the next 21 bytes.
      waveform.get(buf);
    }
  }

  /**
   * Pairs a StatePower payload with LIGHT_STATE_POWER, substituting a zero default for null.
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
      return Protocol.MessageType.LIGHT_STATE_POWER;
    }
  }

  /** Codifies the power level of the bulb */
  public static final class StatePower extends Structle {
    /**
     * One unsigned 16-bit power level.
     */
    public static final int SIZE = 2;
    private int level;
    public StatePower() {}
    public StatePower(int level) {
      this.level = level;
    }
    public int getLevel() { return level; }
    @Override public String toString() { return String.format("[%d]", level); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Narrowed to 16 bits on write.
      buf.putShort((short)level);
    }
    @Override public void get(ByteBuffer buf) {
      // Masked so the level comes back in 0 to 65535.
      level = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * Pairs a SetPower payload with LIGHT_SET_POWER, substituting a zero default for null.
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
      return Protocol.MessageType.LIGHT_SET_POWER;
    }
  }

  /**
   * Switches the power level of the bulb over the given duration.
   */
  public static final class SetPower extends Structle {
    /**
     * A 2-byte unsigned level then a 4-byte unsigned duration make 6 bytes.
     */
    public static final int SIZE = 2 + 4;
    private int level;
    private long duration;
    public SetPower() {}
    public SetPower(int level, long duration) {
      this.level = level;
      this.duration = duration;
    }
    public int getLevel() { return level; }
    public long getDuration() { return duration; }
    @Override public String toString() { return String.format("[%d, %d]", level, duration); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Level first, then duration; get relies on the same order.
      buf.putShort((short)level);
      buf.putInt((int)duration);
    }
    @Override public void get(ByteBuffer buf) {
      // Both reads are masked so neither field turns negative.
      level = (int)buf.getShort() & 0xffff;
      duration = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Pairs the empty GetPower payload with LIGHT_GET_POWER.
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
      return Protocol.MessageType.LIGHT_GET_POWER;
    }
  }

  /** Gets the power level of the bulb */
  public static final class GetPower extends Structle {
    /**
     * Zero bytes; the type alone asks for the power level.
     */
    public static final int SIZE = 0;
    public GetPower() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Pairs a SetWaveform payload with LIGHT_SET_WAVEFORM, substituting a default for null.
   */
  public static final class SetWaveformMessage extends Message {
    private final SetWaveform payload;
    public SetWaveformMessage() { this(null); }
    public SetWaveformMessage(SetWaveform payload) {
      this.payload = (payload == null) ? new SetWaveform() : payload;
    }
    @Override
    public SetWaveform getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_WAVEFORM;
    }
  }

  /**
   * Also embedded inside SetSimpleEvent and StateSimpleEvent, where its 21 bytes are written and
   * read through these same put and get methods.
   */
  public static final class SetWaveform extends Structle {
    /**
     * Stream 1, transient 1, color 8, period 4, cycles 4, skew ratio 2 and waveform 1 make 21
     * bytes.
     */
    public static final int SIZE = 1 + 1 + Hsbk.SIZE + 4 + 4 + 2 + 1;
    /**
     * Unsigned 8-bit stream id kept in a short.
     */
    private short stream;
    private boolean isTransient;
    private Hsbk color;
    /**
     * Unsigned 32-bit period held in a long.
     */
    private long period;
    private float cycles;
    /**
     * Signed 16-bit value; get does not mask it.
     */
    private short skewRatio;
    private Waveform waveform;
    /**
     * Only the color is created here so get can fill it in place; get sets the waveform field from
     * the decoded byte.
     */
    public SetWaveform() { color = new Hsbk(); }
    public SetWaveform(short stream, boolean isTransient, Hsbk color, long period, float cycles, short skewRatio, Waveform waveform) {
      this.stream = stream;
      this.isTransient = isTransient;
      this.color = color;
      this.period = period;
      this.cycles = cycles;
      this.skewRatio = skewRatio;
      this.waveform = waveform;
    }
    public short getStream() { return stream; }
    public boolean getTransient() { return isTransient; }
    public Hsbk getColor() { return color; }
    public long getPeriod() { return period; }
    public float getCycles() { return cycles; }
    public short getSkewRatio() { return skewRatio; }
    public Waveform getWaveform() { return waveform; }
    @Override public String toString() { return String.format("[%d, %b, %s, %d, %g, %d, %s]", stream, isTransient, color, period, cycles, skewRatio, waveform); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      buf.put((byte)stream);
      // The flag goes out as a single byte, 1 for true and 0 for false.
      buf.put(isTransient ? (byte)1 : (byte)0);
      color.put(buf);
      buf.putInt((int)period);
      buf.putFloat(cycles);
      buf.putShort(skewRatio);
      // The enum writes its wire code from toInteger as one byte.
      waveform.put(buf);
    }
    @Override public void get(ByteBuffer buf) {
      stream = (short)(buf.get() & 0xff);
      // Any nonzero byte reads as true, so 0x02 gives true as well as 0x01.
      isTransient = (buf.get() != (byte)0);
      color.get(buf);
      // Masked into the unsigned 32-bit range.
      period = (long)buf.getInt() & 0xffffffffL;
      cycles = buf.getFloat();
      skewRatio = buf.getShort();
      // Replaced by the constant decoded from the next byte; a code outside 0 to 4 leaves the
      // field null.
      waveform = Waveform.get(buf);
    }
  }

  /**
   * Pairs a SetWaveformOptional payload with LIGHT_SET_WAVEFORM_OPTIONAL, substituting a default
   * for null.
   */
  public static final class SetWaveformOptionalMessage extends Message {
    private final SetWaveformOptional payload;
    public SetWaveformOptionalMessage() { this(null); }
    public SetWaveformOptionalMessage(SetWaveformOptional payload) {
      this.payload = (payload == null) ? new SetWaveformOptional() : payload;
    }
    @Override
    public SetWaveformOptional getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_WAVEFORM_OPTIONAL;
    }
  }

  /**
   * Sets or modifies color through a waveform. setHue, setSaturation,
   * setBrightness and setKelvin are four booleans that flag which
   * fields of the color apply.
   */
  public static final class SetWaveformOptional extends Structle {
    /**
     * The 21-byte SetWaveform layout plus four 1-byte flags make 25 bytes.
     */
    public static final int SIZE = 1 + 1 + Hsbk.SIZE + 4 + 4 + 2 + 1 + 1 + 1 + 1 + 1;
    private short stream;
    private boolean isTransient;
    private Hsbk color;
    private long period;
    private float cycles;
    private short skewRatio;
    private Waveform waveform;
    private boolean setHue;
    private boolean setSaturation;
    private boolean setBrightness;
    private boolean setKelvin;
    /**
     * Only the color is created so get can fill it in place; the flags default to false.
     */
    public SetWaveformOptional() { color = new Hsbk(); }
    public SetWaveformOptional(short stream, boolean isTransient, Hsbk color, long period, float cycles, short skewRatio, Waveform waveform, boolean setHue, boolean setSaturation, boolean setBrightness, boolean setKelvin) {
      this.stream = stream;
      this.isTransient = isTransient;
      this.color = color;
      this.period = period;
      this.cycles = cycles;
      this.skewRatio = skewRatio;
      this.waveform = waveform;
      this.setHue = setHue;
      this.setSaturation = setSaturation;
      this.setBrightness = setBrightness;
      this.setKelvin = setKelvin;
    }
    public short getStream() { return stream; }
    public boolean getTransient() { return isTransient; }
    public Hsbk getColor() { return color; }
    public long getPeriod() { return period; }
    public float getCycles() { return cycles; }
    public short getSkewRatio() { return skewRatio; }
    public Waveform getWaveform() { return waveform; }
    public boolean getSetHue() { return setHue; }
    public boolean getSetSaturation() { return setSaturation; }
    public boolean getSetBrightness() { return setBrightness; }
    public boolean getSetKelvin() { return setKelvin; }
    @Override public String toString() { return String.format("[%d, %b, %s, %d, %g, %d, %s, %b, %b, %b, %b]", stream, isTransient, color, period, cycles, skewRatio, waveform, setHue, setSaturation, setBrightness, setKelvin); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // The first 21 bytes follow the same order as SetWaveform.put, so the two layouts share a
      // prefix.
      buf.put((byte)stream);
      buf.put(isTransient ? (byte)1 : (byte)0);
      color.put(buf);
      buf.putInt((int)period);
      buf.putFloat(cycles);
      buf.putShort(skewRatio);
      waveform.put(buf);
      // The four flags follow the waveform byte in the order hue, saturation, brightness, kelvin,
      // one byte each.
      buf.put(setHue ? (byte)1 : (byte)0);
      buf.put(setSaturation ? (byte)1 : (byte)0);
      buf.put(setBrightness ? (byte)1 : (byte)0);
      buf.put(setKelvin ? (byte)1 : (byte)0);
    }
    @Override public void get(ByteBuffer buf) {
      // The unsigned stream byte is masked into 0 to 255.
      stream = (short)(buf.get() & 0xff);
      isTransient = (buf.get() != (byte)0);
      color.get(buf);
      period = (long)buf.getInt() & 0xffffffffL;
      cycles = buf.getFloat();
      skewRatio = buf.getShort();
      // Decoded from one byte; an unknown code leaves the field null.
      waveform = Waveform.get(buf);
      // Each flag is true for any nonzero byte, read in the same order that put wrote them.
      setHue = (buf.get() != (byte)0);
      setSaturation = (buf.get() != (byte)0);
      setBrightness = (buf.get() != (byte)0);
      setKelvin = (buf.get() != (byte)0);
    }
  }

  /**
   * Pairs a SetColor payload with LIGHT_SET_COLOR, substituting a default with a zero color for
   * null.
   */
  public static final class SetColorMessage extends Message {
    private final SetColor payload;
    public SetColorMessage() { this(null); }
    public SetColorMessage(SetColor payload) {
      this.payload = (payload == null) ? new SetColor() : payload;
    }
    @Override
    public SetColor getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_SET_COLOR;
    }
  }

  /**
   * A stream byte, an HSBK color and a transition duration.
   */
  public static final class SetColor extends Structle {
    /**
     * Stream 1, color 8 and duration 4 make 13 bytes.
     */
    public static final int SIZE = 1 + Hsbk.SIZE + 4;
    private short stream;
    private Hsbk color;
    private long duration;
    /**
     * Creates the color so get can fill it in place.
     */
    public SetColor() { color = new Hsbk(); }
    public SetColor(short stream, Hsbk color, long duration) {
      this.stream = stream;
      this.color = color;
      this.duration = duration;
    }
    public short getStream() { return stream; }
    public Hsbk getColor() { return color; }
    public long getDuration() { return duration; }
    @Override public String toString() { return String.format("[%d, %s, %d]", stream, color, duration); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Order stream, color, duration; get reads them in the same order.
      buf.put((byte)stream);
      color.put(buf);
      buf.putInt((int)duration);
    }
    @Override public void get(ByteBuffer buf) {
      // Masks the stream byte to 0 to 255.
      stream = (short)(buf.get() & 0xff);
      color.get(buf);
      // Masked so the unsigned 32-bit duration is never negative.
      duration = (long)buf.getInt() & 0xffffffffL;
    }
  }

  /**
   * Pairs the empty Get payload with LIGHT_GET, so the message type alone requests the light's
   * state.
   */
  public static final class GetMessage extends Message {
    private final Get payload;
    public GetMessage() { this(null); }
    public GetMessage(Get payload) {
      this.payload = (payload == null) ? new Get() : payload;
    }
    @Override
    public Get getPayload() {
      return payload;
    }
    @Override
    public Protocol.MessageType getType() {
      return Protocol.MessageType.LIGHT_GET;
    }
  }

  /**
   * Zero bytes; put and get do not touch the buffer.
   */
  public static final class Get extends Structle {
    public static final int SIZE = 0;
    public Get() {}
    @Override public String toString() { return "[]"; }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
    }
    @Override public void get(ByteBuffer buf) {
    }
  }

  /**
   * Fixed point representation of the HSBK color space.
   */
  public static final class Hsbk extends Structle {
    /**
     * Four unsigned 16-bit fields, hue, saturation, brightness and kelvin, make 8 bytes.
     */
    public static final int SIZE = 2 + 2 + 2 + 2;
    private int hue;
    private int saturation;
    private int brightness;
    private int kelvin;
    public Hsbk() {}
    public Hsbk(int hue, int saturation, int brightness, int kelvin) {
      this.hue = hue;
      this.saturation = saturation;
      this.brightness = brightness;
      this.kelvin = kelvin;
    }
    /**
     * Scales fractions to 0 to 65535 and truncates toward zero: 0.5 gives 32767.5, which becomes
     * 32767, and 1.0 gives 65535. Kelvin is stored without scaling.
     */
    public Hsbk(float fhue, float fsaturation, float fbrightness, int kelvin) {
      this.hue = (int)(fhue * 65535.0F);
      this.saturation = (int)(fsaturation * 65535.0F);
      this.brightness = (int)(fbrightness * 65535.0F);
      this.kelvin = kelvin;
    }
    /**
     * Divides by 65535 to return to a fraction, so 32767 gives about 0.49999; a
     * float-to-int-to-float round trip can lose a little.
     */
    public float getScaledHue() { return (float)hue/65535.0F; }
    public float getScaledSaturation() { return (float)saturation/65535.0F; }
    public float getScaledBrightness() { return (float)brightness/65535.0F; }
    public int getHue() { return hue; }
    public int getSaturation() { return saturation; }
    public int getBrightness() { return brightness; }
    public int getKelvin() { return kelvin; }
    @Override public String toString() { return String.format("[%d, %d, %d, %d]", hue, saturation, brightness, kelvin); }
    @Override public int getSize() { return SIZE; }
    @Override public void put(ByteBuffer buf) {
      // Each field is cut to its low 16 bits, in the order hue, saturation, brightness, kelvin.
      buf.putShort((short)hue);
      buf.putShort((short)saturation);
      buf.putShort((short)brightness);
      buf.putShort((short)kelvin);
    }
    @Override public void get(ByteBuffer buf) {
      // Each read is masked to 0 to 65535, in the same order that put used.
      hue = (int)buf.getShort() & 0xffff;
      saturation = (int)buf.getShort() & 0xffff;
      brightness = (int)buf.getShort() & 0xffff;
      kelvin = (int)buf.getShort() & 0xffff;
    }
  }

  /**
   * An enumeration of the available waveforms
   */
  public enum Waveform {
    SAW,
    SINE,
    HALF_SINE,
    TRIANGLE,
    PULSE;
    /**
     * The explicit switch, not ordinal(), fixes the wire codes, so SAW is 0 through PULSE at 4
     * even if the constants were reordered.
     */
    public int toInteger() {
      switch (this) {
        case SINE:
          return 1;
        case HALF_SINE:
          return 2;
        case TRIANGLE:
          return 3;
        case PULSE:
          return 4;
        case SAW:
        default:
          return 0;
      }
    }
    /**
     * Writes the wire code as one byte.
     */
    public void put(ByteBuffer buf) {
      buf.put((byte)toInteger());
    }
    /**
     * Inverse of toInteger for codes 0 to 4; any other int returns null instead of throwing.
     */
    public static Waveform valueOf(int x) {
      switch (x) {
        case 0:
          return SAW;
        case 1:
          return SINE;
        case 2:
          return HALF_SINE;
        case 3:
          return TRIANGLE;
        case 4:
          return PULSE;
        default:
          return null;
      }
    }
    public static Waveform get(ByteBuffer buf) {
      // The byte widens to int with sign, so only bytes 0 to 4 give a constant, and bytes from
      // 0x80 upward arrive as negative numbers and give null.
      return valueOf(buf.get());
    }
  }
}
