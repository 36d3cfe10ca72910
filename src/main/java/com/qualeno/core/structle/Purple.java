/*
 * Defines byte-level payloads and their message wrappers for a group of device settings, mostly in
 * triples of Get, Set and State classes that extend Structle and report a fixed byte count through
 * getSize. Each payload writes its fields into a ByteBuffer with put and reads them back with get
 * in the same order, so bytes produced by put on one instance decode with get on a fresh instance
 * of the same class. Every Get payload is zero bytes long; the rest carry one LightDevice.Hsbk
 * color delegated to that type's own put and get, one unsigned byte held in a short, or, for
 * SetAuthLocked, a 64-byte code plus one byte. Each payload except SetAuthLocked is paired with a
 * Message subclass that holds a never-null payload and reports its own Protocol.MessageType
 * constant.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Serves only as a namespace: the private constructor below blocks instantiation, and every member
 * is a static nested class.
 */
public class Purple {

    // Prevent default constructor.
    private Purple() {
    }

    /**
     * Payload holding one LightDevice.Hsbk, whose byte layout is entirely whatever Hsbk.put
     * writes.
     */
    public static final class StateNetFailureWanColor extends Structle {

        /**
         * Lets callers size a buffer without serializing, so it has to match the byte count
         * color.put actually writes; too little remaining space makes ByteBuffer throw
         * BufferOverflowException.
         */
        public static final int SIZE = 8; // bytes

        /**
         * Both constructors assign this field, so the null initializer is replaced before any
         * method can run.
         */
        private LightDevice.Hsbk color = null;

        public StateNetFailureWanColor() {
            // A fresh Hsbk gives get an object to decode into and gives put something to write.
            color = new LightDevice.Hsbk();
        }

        public StateNetFailureWanColor(final LightDevice.Hsbk value) {
            // Keeps the caller's instance rather than a copy, so later changes to that Hsbk show
            // up in what put writes; a null value must not be passed, because put and get call
            // through this field without a check.
            color = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public LightDevice.Hsbk getColor() {
            // Returns the held instance itself; after get has run, this is the decoded color.
            return color;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // Advances the buffer position by however many bytes Hsbk writes, which callers
            // encoding further fields after this one rely on.
            color.put(buffer);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Decodes in place into the existing Hsbk object, so a reference obtained earlier from
            // getColor sees the new values.
            color.get(buffer);
        }

        @Override
        public String toString() {
            // Wraps Hsbk's own text in brackets, the same bracketed style every payload here uses.
            return String.format("[%s]", color);
        }
    }

    public static final class StateNetFailureWanColorMessage extends Message {

        /**
         * Final and never null: both constructors end in the one-argument form, which substitutes
         * a default payload for null.
         */
        private final StateNetFailureWanColor payload;

        public StateNetFailureWanColorMessage() {
            // Delegating with null keeps the default-payload rule in a single place.
            this(null);
        }

        public StateNetFailureWanColorMessage(final StateNetFailureWanColor value) {
            // A null argument yields a payload with a fresh Hsbk; a non-null one is kept by
            // reference, so the caller and this message share it.
            payload = value != null ? value : new StateNetFailureWanColor();
        }

        /**
         * Narrows the return type of the Message method, so callers get the concrete payload class
         * without a cast.
         */
        @Override
        public StateNetFailureWanColor getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            // Each wrapper in this file returns a different constant, and this is the only thing
            // that distinguishes it from the Set wrapper with the same payload layout.
            return Protocol.MessageType.PURPLE_STATE_NET_FAILURE_WAN_COLOR;
        }
    }

    /**
     * Request body with no fields: SIZE is 0, and put and get leave the buffer position untouched,
     * so it adds nothing to an encoded message.
     */
    public static final class GetNetFailureWanColor extends Structle {

        public static final int SIZE = 0; // bytes

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public String toString() {
            return "[]";
        }
    }

    /**
     * Since its payload has no state, every payload this wrapper can hold encodes to the same zero
     * bytes.
     */
    public static final class GetNetFailureWanColorMessage extends Message {

        private final GetNetFailureWanColor payload;

        public GetNetFailureWanColorMessage() {
            this(null);
        }

        public GetNetFailureWanColorMessage(final GetNetFailureWanColor value) {
            payload = value != null ? value : new GetNetFailureWanColor();
        }

        @Override
        public GetNetFailureWanColor getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_GET_NET_FAILURE_WAN_COLOR;
        }
    }

    /**
     * Same one-Hsbk layout and code as StateNetFailureWanColor, so bytes written by one decode
     * correctly with the other.
     */
    public static final class SetNetFailureWanColor extends Structle {

        public static final int SIZE = 8; // bytes

        private LightDevice.Hsbk color = null;

        public SetNetFailureWanColor() {
            color = new LightDevice.Hsbk();
        }

        public SetNetFailureWanColor(final LightDevice.Hsbk value) {
            // The caller's Hsbk is stored by reference and must be non-null before put or get is
            // called.
            color = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public LightDevice.Hsbk getColor() {
            return color;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            color.put(buffer);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Overwrites the held Hsbk's fields rather than replacing the object.
            color.get(buffer);
        }

        @Override
        public String toString() {
            return String.format("[%s]", color);
        }
    }

    /**
     * Default construction yields a payload whose Hsbk holds whatever Hsbk's no-argument
     * constructor sets.
     */
    public static final class SetNetFailureWanColorMessage extends Message {

        private final SetNetFailureWanColor payload;

        public SetNetFailureWanColorMessage() {
            this(null);
        }

        public SetNetFailureWanColorMessage(final SetNetFailureWanColor value) {
            // Null falls back to a new default payload, so getPayload never returns null.
            payload = value != null ? value : new SetNetFailureWanColor();
        }

        @Override
        public SetNetFailureWanColor getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_SET_NET_FAILURE_WAN_COLOR;
        }
    }

    /**
     * Hsbk payload laid out exactly like the WAN variants above; only the wrapper's message type
     * tells the two apart.
     */
    public static final class StateNetFailureLanColor extends Structle {

        public static final int SIZE = 8; // bytes

        private LightDevice.Hsbk color = null;

        public StateNetFailureLanColor() {
            color = new LightDevice.Hsbk();
        }

        public StateNetFailureLanColor(final LightDevice.Hsbk value) {
            // No copy and no null check; the same precondition as the other Hsbk constructors
            // applies.
            color = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public LightDevice.Hsbk getColor() {
            return color;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // Writes nothing of its own, only what the delegated Hsbk writes.
            color.put(buffer);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            color.get(buffer);
        }

        @Override
        public String toString() {
            return String.format("[%s]", color);
        }
    }

    public static final class StateNetFailureLanColorMessage extends Message {

        private final StateNetFailureLanColor payload;

        public StateNetFailureLanColorMessage() {
            this(null);
        }

        public StateNetFailureLanColorMessage(final StateNetFailureLanColor value) {
            // Substitutes a default payload for null, as every wrapper here does.
            payload = value != null ? value : new StateNetFailureLanColor();
        }

        @Override
        public StateNetFailureLanColor getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_STATE_NET_FAILURE_LAN_COLOR;
        }
    }

    /**
     * Another zero-byte request body; encoding and decoding it are no-ops.
     */
    public static final class GetNetFailureLanColor extends Structle {

        public static final int SIZE = 0; // bytes

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public String toString() {
            return "[]";
        }
    }

    /**
     * Wraps the empty LAN request; getType is the only part that varies between the empty-request
     * wrappers.
     */
    public static final class GetNetFailureLanColorMessage extends Message {

        private final GetNetFailureLanColor payload;

        public GetNetFailureLanColorMessage() {
            this(null);
        }

        public GetNetFailureLanColorMessage(final GetNetFailureLanColor value) {
            payload = value != null ? value : new GetNetFailureLanColor();
        }

        @Override
        public GetNetFailureLanColor getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_GET_NET_FAILURE_LAN_COLOR;
        }
    }

    /**
     * Mirrors StateNetFailureLanColor byte for byte; a value read into one can be written out by
     * the other without conversion.
     */
    public static final class SetNetFailureLanColor extends Structle {

        public static final int SIZE = 8; // bytes

        private LightDevice.Hsbk color = null;

        public SetNetFailureLanColor() {
            color = new LightDevice.Hsbk();
        }

        public SetNetFailureLanColor(final LightDevice.Hsbk value) {
            // Shares the caller's Hsbk instead of copying it.
            color = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public LightDevice.Hsbk getColor() {
            return color;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            color.put(buffer);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Decoding needs the Hsbk created by a constructor to already exist.
            color.get(buffer);
        }

        @Override
        public String toString() {
            return String.format("[%s]", color);
        }
    }

    public static final class SetNetFailureLanColorMessage extends Message {

        private final SetNetFailureLanColor payload;

        public SetNetFailureLanColorMessage() {
            this(null);
        }

        public SetNetFailureLanColorMessage(final SetNetFailureLanColor value) {
            // Any non-null payload is used as given, including one the caller keeps modifying.
            payload = value != null ? value : new SetNetFailureLanColor();
        }

        @Override
        public SetNetFailureLanColor getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_SET_NET_FAILURE_LAN_COLOR;
        }
    }

    //
    // MISCELLANEOUS
    //

    public static final class StateResetColorSequenceAlt extends Structle {

        /**
         * One byte on the wire; a short is used so the field can hold the full unsigned range 0 to
         * 255 that get produces.
         */
        public static final int SIZE = 1; // bytes

        /**
         * Meaningful range is 0 to 255, since put keeps only the low 8 bits: 300 would go out as
         * 44 and read back as 44.
         */
        private short variation = 0;

        public StateResetColorSequenceAlt() {
            // No-op.
        }

        public StateResetColorSequenceAlt(final short value) {
            // Stores the value unchecked; range limiting happens only when put truncates it.
            variation = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public short getVariation() {
            return variation;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // The cast drops everything above the low byte: 255 goes out as 0xFF, 256 as 0x00.
            buffer.put((byte) variation);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Masking with 0xFF undoes sign extension: the byte 0xC8 would otherwise become -56,
            // but here reads as 200.
            variation = (short) (buffer.get() & 0xFF);
        }

        @Override
        public String toString() {
            // Prints the decimal value, for example [200].
            return String.format("[%d]", variation);
        }
    }

    public static final class StateResetColorSequenceAltMessage extends Message {

        private final StateResetColorSequenceAlt payload;

        public StateResetColorSequenceAltMessage() {
            this(null);
        }

        public StateResetColorSequenceAltMessage(final StateResetColorSequenceAlt value) {
            // A null argument gives a payload whose byte starts at 0.
            payload = value != null ? value : new StateResetColorSequenceAlt();
        }

        @Override
        public StateResetColorSequenceAlt getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_STATE_RESET_COLOR_SEQUENCE_ALT;
        }
    }

    /**
     * Zero-byte request; its bytes carry no data, so only the wrapper's type distinguishes it.
     */
    public static final class GetResetColorSequenceAlt extends Structle {

        public static final int SIZE = 0; // bytes

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public String toString() {
            return "[]";
        }
    }

    /**
     * Default payload is an empty GetResetColorSequenceAlt, and supplying your own changes nothing
     * on the wire.
     */
    public static final class GetResetColorSequenceAltMessage extends Message {

        private final GetResetColorSequenceAlt payload;

        public GetResetColorSequenceAltMessage() {
            this(null);
        }

        public GetResetColorSequenceAltMessage(final GetResetColorSequenceAlt value) {
            payload = value != null ? value : new GetResetColorSequenceAlt();
        }

        @Override
        public GetResetColorSequenceAlt getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_GET_RESET_COLOR_SEQUENCE_ALT;
        }
    }

    /**
     * Same single unsigned byte as the State form; a value survives a put and get round trip only
     * if it lies in 0 to 255.
     */
    public static final class SetResetColorSequenceAlt extends Structle {

        public static final int SIZE = 1; // bytes

        private short variation = 0;

        public SetResetColorSequenceAlt() {
            // No-op.
        }

        public SetResetColorSequenceAlt(final short value) {
            // Negative or oversized shorts are accepted here and only cut down to their low byte
            // by put, so -1 is written as 0xFF and reads back as 255.
            variation = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public short getVariation() {
            return variation;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            buffer.put((byte) variation);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Read as unsigned, so getVariation after decoding always returns 0 to 255.
            variation = (short) (buffer.get() & 0xFF);
        }

        @Override
        public String toString() {
            return String.format("[%d]", variation);
        }
    }

    public static final class SetResetColorSequenceAltMessage extends Message {

        private final SetResetColorSequenceAlt payload;

        public SetResetColorSequenceAltMessage() {
            this(null);
        }

        public SetResetColorSequenceAltMessage(final SetResetColorSequenceAlt value) {
            // Null selects a payload whose byte is 0.
            payload = value != null ? value : new SetResetColorSequenceAlt();
        }

        @Override
        public SetResetColorSequenceAlt getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_SET_RESET_COLOR_SEQUENCE_ALT;
        }
    }

    /**
     * Hsbk payload sharing the layout of the network-failure color payloads, sized through the
     * same SIZE of 8.
     */
    public static final class StatePowerOnDefaultColor extends Structle {

        public static final int SIZE = 8; // bytes

        private LightDevice.Hsbk color = null;

        public StatePowerOnDefaultColor() {
            color = new LightDevice.Hsbk();
        }

        public StatePowerOnDefaultColor(final LightDevice.Hsbk value) {
            // Held by reference; a null here leaves put and get without an object to call.
            color = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public LightDevice.Hsbk getColor() {
            return color;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // Bytes and their order come entirely from Hsbk.put.
            color.put(buffer);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Fills the existing Hsbk, so the field is never replaced after construction.
            color.get(buffer);
        }

        @Override
        public String toString() {
            return String.format("[%s]", color);
        }
    }

    public static final class StatePowerOnDefaultColorMessage extends Message {

        private final StatePowerOnDefaultColor payload;

        public StatePowerOnDefaultColorMessage() {
            this(null);
        }

        public StatePowerOnDefaultColorMessage(final StatePowerOnDefaultColor value) {
            // Falls back to a payload with a fresh Hsbk when given null.
            payload = value != null ? value : new StatePowerOnDefaultColor();
        }

        @Override
        public StatePowerOnDefaultColor getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_STATE_POWER_ON_DEFAULT_COLOR;
        }
    }

    /**
     * Empty request body with no bytes to write or read.
     */
    public static final class GetPowerOnDefaultColor extends Structle {

        public static final int SIZE = 0; // bytes

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public String toString() {
            return "[]";
        }
    }

    public static final class GetPowerOnDefaultColorMessage extends Message {

        private final GetPowerOnDefaultColor payload;

        public GetPowerOnDefaultColorMessage() {
            this(null);
        }

        public GetPowerOnDefaultColorMessage(final GetPowerOnDefaultColor value) {
            // Any instance of the empty payload behaves the same, so null and non-null arguments
            // encode identically.
            payload = value != null ? value : new GetPowerOnDefaultColor();
        }

        @Override
        public GetPowerOnDefaultColor getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_GET_POWER_ON_DEFAULT_COLOR;
        }
    }

    /**
     * Identical code to StatePowerOnDefaultColor; only the wrapper's message type differs.
     */
    public static final class SetPowerOnDefaultColor extends Structle {

        public static final int SIZE = 8; // bytes

        private LightDevice.Hsbk color = null;

        public SetPowerOnDefaultColor() {
            color = new LightDevice.Hsbk();
        }

        public SetPowerOnDefaultColor(final LightDevice.Hsbk value) {
            // The argument is not copied, so the caller and this payload share one Hsbk.
            color = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public LightDevice.Hsbk getColor() {
            return color;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            color.put(buffer);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Decoding assumes the buffer holds at least as many bytes as Hsbk.get reads.
            color.get(buffer);
        }

        @Override
        public String toString() {
            return String.format("[%s]", color);
        }
    }

    public static final class SetPowerOnDefaultColorMessage extends Message {

        private final SetPowerOnDefaultColor payload;

        public SetPowerOnDefaultColorMessage() {
            this(null);
        }

        public SetPowerOnDefaultColorMessage(final SetPowerOnDefaultColor value) {
            // A non-null payload is kept as is, so later edits to it change what this message
            // carries.
            payload = value != null ? value : new SetPowerOnDefaultColor();
        }

        @Override
        public SetPowerOnDefaultColor getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_SET_POWER_ON_DEFAULT_COLOR;
        }
    }

    /**
     * Single unsigned byte, with the same encode and decode rules as the reset-sequence payloads.
     */
    public static final class StateFactoryResetTriggerAlt extends Structle {

        public static final int SIZE = 1; // bytes

        private short variation = 0;

        public StateFactoryResetTriggerAlt() {
            // No-op.
        }

        public StateFactoryResetTriggerAlt(final short value) {
            // Stored as given; only put limits it, by keeping its low 8 bits.
            variation = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public short getVariation() {
            return variation;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // Truncating cast: 511 is written as 0xFF.
            buffer.put((byte) variation);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // The mask keeps the result in 0 to 255 whatever the byte's sign.
            variation = (short) (buffer.get() & 0xFF);
        }

        @Override
        public String toString() {
            return String.format("[%d]", variation);
        }
    }

    public static final class StateFactoryResetTriggerAltMessage extends Message {

        private final StateFactoryResetTriggerAlt payload;

        public StateFactoryResetTriggerAltMessage() {
            this(null);
        }

        public StateFactoryResetTriggerAltMessage(final StateFactoryResetTriggerAlt value) {
            // Null yields a payload whose byte starts at 0.
            payload = value != null ? value : new StateFactoryResetTriggerAlt();
        }

        @Override
        public StateFactoryResetTriggerAlt getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_STATE_FACTORY_RESET_TRIGGER_ALT;
        }
    }

    /**
     * Zero-byte request whose put and get do nothing.
     */
    public static final class GetFactoryResetTriggerAlt extends Structle {

        public static final int SIZE = 0; // bytes

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public String toString() {
            return "[]";
        }
    }

    public static final class GetFactoryResetTriggerAltMessage extends Message {

        private final GetFactoryResetTriggerAlt payload;

        public GetFactoryResetTriggerAltMessage() {
            this(null);
        }

        public GetFactoryResetTriggerAltMessage(final GetFactoryResetTriggerAlt value) {
            // Uses the given empty payload or a new one; both encode to zero bytes.
            payload = value != null ? value : new GetFactoryResetTriggerAlt();
        }

        @Override
        public GetFactoryResetTriggerAlt getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_GET_FACTORY_RESET_TRIGGER_ALT;
        }
    }

    /**
     * Byte-for-byte the same as StateFactoryResetTriggerAlt, so either can decode the other's
     * output.
     */
    public static final class SetFactoryResetTriggerAlt extends Structle {

        public static final int SIZE = 1; // bytes

        private short variation = 0;

        public SetFactoryResetTriggerAlt() {
            // No-op.
        }

        public SetFactoryResetTriggerAlt(final short value) {
            // No range check; values outside 0 to 255 change when put truncates them.
            variation = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public short getVariation() {
            return variation;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            buffer.put((byte) variation);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Decoded as unsigned, so 0xFF reads back as 255, not -1.
            variation = (short) (buffer.get() & 0xFF);
        }

        @Override
        public String toString() {
            return String.format("[%d]", variation);
        }
    }

    public static final class SetFactoryResetTriggerAltMessage extends Message {

        private final SetFactoryResetTriggerAlt payload;

        public SetFactoryResetTriggerAltMessage() {
            this(null);
        }

        public SetFactoryResetTriggerAltMessage(final SetFactoryResetTriggerAlt value) {
            // Null is replaced by a default payload, keeping getPayload non-null.
            payload = value != null ? value : new SetFactoryResetTriggerAlt();
        }

        @Override
        public SetFactoryResetTriggerAlt getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_SET_FACTORY_RESET_TRIGGER_ALT;
        }
    }

    /**
     * One-byte payload named flags; this class reads and writes the byte as a single unsigned
     * value and interprets no individual bits.
     */
    public static final class StateLocked extends Structle {

        public static final int SIZE = 1; // bytes

        /**
         * Holds 0 to 255 after get; put writes only its low 8 bits.
         */
        private short flags = 0;

        public StateLocked() {
            // No-op.
        }

        public StateLocked(final short value) {
            flags = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public short getFlags() {
            return flags;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // Emits exactly the one byte SIZE accounts for.
            buffer.put((byte) flags);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Masking keeps high-bit values positive, so 0x80 becomes 128.
            flags = (short) (buffer.get() & 0xFF);
        }

        @Override
        public String toString() {
            return String.format("[%d]", flags);
        }
    }

    public static final class StateLockedMessage extends Message {

        private final StateLocked payload;

        public StateLockedMessage() {
            this(null);
        }

        public StateLockedMessage(final StateLocked value) {
            // A null argument gives a payload whose byte is 0.
            payload = value != null ? value : new StateLocked();
        }

        @Override
        public StateLocked getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_STATE_LOCKED;
        }
    }

    /**
     * Zero-byte request with no fields to encode.
     */
    public static final class GetLocked extends Structle {

        public static final int SIZE = 0; // bytes

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // This Structle has no fields.
        }

        @Override
        public String toString() {
            return "[]";
        }
    }

    public static final class GetLockedMessage extends Message {

        private final GetLocked payload;

        public GetLockedMessage() {
            this(null);
        }

        public GetLockedMessage(final GetLocked value) {
            // Falls back to a new empty payload on null.
            payload = value != null ? value : new GetLocked();
        }

        @Override
        public GetLocked getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.PURPLE_GET_LOCKED;
        }
    }

    /**
     * Fixed 65-byte payload: a 64-byte code followed by one unsigned byte.
     */
    public static final class SetAuthLocked extends Structle {

        public static final int AUTH_CODE_SIZE = 64; // bytes
        /**
         * 64 + 1 = 65, matching the two writes in put.
         */
        public static final int SIZE = AUTH_CODE_SIZE + 1; // bytes

        /**
         * Allocated at the fixed length so get can fill it in place and put always writes exactly
         * AUTH_CODE_SIZE bytes.
         */
        private byte[] authCode = new byte[AUTH_CODE_SIZE];
        private short flags = 0;

        public SetAuthLocked() {
            // No-op.
        }

        /**
         * The array argument must be non-null: reading its length on null throws
         * NullPointerException before any field is set.
         */
        public SetAuthLocked(final byte[] value, final short flags) {
            // An array of exactly 64 bytes is kept by reference; any other length is copied by
            // Arrays.copyOf, so 10 bytes become those 10 plus 54 zero bytes, and 80 bytes are cut
            // to their first 64.
            authCode = (value.length == AUTH_CODE_SIZE) ? value : Arrays.copyOf(value, AUTH_CODE_SIZE);
            // Stored unchecked; put keeps only its low 8 bits.
            this.flags = flags;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        /**
         * Returns the internal array, so writing into it changes what put sends, and get
         * overwrites it in place.
         */
        public byte[] getAuthCode() {
            return authCode;
        }

        public short getFlags() {
            return flags;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // Code bytes go first and the flags byte last; get reads in the same order, so
            // reordering either method alone breaks decoding.
            buffer.put(authCode);
            buffer.put((byte) flags);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Reads exactly 64 bytes into the existing array; if fewer remain, ByteBuffer throws
            // BufferUnderflowException without transferring any.
            buffer.get(authCode);
            // Same unsigned read as the other one-byte fields, giving 0 to 255.
            flags = (short) (buffer.get() & 0xFF);
        }

        @Override
        public String toString() {
            return String.format("[%s, %d]", authCode, flags);
        }
    }

    /**
     * One-byte flags payload with the same code and layout as StateLocked.
     */
    public static final class SetLocked extends Structle {

        public static final int SIZE = 1; // bytes

        private short flags = 0;

        public SetLocked() {
            // No-op.
        }

        public SetLocked(final short value) {
            // Stored unchecked until put keeps its low byte.
            flags = value;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        public short getFlags() {
            return flags;
        }

        @Override
        public void put(final ByteBuffer buffer) {
            // Writes exactly one byte, the SIZE declared above.
            buffer.put((byte) flags);
        }

        @Override
        public void get(final ByteBuffer buffer) {
            // Decoded as unsigned, so values land in 0 to 255.
            flags = (short) (buffer.get() & 0xFF);
        }

        @Override
        public String toString() {
            return String.format("[%d]", flags);
        }
    }

    public static final class SetLockedMessage extends Message {

        private final SetLocked payload;

        public SetLockedMessage() {
            this(null);
        }

        public SetLockedMessage(final SetLocked value) {
            // Null is replaced by a payload whose flags byte is 0.
            payload = value != null ? value : new SetLocked();
        }

        @Override
        public SetLocked getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            // The message type differs from StateLockedMessage, whose payload has the same
            // one-byte layout.
            return Protocol.MessageType.PURPLE_SET_LOCKED;
        }
    }
}
