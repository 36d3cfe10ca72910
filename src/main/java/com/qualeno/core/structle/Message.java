/*
 * Serves as the base for protocol messages: a Protocol.Header followed by a Structle payload that
 * the subclass supplies, written and read in that order. Outgoing messages get their header from a
 * setHeader overload, which fills in the payload size, type and a per-target sequence number
 * before put or toData runs. Without a header, put, getTarget, getSite and the hex and binary
 * dumps throw IllegalStateException. Incoming bytes go through the static createMessage, which
 * reads the header, asks its MessageType for the matching subclass and then reads the payload. All
 * messages share one static source LUID and one static table of sequence numbers.
 */
package com.qualeno.core.structle;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.util.ByteUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public abstract class Message {
    /**
     * Tells how a message arrived: CLIENT for locally built headers, and LAN or a given type for
     * parsed bytes.
     */
    public enum SourceType {CLOUD, LAN, CLIENT};

    /**
     * Defaults to true; this class only stores and returns it.
     */
    private boolean replaceable = true;

    public boolean isReplaceable() {
        return replaceable;
    }

    public void setReplaceable(boolean replaceable) {
        this.replaceable = replaceable;
    }

    /**
     * Guards the accessors that need a header, which exists only after setHeader, get, read or
     * createMessage.
     */
    private void checkHeader() {
        if (this.header == null) {
            throw new IllegalStateException("Message does not have an appropriate header");
        }
    }

    public byte[] getTarget() {
        checkHeader();
        return this.header.getTarget();
    }

    public byte[] getSite() {
        checkHeader();
        return this.header.getSite();
    }

    /**
     * Stays null until setHeader or a byte-array createMessage sets it; get and the ByteBuffer
     * createMessage leave it unset.
     */
    private SourceType mSourceType;

    public SourceType getSourceType() {
        return mSourceType;
    }

    /**
     * Built from the header's target and site, the same two arrays getDestination uses.
     */
    public LUID getSource() {
        return new LUID(getTarget(), getSite());
    }

    public LUID getDestination() {
        return new LUID(getTarget(), getSite());
    }

    public final String toHexString() {
        return toHexString(4);
    }

    /**
     * numGroups is passed to both header and payload; when it is 0 the two parts join with no
     * space, otherwise with one space.
     */
    public final String toHexString(int numGroups) {
        checkHeader();

        CharSequence headerHex = this.header.toHexString(numGroups);
        CharSequence messageHex = this.getPayload().toHexString(numGroups);

        return numGroups == 0 ? String.format("%s%s",
                headerHex,
                messageHex) :
                String.format("%s %s",
                headerHex,
                messageHex);
    }

    /**
     * The spaced flag both formats each part and decides whether one space separates them.
     */
    public final String toBinaryString(boolean spaced) {
        checkHeader();

        CharSequence headerBinary = this.header.toBinaryString(spaced);
        CharSequence messageBinary = this.getPayload().toBinaryString(spaced);

        return spaced ? String.format("%s %s",
                headerBinary,
                messageBinary) :
                String.format("%s%s",
                headerBinary,
                messageBinary);
    }

    public abstract Structle getPayload();

    /**
     * Wraps the array without copying and reads the header and then the payload in little-endian
     * order.
     */
    public void read(byte[] data) {
        get(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * Creates a header on first use so a message built with its no-argument constructor can be
     * filled from bytes; unlike createMessage, the payload class is fixed by the subclass.
     */
    public void get(ByteBuffer buffer) {
        if (this.header == null)
            this.header = new Protocol.Header();

        this.header.get(buffer);
        this.getPayload().get(buffer);
    }

    /**
     * Needs a header; the total is the header size plus the payload's fixed size.
     */
    public int getSize() {
        return this.header.getSize() + this.getPayload().getSize();
    }

    /**
     * The array must hold at least getSize bytes, or the buffer throws BufferOverflowException.
     */
    public void write(byte[] bytes) {
        put(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
    }

    public void put(ByteBuffer buffer) {
        checkHeader();

        this.header.put(buffer);
        this.getPayload().put(buffer);
    }

    /**
     * Sizes the array exactly, so a header must already be set.
     */
    public final byte[] toData() {
        byte[] data = new byte[this.getSize()];

        write(data);

        return data;
    }

    public abstract Protocol.MessageType getType();

    @Override
    public String toString() {
        // Prints the header in brackets, or empty brackets when there is none, then the payload.
        StringBuilder sb = new StringBuilder("[");

        if (this.header != null)
            sb.append(header.toString());

        sb.append("]");

        sb.append(", ").append(getPayload().toString());

        return sb.toString();
    }

    private Protocol.Header header;

    public Protocol.Header getHeader() {
        return this.header;
    }

    /**
     * Stores a header as given; createMessage uses it with a header read from the bytes.
     */
    private void setHeader(Protocol.Header header) {
        this.header = header;
    }

    public Message setHeader(LUID mDestination) {
        // A null destination gives a null target and site, which means sequence 0 and a header
        // that is not addressable; every LUID overload sets tagged to true and time to 0.
        return setHeader((mDestination != null) ? mDestination.getTarget() : null, (mDestination != null) ? mDestination.getSite() : null, true, 0, false);
    }

    public Message setHeader(LUID mDestination, boolean ackRequired) {
        return setHeader((mDestination != null) ? mDestination.getTarget() : null, (mDestination != null) ? mDestination.getSite() : null, true, 0, ackRequired);
    }

    public Message setHeader(LUID mDestination, boolean ackRequired, boolean responseRequired) {
        return setHeader((mDestination != null) ? mDestination.getTarget() : null, (mDestination != null) ? mDestination.getSite() : null, true, 0, ackRequired, responseRequired);
    }

    public Message setHeader(LUID mDestination, boolean ackRequired, boolean responseRequired, long source) {
        return setHeader((mDestination != null) ? mDestination.getTarget() : null, (mDestination != null) ? mDestination.getSite() : null, true, 0, ackRequired, responseRequired, source);
    }

    public Message setHeader(byte[] target, byte[] site, boolean tagged, long timeNanosecs, boolean ackRequired) {
        return setHeader(target, site, tagged, timeNanosecs, ackRequired, false);
    }

    public Message setHeader(byte[] target, byte[] site, boolean tagged, long timeNanosecs, boolean ackRequired, boolean responseRequired) {
        // Uses the shared source LUID's value as the source field.
        return setHeader(target, site, tagged, timeNanosecs, ackRequired, responseRequired, mSource.getSource());
    }

    public Message setHeader(byte[] target, byte[] site, boolean tagged, long timeNanosecs, boolean ackRequired, boolean responseRequired, long source) {
        // The header's size field gets the payload size only, without the header.
        int size = this.getPayload().getSize();

        // Only a full 8-byte target is addressable
        boolean addressable = target != null && target.length == 8;

        // Each call advances this target's counter, so calling setHeader twice on one message uses
        // up two numbers.
        short sequence = getNextSequenceNumber(target);

        // Stores the type's integer so that createMessage can later pick the same subclass from
        // the bytes.
        setHeader(new Protocol.Header(size, (short) 1024, tagged, addressable, (byte) 0, source, target, site, responseRequired, ackRequired, sequence, timeNanosecs, this.getType().toInteger()));

        // Marks the message as locally built and overwrites any source type it got from parsing.
        this.mSourceType = SourceType.CLIENT;
        return this;
    }

    /**
     * Created once when the class loads and shared by every message as the default source.
     */
    private static final LUID mSource = LUID.createUniqueLUID();

    /**
     * Set only by the byte-array createMessage overloads; null otherwise.
     */
    private String mSourceIpAddress;

    /**
     * Works like the two-argument form but records the given source type instead of LAN.
     */
    public static Message createMessage(byte[] bytes, String hostAddress, SourceType sourceType) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        Message message = createMessage(buffer);

        if (message != null) {
            message.mSourceIpAddress = hostAddress;
            message.mSourceType = sourceType;
        }

        return message;
    }

    public static Message createMessage(byte[] bytes, String hostAddress) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        Message message = createMessage(buffer);

        if (message != null) {
            message.mSourceIpAddress = hostAddress;
            message.mSourceType = SourceType.LAN;
        }

        return message;
    }

    public String getSourceIpAddress() {
        return mSourceIpAddress;
    }

    /**
     * Unlike the byte-array overloads, this form uses the buffer's current byte order as it is.
     */
    public static Message createMessage(ByteBuffer buffer) {
        Protocol.Header header = new Protocol.Header();
        header.get(buffer);

        Protocol.MessageType messageType = header.getMessageType();

        // Unknown type: the payload bytes are left unread.
        if (messageType == null) {
            return null;
        }

        Message message = messageType.createMessage();

        if (message != null) {
            // The parsed header is kept as it is, so its sequence and source are the sender's and
            // the local counters do not change.
            message.setHeader(header);
            message.getPayload().get(buffer);
        }

        return message;
    }

    /**
     * Counts per target, keyed by the target's hex string: a null target always gives 0, and for a
     * given target the first call gives 0, the next gives 1, and so on.
     */
    private static short getNextSequenceNumber(byte[] target) {
        if (target == null) {
            return 0;
        } else {
            String key = ByteUtil.convertByteArrayToHexString(target);

            Byte current = mSequenceNumbers.get(key);

            Byte next;

            if (current == null || current >= 255) {
                next = 0;
            } else {
                next = (byte) (current+1);
            }

            mSequenceNumbers.put(key, next);
            return next;
        }
    }

    /**
     * Shared by all messages and never cleared, so it gains one entry for each distinct target.
     */
    private static final HashMap<String, Byte> mSequenceNumbers = new HashMap<String, Byte>();
}
