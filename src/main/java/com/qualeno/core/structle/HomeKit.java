/*
 * Groups fixed-size binary payloads and their message wrappers for pairing exchanges: asking for a
 * pairing code or the pairing status, and the state replies that carry them. Each payload extends
 * Structle and writes and reads its fields in the same order through a ByteBuffer. Its constant
 * SIZE matches the bytes it moves. Each Message subclass owns one payload, uses an empty one when
 * given null, and names a Protocol.MessageType so Message can build the header and pick the class
 * when parsing. Byte order comes from the buffer, which Message sets to little-endian.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Only a namespace for the nested types; the private constructor stops it from being instantiated.
 */
public class HomeKit {
    private HomeKit() {}

    /**
     * Carries a 64-byte field that goes on the wire as exactly those bytes, with no length prefix.
     */
    public static final class GetPairingCodeFactory extends Structle {
        // Defines size of byte field
        public final static int AUTH_CODE_SIZE = 64;

        /**
         * Is AUTH_CODE_SIZE long after either constructor, so put and get each move exactly SIZE
         * bytes.
         */
        private byte[] authCode;

        /**
         * Starts zero-filled, ready for get to fill it.
         */
        public GetPairingCodeFactory() {
            authCode = new byte[AUTH_CODE_SIZE];
        }

        public GetPairingCodeFactory(byte[] authCode) {
            // A shorter array is padded with zeros and a longer one is cut: for example, 10 given
            // bytes become those 10 plus 54 zeros. A null array throws NullPointerException at the
            // length check.
            if (authCode.length != AUTH_CODE_SIZE) {
                this.authCode = Arrays.copyOf(authCode, AUTH_CODE_SIZE);
            } else {
                // A correctly sized array is kept without copying, so later changes by the caller
                // show up in this payload and the other way round.
                this.authCode = authCode;
            }
        }

        /**
         * Returns the internal array itself, not a copy.
         */
        public byte[] getAuthCode() {
            return authCode;
        }

        @Override
        public String toString() {
            return String.format("[%s]", authCode);
        }

        public final static int SIZE = AUTH_CODE_SIZE;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            buffer.put(authCode);
        }

        /**
         * Fills the existing array in place and takes 64 bytes; a buffer with fewer remaining
         * throws BufferUnderflowException.
         */
        @Override
        public void get(ByteBuffer buffer) {
            buffer.get(authCode);
        }
    }

    /**
     * Request message whose payload is the 64-byte field; the no-argument form carries all zeros.
     */
    public static final class GetPairingCodeFactoryMessage extends Message {
        private final GetPairingCodeFactory payload;

        public GetPairingCodeFactoryMessage() {
            this(null);
        }

        public GetPairingCodeFactoryMessage(GetPairingCodeFactory payload) {
            // Null becomes a zero-filled payload, so getPayload never returns null.
            if (payload == null) payload = new GetPairingCodeFactory();
            this.payload = payload;
        }


        @Override
        public GetPairingCodeFactory getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.HOME_KIT_GET_PAIRING_CODE_FACTORY;
        }
    }


    /**
     * Encoded on the wire as one byte: UNPAIRED is 0 and PAIRED is 1.
     */
    public enum PairingStatus {
        UNPAIRED,
        PAIRED;

        public int toInteger() {
            int number = 0;

            // Any constant other than PAIRED keeps the default 0.
            switch (this) {
                case PAIRED:
                    number = 1;
                    break;
            }
            return number;
        }

        public void put(ByteBuffer buffer) {
            buffer.put((byte) toInteger());
        }

        /**
         * Values other than 0 and 1 return null instead of throwing.
         */
        public static PairingStatus valueOf(int number) {
            PairingStatus status = null;

            switch (number) {
                case 0:
                    status = UNPAIRED;
                    break;
                case 1:
                    status = PAIRED;
                    break;
            }
            return status;
        }

        public static PairingStatus get(ByteBuffer buffer) {
            // The byte is sign-extended to int, so 0x01 gives PAIRED, while 0xFF becomes -1 and
            // gives null.
            return valueOf(buffer.get());
        }
    }

    public static final class StatePairingStatus extends Structle {
        /**
         * Null until the constructor or get sets it; put needs it set.
         */
        private PairingStatus state;

        public StatePairingStatus() {}

        public StatePairingStatus(PairingStatus state) {
            this.state = state;
        }

        public PairingStatus getState() {
            return state;
        }

        @Override
        public String toString() {
            return String.format("[%s]", state);
        }

        public final static int SIZE = 1;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            state.put(buffer);
        }

        @Override
        public void get(ByteBuffer buffer) {
            // Can leave state null when the byte is neither 0 nor 1.
            state = PairingStatus.get(buffer);
        }
    }

    /**
     * Reply message carrying the one-byte pairing status.
     */
    public static final class StatePairingStatusMessage extends Message {
        private final StatePairingStatus payload;

        public StatePairingStatusMessage() {
            this(null);
        }

        public StatePairingStatusMessage(StatePairingStatus payload) {
            if (payload == null) payload = new StatePairingStatus();
            this.payload = payload;
        }


        @Override
        public StatePairingStatus getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.HOME_KIT_STATE_PAIRING_STATUS;
        }
    }

    /**
     * Empty payload: the message type alone marks the request, so put and get move no bytes.
     */
    public static final class GetPairingStatus extends Structle {
        @Override
        public String toString() {
            return "[]";
        }

        public final static int SIZE = 0;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {

        }

        @Override
        public void get(ByteBuffer buffer) {

        }
    }

    public static final class GetPairingStatusMessage extends Message {
        private final GetPairingStatus payload;

        public GetPairingStatusMessage() {
            this(null);
        }

        public GetPairingStatusMessage(GetPairingStatus payload) {
            if (payload == null) payload = new GetPairingStatus();
            this.payload = payload;
        }


        @Override
        public GetPairingStatus getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.HOME_KIT_GET_PAIRING_STATUS;
        }
    }

    /**
     * Holds the code as an unsigned 32-bit value in a long.
     */
    public static final class StatePairingCode extends Structle {
        private long code;

        public StatePairingCode() {}

        public StatePairingCode(long code) {
            this.code = code;
        }

        public long getCode() {
            return code;
        }

        @Override
        public String toString() {
            return String.format("[%d]", code);
        }

        /**
         * Four bytes, from the bit size of int.
         */
        public final static int SIZE = Integer.SIZE / 8;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            // Only the low 32 bits are written: 4294967295 goes out as FF FF FF FF, and larger
            // values lose their high bits.
            buffer.putInt((int) code);
        }

        @Override
        public void get(ByteBuffer buffer) {
            // The mask undoes sign extension, so FF FF FF FF reads back as 4294967295, not -1.
            code = buffer.getInt() & 0xFFFFFFFFL;
        }
    }

    public static final class StatePairingCodeMessage extends Message {
        private final StatePairingCode payload;

        public StatePairingCodeMessage() {
            this(null);
        }

        public StatePairingCodeMessage(StatePairingCode payload) {
            if (payload == null) payload = new StatePairingCode();
            this.payload = payload;
        }


        @Override
        public StatePairingCode getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.HOME_KIT_STATE_PAIRING_CODE;
        }
    }

    /**
     * Request payload with a 32-bit value named ipv4 and a 16-bit port, both treated as unsigned.
     */
    public static final class GetPairingCode extends Structle {
        private long ipv4;
        private int  port;

        public GetPairingCode() {}

        public GetPairingCode(long ipv4, int port) {
            this.ipv4 = ipv4;
            this.port = port;
        }

        public long getIpv4() {
            return ipv4;
        }

        public int getPort() {
            return port;
        }

        @Override
        public String toString() {
            return String.format("[%d, %d]", ipv4, port);
        }

        /**
         * 4 + 2 = 6 bytes: the ipv4 value first, then the port.
         */
        public final static int SIZE = Integer.SIZE / 8 + Short.SIZE / 8;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            buffer.putInt((int) ipv4);
            // A port above 65535 loses its high bits in the cast.
            buffer.putShort((short) port);
        }

        @Override
        public void get(ByteBuffer buffer) {
            ipv4 = buffer.getInt() & 0xFFFFFFFFL;
            // The masks keep both fields unsigned, so a port of FF FF reads as 65535, not -1.
            port = buffer.getShort() & 0xFFFF;
        }
    }

    /**
     * Request message that carries the six-byte ipv4 and port payload.
     */
    public static final class GetPairingCodeMessage extends Message {
        private final GetPairingCode payload;

        public GetPairingCodeMessage() {
            this(null);
        }

        public GetPairingCodeMessage(GetPairingCode payload) {
            if (payload == null) payload = new GetPairingCode();
            this.payload = payload;
        }


        @Override
        public GetPairingCode getPayload() {
            return payload;
        }

        @Override
        public Protocol.MessageType getType() {
            return Protocol.MessageType.HOME_KIT_GET_PAIRING_CODE;
        }
    }
}
