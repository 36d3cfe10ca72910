/*
 * Defines the WAN request/response pairs: host name with a TLS-skip flag, keep-alive period,
 * active flag, connection status and a 32-byte auth key. Each Message wrapper substitutes an empty
 * payload for null and reports one Protocol.MessageType. Each Structle payload has a fixed SIZE
 * and writes or reads exactly that many bytes through put and get, using the string helpers from
 * Structle for the host name. The Status enum maps connection states to one-byte codes and back,
 * and an unknown code decodes to null.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Wan (wide-area-network) Message Structures.
 */
@SuppressWarnings({"WeakerAccess", "PackageVisibleField", "unused"})
public class Wan {
    // Private so Wan serves only as a holder for its nested types and is never instantiated.
    private Wan() { }

    // Response wrapper for the host setting; like the other wrappers it never holds a null
    // payload.
    public static final class StateHostMessage extends Message {
        private final StateHost payload;

        public StateHostMessage() { this(null); }
        public StateHostMessage(StateHost stateHost) {
            this.payload = stateHost != null ? stateHost : new StateHost();
        }

        @Override
        public StateHost getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_STATE_HOST; }
    }

    /**
     * Host state.
     *
     * | field                             | type [size]  | value
     * +-----------------------------------+--------------+-------------------------------------------------+
     * | StateHost.Host                    | String [32]  | hostname                                        |
     * | StateHost.InsecureSkipVerify      | Bool [1]     | true to skip TLS verification, or false.        |
     */
    public static final class StateHost extends Structle {
        /**
         * The host field takes exactly 32 bytes in the image, whatever the string length.
         */
        public static final int HOST_MAX_LENGTH = 32;
        /**
         * 33 bytes in all: 32 for the host plus one for the flag.
         */
        public static final int SIZE = HOST_MAX_LENGTH + BOOLEAN_SIZE;

        private String host;
        private boolean insecureSkipVerify;

        /**
         * Starts with an empty host so put writes 32 zero bytes instead of failing on a missing
         * string.
         */
        public StateHost() { host = ""; }
        public StateHost(String host, boolean insecureSkipVerify) {
            // Cuts the string to 32 characters; putString then limits the encoded UTF-8 bytes to
            // 32 as well.
            this.host = host.length() > HOST_MAX_LENGTH ? host.substring(0, HOST_MAX_LENGTH) : host;
            this.insecureSkipVerify = insecureSkipVerify;
        }

        public String getHost() { return host; }
        public boolean getInsecureSkipVerify() { return insecureSkipVerify; }

        @Override
        public String toString() {
            return String.format("[%s, %b]", host, insecureSkipVerify);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            // A short host such as a 9-byte name is followed by 23 zero bytes so the flag always
            // sits at offset 32.
            putString(buffer, HOST_MAX_LENGTH, host);
            buffer.put(insecureSkipVerify ? (byte) 1 : (byte) 0);
        }

        @Override
        public void get(ByteBuffer buffer) {
            // Reading stops at the first zero byte, so the padding written by put is dropped and
            // the original short name comes back.
            host = getString(buffer, HOST_MAX_LENGTH);
            // Any nonzero byte decodes as true, not only the 1 that put writes.
            insecureSkipVerify = buffer.get() != 0;
        }
    }

    // Request wrapper for the current host; its payload is empty.
    public static final class GetHostMessage extends Message {
        private final GetHost payload;

        public GetHostMessage() { this(null); }
        public GetHostMessage(GetHost getHost) {
            payload = getHost != null ? getHost : new GetHost();
        }

        @Override
        public GetHost getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_GET_HOST; }
    }

    // Zero-size payload; the request is carried by the message type alone.
    public static final class GetHost extends Structle {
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
     * Request message to set the host to connect to.
     */
    public static final class SetHostMessage extends Message {
        private final SetHost payload;

        public SetHostMessage() { this(null); }
        public SetHostMessage(SetHost setHost) {
            payload = setHost != null ? setHost : new SetHost();
        }

        @Override
        public SetHost getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_SET_HOST; }
    }

    // Same 33-byte layout and truncation rules as StateHost, so the two can be converted by
    // copying their fields.
    public static final class SetHost extends Structle {
        public static final int HOST_MAX_LENGTH = 32;
        public static final int SIZE = HOST_MAX_LENGTH + BOOLEAN_SIZE;

        private String host;
        private boolean insecureSkipVerify;

        public SetHost() { host = ""; }
        public SetHost(String host, boolean insecureSkipVerify) {
            this.host = host.length() > HOST_MAX_LENGTH ? host.substring(0, HOST_MAX_LENGTH) : host;
            this.insecureSkipVerify = insecureSkipVerify;
        }

        public String getHost() { return host; }
        public boolean getInsecureSkipVerify() { return insecureSkipVerify; }

        @Override
        public String toString() {
            return String.format("[%s, %b]", host, insecureSkipVerify);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            putString(buffer, HOST_MAX_LENGTH, host);
            buffer.put(insecureSkipVerify ? (byte) 1 : (byte) 0);
        }

        @Override
        public void get(ByteBuffer buffer) {
            host = getString(buffer, HOST_MAX_LENGTH);
            insecureSkipVerify = buffer.get() != 0;
        }
    }

    // Wrapper for a keep-alive notification whose payload has no bytes.
    public static final class StateKeepAliveMessage extends Message {
        private final StateKeepAlive payload;

        public StateKeepAliveMessage() { this(null); }
        public StateKeepAliveMessage(StateKeepAlive keepAlive) {
            this.payload = keepAlive != null ? keepAlive : new StateKeepAlive();
        }

        @Override
        public StateKeepAlive getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_STATE_KEEP_ALIVE; }
    }

    /**
     * There isn't any payload data in the message, everything is in the header.
     */
    public static final class StateKeepAlive extends Structle {
        /**
         * Zero bytes, so encoding this payload yields an empty array.
         */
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

    // Request wrapper carrying the keep-alive period.
    public static final class SetKeepAliveMessage extends Message {
        private final SetKeepAlive payload;

        public SetKeepAliveMessage() { this(null); }
        public SetKeepAliveMessage(SetKeepAlive setKeepAlive) {
            this.payload = setKeepAlive != null ? setKeepAlive : new SetKeepAlive();
        }

        @Override
        public SetKeepAlive getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_SET_KEEP_ALIVE; }
    }

    /**
     * Keep alive period.
     * <pre>
     * | field                             | type [size]  | value                                           |
     * +-----------------------------------+--------------+-------------------------------------------------+
     * | SetKeepAlive.seconds              | uint16 [2]   | keep alive period (in seconds)                  |
     * </pre>
     */
    public static final class SetKeepAlive extends Structle {
        /**
         * Two bytes, enough for periods of 0 to 65,535 seconds.
         */
        public static final int SIZE = SHORT_SIZE;

        /**
         * Held as int so the full unsigned 16-bit range stays positive in Java.
         */
        private int seconds;

        public SetKeepAlive() { }
        public SetKeepAlive(int seconds) { this.seconds = seconds; }

        public int getSeconds() { return seconds; }

        @Override
        public String toString() {
            return String.format("[%d]", seconds);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            // Only the low 16 bits are written; 70,000 would go out as 4,464.
            buffer.putShort((short) seconds);
        }

        @Override
        public void get(ByteBuffer buffer) {
            // The mask restores the unsigned value: 65,535 is written as the short -1 and reads
            // back as 65,535.
            seconds = buffer.getShort() & 0xffff;
        }
    }

    // Response wrapper reporting the WAN connection status.
    public static final class StateMessage extends Message {
        private final State payload;

        public StateMessage() { this(null); }
        public StateMessage(State state) {
            this.payload = state != null ? state : new State();
        }

        @Override
        public State getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_STATE; }
    }

    /**
     * WAN connection status, one byte.
     */
    public static final class State extends Structle {
        /**
         * One byte, the single status code written by Status.put.
         */
        public static final int SIZE = BYTE_SIZE;

        private Status status;

        public State() { }
        public State(Status status) {
            this.status = status;
        }

        public Status getStatus() { return status; }

        @Override
        public String toString() {
            return String.format("[%s]", status);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            // Delegates to the enum, which writes its integer code as one byte.
            status.put(buffer);
        }

        @Override
        public void get(ByteBuffer buffer) {
            // Decodes the byte through Status.valueOf, so an unrecognised code leaves status null.
            status = Status.get(buffer);
        }
    }

    // Request wrapper that turns the WAN on or off.
    public static final class SetMessage extends Message {
        private final Set payload;

        public SetMessage() { this(null); }
        public SetMessage(Set set) {
            this.payload = set != null ? set : new Set();
        }

        @Override
        public Set getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_SET; }
    }

    /**
     * Set the active state of WAN.
     */
    public static final class Set extends Structle {
        /**
         * One byte holding the active flag.
         */
        public static final int SIZE = BOOLEAN_SIZE;

        private boolean active;

        public Set() { }
        public Set(boolean active) {
            this.active = active;
        }

        public boolean getActive() { return active; }

        @Override
        public String toString() {
            return String.format("[%b]", active);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            // Encodes true as 1 and false as 0; get treats every nonzero byte as true.
            buffer.put(active ? (byte) 1 : (byte) 0);
        }

        @Override
        public void get(ByteBuffer buffer) {
            active = buffer.get() != 0;
        }
    }

    // Request wrapper for the WAN status, answered by StateMessage.
    public static final class GetMessage extends Message {
        private final Get payload;

        public GetMessage() { this(null); }
        public GetMessage(Get get) {
            this.payload = get != null ? get : new Get();
        }

        @Override
        public Get getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_GET; }
    }

    // Empty request payload; it reads and writes no bytes.
    public static final class Get extends Structle {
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

    // Response wrapper carrying the stored auth key.
    public static final class StateAuthKeyMessage extends Message {
        private final StateAuthKey payload;

        public StateAuthKeyMessage() { this(null); }
        public StateAuthKeyMessage(StateAuthKey key) {
            this.payload = key != null ? key : new StateAuthKey();
        }

        @Override
        public StateAuthKey getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_STATE_AUTH_KEY; }
    }

    /**
     * AuthKey state; the key is KEY_SIZE bytes, shorter or longer input is zero padded or truncated.
     */
    public static final class StateAuthKey extends Structle {
        /**
         * The key always occupies 32 bytes in the image.
         */
        public static final int KEY_SIZE = 32;
        public static final int SIZE = KEY_SIZE;

        private byte[] key;

        /**
         * Starts as 32 zero bytes so put and get always have an array of the right length.
         */
        public StateAuthKey() { key = new byte[KEY_SIZE]; }
        /**
         * Arrays.copyOf zero pads a short key or truncates a long one to 32 bytes; a key of
         * exactly 32 bytes is kept as the same array, not a copy.
         */
        public StateAuthKey(byte[] key) { this.key = key.length != KEY_SIZE ? Arrays.copyOf(key, KEY_SIZE) : key; }

        public byte[] getKey() { return key; }

        @Override
        public String toString() {
            // Formats the array as an Object, so this prints its default type-and-hash string
            // rather than the key bytes.
            return String.format("[%s]", (Object) key);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            // Writes all 32 bytes of the key in order.
            buffer.put(key);
        }

        @Override
        public void get(ByteBuffer buffer) {
            // Fills the existing 32-byte array from the buffer, so the caller of getKey sees the
            // bytes read most recently.
            buffer.get(key);
        }
    }

    public static final class GetAuthKeyMessage extends Message {
        private final GetAuthKey payload;

        public GetAuthKeyMessage() { this(null); }
        public GetAuthKeyMessage(GetAuthKey key) {
            this.payload = key != null ? key : new GetAuthKey();
        }

        @Override
        public GetAuthKey getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_GET_AUTH_KEY; }
    }

    public static final class GetAuthKey extends Structle {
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

    // Request wrapper carrying a new auth key.
    public static final class SetAuthKeyMessage extends Message {
        private final SetAuthKey payload;

        public SetAuthKeyMessage() { this(null); }
        public SetAuthKeyMessage(SetAuthKey key) {
            this.payload = key != null ? key : new SetAuthKey();
        }

        @Override
        public SetAuthKey getPayload() { return payload; }

        @Override
        public Protocol.MessageType getType() { return Protocol.MessageType.WAN_SET_AUTH_KEY; }
    }

    /**
     * Set the AuthKey.
     */
    public static final class SetAuthKey extends Structle {
        public static final int KEY_SIZE = 32;
        public static final int SIZE = KEY_SIZE;

        private byte[] key;

        public SetAuthKey() { key = new byte[KEY_SIZE]; }
        /**
         * Same padding, truncation and array-sharing rules as StateAuthKey.
         */
        public SetAuthKey(byte[] key) { this.key = key.length != KEY_SIZE ? Arrays.copyOf(key, KEY_SIZE) : key; }

        public byte[] getKey() { return key; }

        @Override
        public String toString() {
            return String.format("[%s]", (Object) key);
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void put(ByteBuffer buffer) {
            buffer.put(key);
        }

        @Override
        public void get(ByteBuffer buffer) {
            // Overwrites the current key array in place with the next 32 bytes.
            buffer.get(key);
        }
    }

    /**
     * Status provides the connection status.
     */
    public enum Status
    {
        /**
         * The wire code comes from toInteger, not from ordinal, so reordering these constants does
         * not change the encoding.
         */
        OFF,
        CONNECTED,
        ERROR_UNAUTHORIZED,
        ERROR_OVER_CAPACITY,
        ERROR_OVER_RATE,
        ERROR_NO_ROUTE,
        ERROR_INTERNAL_CLIENT,
        ERROR_INTERNAL_SERVER,
        ERROR_DNS_FAILURE,
        ERROR_SSL_FAILURE,
        ERROR_CONNECTION_REFUSED,
        CONNECTING;

        /** Convert a Status enum to a value. */
        public int toInteger() {
            // Each constant has its own explicit code from 0 to 11, matching the cases in valueOf.
            switch(this)
            {
                case OFF: return 0;
                case CONNECTED: return 1;
                case ERROR_UNAUTHORIZED: return 2;
                case ERROR_OVER_CAPACITY: return 3;
                case ERROR_OVER_RATE: return 4;
                case ERROR_NO_ROUTE: return 5;
                case ERROR_INTERNAL_CLIENT: return 6;
                case ERROR_INTERNAL_SERVER: return 7;
                case ERROR_DNS_FAILURE: return 8;
                case ERROR_SSL_FAILURE: return 9;
                case ERROR_CONNECTION_REFUSED: return 10;
                case CONNECTING: return 11;
            }
            // Reached only for a constant without a case above; such a constant would encode as 0,
            // the same as OFF.
            return 0;
        }

        /**
         * The code fits in one byte, since every listed value is between 0 and 11.
         */
        public void put(ByteBuffer buffer) { buffer.put((byte) toInteger()); }

        /** Convert a value into a Status enum, or null for an unknown value. */
        public static Status valueOf(int value)
        {
            // Overloads the built-in valueOf(String) with an integer lookup that is the inverse of
            // toInteger.
            switch(value)
            {
                case 0: return OFF;
                case 1: return CONNECTED;
                case 2: return ERROR_UNAUTHORIZED;
                case 3: return ERROR_OVER_CAPACITY;
                case 4: return ERROR_OVER_RATE;
                case 5: return ERROR_NO_ROUTE;
                case 6: return ERROR_INTERNAL_CLIENT;
                case 7: return ERROR_INTERNAL_SERVER;
                case 8: return ERROR_DNS_FAILURE;
                case 9: return ERROR_SSL_FAILURE;
                case 10: return ERROR_CONNECTION_REFUSED;
                case 11: return CONNECTING;
                // Codes outside 0 to 11 yield null instead of throwing, so callers must handle a
                // missing status.
                default: return null;
            }
        }

        /**
         * The byte is read as signed, so 0xFF arrives as -1 and decodes to null, like any other
         * code above 11.
         */
        public static Status get(ByteBuffer buffer) { return valueOf(buffer.get()); }
    }
}
