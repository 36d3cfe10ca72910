/*
 * Defines the sensor request/response pairs, each a Message wrapper holding a Structle payload
 * that encodes its fields into a fixed-size byte image. A Get payload carries no bytes; its
 * matching State payload carries the reading: a 32-bit unsigned power or voltage value, or a
 * 4-byte float lux level. Each wrapper pairs its payload with one Protocol.MessageType constant
 * through getType. Structle.write and read wrap the byte array in a little-endian ByteBuffer and
 * call the payload's put or get, so the byte order comes from there.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

/**
 * Sensor Message Structures.
 */
@SuppressWarnings({"WeakerAccess", "PackageVisibleField", "unused"})
public class Sensor {
    // Private so Sensor serves only as a holder for its nested types and is never instantiated.
    private Sensor() { }

    // Wraps a StatePowerInstantaneous payload so it can travel as a typed message; the no-argument
    // constructor lets it be built reflectively with an empty payload.
    public static final class StatePowerInstantaneousMessage extends Message {
        private final StatePowerInstantaneous payload;

        public StatePowerInstantaneousMessage() { this(null); }
        public StatePowerInstantaneousMessage(StatePowerInstantaneous statePowerInstantaneous) {
            // A null argument is replaced by an empty payload, so getPayload never returns null.
            payload = statePowerInstantaneous != null ? statePowerInstantaneous : new StatePowerInstantaneous();
        }

        @Override
        public StatePowerInstantaneous getPayload() { return payload; }

        /**
         * Ties this wrapper to its protocol message type; the other wrappers follow the same
         * pattern with their own constants.
         */
        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.SENSOR_STATE_POWER_INSTANTANEOUS; }
    }

    // Power reading held as an unsigned 32-bit value, widened to long so values above
    // Integer.MAX_VALUE stay positive in Java.
    public static final class StatePowerInstantaneous extends Structle {
        /**
         * Four bytes on the wire, matching the single int written by put.
         */
        public static final int SIZE = INT_SIZE;

        private long milliwatts;

        public StatePowerInstantaneous() { }
        public StatePowerInstantaneous(long milliwatts) { this.milliwatts = milliwatts; }

        public long getMilliwatts() { return milliwatts; }

        @Override
        public String toString() {
            return String.format("[%d]", milliwatts);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            // Only the low 32 bits are written; a value of 2^32 or more loses its high bits.
            buffer.putInt((int) milliwatts);
        }

        @Override
        public void get(ByteBuffer buffer) {
            // Masking undoes sign extension: 3,000,000,000 is stored as the int -1,294,967,296 and
            // reads back as 3,000,000,000.
            milliwatts = buffer.getInt() & 0xffffffffL;
        }
    }

    // Request wrapper whose payload has no fields; the message type alone asks for the power
    // reading.
    public static final class GetPowerInstantaneousMessage extends Message {
        private final GetPowerInstantaneous payload;

        public GetPowerInstantaneousMessage() { this(null); }
        public GetPowerInstantaneousMessage(GetPowerInstantaneous getPowerInstantaneous) {
            payload = getPowerInstantaneous != null ? getPowerInstantaneous : new GetPowerInstantaneous();
        }

        @Override
        public GetPowerInstantaneous getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.SENSOR_GET_POWER_INSTANTANEOUS; }
    }

    // Zero-size payload, so toData yields an empty array and put and get touch nothing.
    public static final class GetPowerInstantaneous extends Structle {
        public static final int SIZE = 0;

        @Override
        public String toString() {
            return "[]";
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) { }

        @Override
        public void get(ByteBuffer buffer) { }
    }

    public static final class StateDimmerVoltageMessage extends Message {
        private final StateDimmerVoltage payload;

        public StateDimmerVoltageMessage() { this(null); }
        public StateDimmerVoltageMessage(StateDimmerVoltage stateDimmerVoltage) {
            payload = stateDimmerVoltage != null ? stateDimmerVoltage : new StateDimmerVoltage();
        }

        @Override
        public StateDimmerVoltage getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.SENSOR_STATE_DIMMER_VOLTAGE; }
    }

    // Voltage reading with the same unsigned 32-bit encoding as StatePowerInstantaneous.
    public static final class StateDimmerVoltage extends Structle {
        public static final int SIZE = INT_SIZE;

        private long voltage;

        public StateDimmerVoltage() { }
        public StateDimmerVoltage(long voltage) { this.voltage = voltage; }

        public long getVoltage() { return voltage; }

        @Override
        public String toString() {
            return String.format("[%d]", voltage);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            buffer.putInt((int) voltage);
        }

        @Override
        public void get(ByteBuffer buffer) {
            // Masked with 0xffffffffL for the same reason as the power reading, so the result lies
            // in 0 to 4,294,967,295.
            voltage = buffer.getInt() & 0xffffffffL;
        }
    }

    public static final class GetDimmerVoltageMessage extends Message {
        private final GetDimmerVoltage payload;

        public GetDimmerVoltageMessage() { this(null); }
        public GetDimmerVoltageMessage(GetDimmerVoltage getDimmerVoltage) {
            payload = getDimmerVoltage != null ? getDimmerVoltage : new GetDimmerVoltage();
        }

        @Override
        public GetDimmerVoltage getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.SENSOR_GET_DIMMER_VOLTAGE; }
    }

    // Empty request payload for the dimmer voltage; it reads and writes no bytes.
    public static final class GetDimmerVoltage extends Structle {
        public static final int SIZE = 0;

        @Override
        public String toString() {
            return "[]";
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) { }

        @Override
        public void get(ByteBuffer buffer) { }
    }

    /**
     * Response message for {@link GetAmbientLightMessage} message.
     * <pre>
     * | field                        | type [size]  | value                                           |
     * +------------------------------+--------------+-------------------------------------------------+
     * | StateAmbientLight.lux        | Float [4]    | lux level                                       |
     * </pre>
     */
    public static final class StateAmbientLightMessage extends Message {
        private final StateAmbientLight payload;

        public StateAmbientLightMessage() { this(null); }
        public StateAmbientLightMessage(StateAmbientLight stateAmbientLight) {
            this.payload = stateAmbientLight != null ? stateAmbientLight : new StateAmbientLight();
        }

        @Override
        public StateAmbientLight getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.SENSOR_STATE_AMBIENT_LIGHT; }
    }

    /**
     * Ambient light level reading.
     */
    public static final class StateAmbientLight extends Structle {
        /**
         * Four bytes, the width of an IEEE 754 single-precision float.
         */
        public static final int SIZE = FLOAT_SIZE;

        /**
         * lux level.
         */
        private float lux;

        public StateAmbientLight() { }
        public StateAmbientLight(float lux) { this.lux = lux; }

        public float getLux() { return this.lux; }

        @Override
        public String toString() {
            // %g uses six significant digits, so a lux of 12.5 prints as [12.5000].
            return String.format("[%g]", lux);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            // Writes the float's raw IEEE 754 bits; get reads them back unchanged, including NaN
            // and infinities.
            buffer.putFloat(lux);
        }

        @Override
        public void get(ByteBuffer buffer) {
            lux = buffer.getFloat();
        }
    }

    public static final class GetAmbientLightMessage extends Message {
        private final GetAmbientLight payload;

        public GetAmbientLightMessage() { this(null); }
        public GetAmbientLightMessage(GetAmbientLight getAmbientLight) {
            payload = getAmbientLight != null ? getAmbientLight : new GetAmbientLight();
        }

        @Override
        public GetAmbientLight getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.SENSOR_GET_AMBIENT_LIGHT; }
    }

    // Empty request payload answered by StateAmbientLightMessage.
    public static final class GetAmbientLight extends Structle {
        public static final int SIZE = 0;

        @Override
        public String toString() {
            return "[]";
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) { }

        @Override
        public void get(ByteBuffer buffer) { }
    }
}
