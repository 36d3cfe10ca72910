package com.qualeno.core.structle;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base class for all Binary messages.
 */
@SuppressWarnings({"WeakerAccess", "PackageVisibleField"})
public abstract class Structle {
    // Byte count of each wire field is the type's bit width divided by 8: BOOLEAN and BYTE 1,
    // SHORT 2, INT 4, LONG 8, FLOAT 4, DOUBLE 8. Booleans go out as a single byte.
    protected static final int BOOLEAN_SIZE = Byte.SIZE / Byte.SIZE;
    protected static final int BYTE_SIZE = Byte.SIZE / Byte.SIZE;
    protected static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
    protected static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
    protected static final int LONG_SIZE = Long.SIZE / Byte.SIZE;
    protected static final int FLOAT_SIZE = Float.SIZE / Byte.SIZE;
    protected static final int DOUBLE_SIZE = Double.SIZE / Byte.SIZE;

    /**
     * Return the byte[] as hex digits grouped by 4 bytes.
     *
     * @return A string representing the byte[] data
     */
    public final String toHexString() {
        return toHexString(4);
    }

    /**
     * Return the byte[] as hex digits.
     *
     * @param group  Number of bytes to group together
     * @return A string representing the byte[] data
     */
    public final String toHexString(int group) {
        StringBuilder sb = new StringBuilder();

        int idx = 0;
        for (byte b: toData()) {
            sb.append(String.format("%02X", b));
            // A space follows every group-th byte, including the last one when the length is a
            // multiple of group. For example, four bytes with group 4 give "01020304 ". A zero or
            // negative group adds no spaces.
            if ((group > 0) && (idx + 1) % group == 0) sb.append(' ');
            idx++;
        }
        return sb.toString();
    }

    /**
     * Return the byte[] as binary digits.
     *
     * @param grouped  Add a space between each byte for readability
     * @return A string representing the byte[] data
     */
    public final String toBinaryString(boolean grouped) {
        StringBuilder sb = new StringBuilder();
        for (byte b: toData()) {
            // Masking with 0xFF stops sign extension, which would otherwise print byte -1 as 32
            // ones. The padding keeps eight digits, so 5 becomes "00000101".
            sb.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
            if (grouped) sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Method toData.
     *
     * @return byte[] the byte image
     */
    public final byte[] toData() {
        // The array is exactly getSize() bytes. A put that writes more throws
        // BufferOverflowException.
        byte[] b = new byte[getSize()];
        write(b);
        return b;
    }

    /**
     * Write the image of the current instance of data to given buffer byte[].
     *
     * @param buf  Buffer to store image
     */
    public final void write(byte[] buf) { write(buf, 0); }

    /**
     * Write the image of the current instance of data to given buffer byte[] at the specified index.
     *
     * @param buf  Buffer to store image
     * @param index  Offset in buffer
     */
    public final void write(byte[] buf, int index) {
        // The buffer covers index to the end of the array, and all multibyte fields are
        // little-endian. An index past the array end throws IndexOutOfBoundsException.
        put(ByteBuffer.wrap(buf, index, buf.length - index).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * Read given buffer byte[] as image of this instance of data.
     *
     * @param buf  Buffer of a data image
     */
    public final void read(byte[] buf) { read(buf, 0); }

    /**
     * Read given buffer byte[] at the specified index as image of this instance of data.
     *
     * @param buf  Buffer of a data image
     * @param index  Offset in buffer
     */
    public final void read(byte[] buf, int index) {
        get(ByteBuffer.wrap(buf, index, buf.length - index).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * Method getSize.
     *
     * @return int the size of the structle, in a byte image
     */
    public abstract int getSize();

    /**
     * Method put.
     *
     * @param target ByteBuffer
     */
    public abstract void put(ByteBuffer target);

    /**
     * Method get.
     *
     * @param source ByteBuffer
     */
    public abstract void get(ByteBuffer source);

    /**
     * Get a string from a byte[] image, optionally null terminated.
     */
    protected static String getString(ByteBuffer source, int size) {
        String result;

        byte[] tmp = new byte[size];
        // Always consumes size bytes, even when a zero comes early, so the fields that follow stay
        // aligned.
        source.get(tmp);

        // remove null padding
        int len = tmp.length;
        // Text ends at the first zero byte. When there is no zero, all size bytes are decoded.
        for (int idx = 0; idx < tmp.length; idx++)
            if (tmp[idx] == 0x00) { len = idx; break; }

        try {
            result = new String(tmp, 0, len, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached in practice.
            result = new String(tmp, 0, len);
        }

        return result;
    }

    /**
     * Put a utf-8 encoded string into a byte[] image, truncated or zero padded to size bytes.
     */
    protected static void putString(ByteBuffer target, int size, String value) {
        byte[] b;

        try {
            b = value.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            b = value.getBytes();
        }

        // Writes exactly size bytes. For example, "abc" with size 32 gives 3 bytes followed by 29
        // zeros, and longer encodings are cut at size bytes. A value that fills every byte has no
        // terminator, which getString accepts.
        for (int idx = 0; idx < size; idx++)
            if (idx < b.length) target.put(b[idx]);
            else target.put((byte) 0x00);
    }

    /**
     * Create an instance of the given Structle class and populate it from the provided byte[].
     * <p>
     * This overloaded version defaults the index to 0.
     *
     * @param clazz  Class of Structle to create
     * @param buf  Buffer of a data image to use to populate instance
     * @return  An instance of the given class
     */
    public static <T extends Structle> T createInstance(Class<T> clazz, byte[] buf) {
        return createInstance(clazz, buf, 0);
    }

    /**
     * Create an instance of the given Structle class, via its no-argument constructor, and read it from the
     * provided byte[].
     *
     * @param clazz  Class of Structle to create
     * @param buf  Buffer of a data image to use to populate instance
     * @param index Index in buf to read data from
     * @return  An instance of the given class
     */
    public static <T extends Structle> T createInstance(Class<T> clazz, byte[] buf, int index) {
        T t;
        try {
            // getConstructor finds only a public no-argument constructor. Reflection failures are
            // wrapped in RuntimeException, but errors thrown by read, such as
            // BufferUnderflowException, pass through unwrapped.
            Constructor<T> c = clazz.getConstructor();
            t = c.newInstance();
            t.read(buf, index);
            return t;
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(String.format("Unable to construct instance of %s", clazz.getSimpleName()), e);
        }
    }
}
