/*
 * Defines the byte layouts of multi-zone light messages, plus wrappers that tie each layout to a
 * Protocol.MessageType. Each ...Message wrapper holds one Structle payload and builds a default
 * payload when given null. Each payload writes its fields into a caller's ByteBuffer with put and
 * reads them back with get in the same order, and getSize reports its fixed byte count. Reads
 * widen unsigned wire values into larger Java types with masks, while writes cast them back down,
 * so out-of-range values wrap. The enums at the end map constants to one-byte codes and decode
 * unknown codes to null.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

/*
 * Multi-zone protocol messages and their payload structures.
 */
public class MultiZone
{
    /**
     * Private and empty, so MultiZone is never instantiated; it only groups the nested message,
     * payload and enum types.
     */
    private MultiZone()
    {
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_EXTENDED_STATE_MULTI_ZONE}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.ExtendedStateMultiZone}
     */
    public static final class ExtendedStateMultiZoneMessage extends Message
    {
        private final ExtendedStateMultiZone payload;

        public ExtendedStateMultiZoneMessage()
        {
            // Passes null so the one-argument constructor supplies an empty payload; since both
            // constructors end at that null check, getPayload never returns null.
            this(null);
        }

        public ExtendedStateMultiZoneMessage(final ExtendedStateMultiZone payload)
        {
            // The default payload exists as an object, but its 82 color slots stay null until get
            // fills them, so it cannot be written with put right away.
            this.payload = payload != null ? payload : new ExtendedStateMultiZone();
        }

        /**
         * @return {@link ExtendedStateMultiZone}
         */
        public ExtendedStateMultiZone getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            // Constant per wrapper class and independent of the payload's contents; each wrapper
            // in this file returns its own MessageType constant.
            return Protocol.MessageType.MULTI_ZONE_EXTENDED_STATE_MULTI_ZONE;
        }
    }

    /**
     * Wire order is count, validCount and index as one unsigned byte each, then all 82 colors in
     * array order.
     */
    public static final class ExtendedStateMultiZone extends Structle
    {
        /**
         * 659 = 3 + 82 × 8, so the constant assumes each Hsbk takes eight bytes on the wire;
         * StateZone's 10 = 2 + 8 and StateMultiZone's 66 = 2 + 8 × 8 rest on the same width.
         */
        public static final int SIZE = 659;
        private short count;
        private short validCount;
        private short index;
        /**
         * Starts with 82 null slots. put needs every slot filled, while get fills them itself with
         * fresh Hsbk objects.
         */
        private LightDevice.Hsbk colors[] = new LightDevice.Hsbk[82];

        public ExtendedStateMultiZone()
        {
        }

        /**
         * Keeps the caller's array by reference, not a copy. It needs at least 82 elements or put
         * and get throw ArrayIndexOutOfBoundsException, and put and get skip any element past
         * index 81.
         */
        public ExtendedStateMultiZone(final short count, final short validCount, final short index,final LightDevice.Hsbk[] colors)
        {
            this.count = count;
            this.validCount = validCount;
            this.index = index;
            this.colors = colors;
        }

        public short getCount()
        {
            return count;
        }

        public short getValidCount()
        {
            return validCount;
        }

        public short getIndex()
        {
            return index;
        }

        public LightDevice.Hsbk[] getColors()
        {
            // Returns the field array itself, so edits through it change what a later put writes.
            return colors;
        }

        public String toString()
        {
            return String.format("[%d, %d, %d, %s]", count, validCount, index, colors);
        }


        /**
         * Returns the constant rather than summing the fields, so it matches only while put and
         * get keep the 659-byte layout.
         */
        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source) {
            // The byte cast keeps the low eight bits: count 300 is written as 0x2C and read back
            // as 44, so only 0 to 255 survive a round trip.
            source.put((byte) (count));
            source.put((byte) (validCount));
            source.put((byte) (index));

            // Always writes exactly 82 colors, whatever count or validCount say.
            for (int i = 0; i < 82; ++i) {
                colors[i].put(source);
            }
        }

        public void get(final ByteBuffer source) {
            // Masking with 0xFF reads the byte as unsigned, so 0xFF gives 255 rather than -1; a
            // signed byte field could not hold that range, which is why these fields are short.
            count = (short) (source.get() & 0xFF);
            validCount = (short) (source.get() & 0xFF);
            index = (short) (source.get() & 0xFF);

            for (int i = 0; i < 82; ++i) {
                // Each slot gets a new Hsbk, so earlier references to the old Hsbk objects keep
                // their values, although the array is the same one getColors returned.
                colors[i] = new LightDevice.Hsbk();
                colors[i].get(source);
            }
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_EXTENDED_GET_COLOR_ZONES}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.ExtendedGetColorZones}
     */
    public static final class ExtendedGetColorZonesMessage extends Message
    {
        private final ExtendedGetColorZones payload;

        public ExtendedGetColorZonesMessage()
        {
            this(null);
        }

        public ExtendedGetColorZonesMessage(final ExtendedGetColorZones payload)
        {
            this.payload = payload != null ? payload : new ExtendedGetColorZones();
        }

        /**
         * @return {@link ExtendedGetColorZones}
         */
        public ExtendedGetColorZones getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_EXTENDED_GET_COLOR_ZONES;
        }
    }

    /**
     * An empty request body. SIZE is 0, and put and get neither write nor read, so the buffer
     * position stays where it was.
     */
    public static final class ExtendedGetColorZones extends Structle
    {
        public static final int SIZE = 0;
        public ExtendedGetColorZones()
        {
        }

        public String toString()
        {
            return "[]";
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
        }

        public void get(final ByteBuffer source)
        {
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_EXTENDED_SET_COLOR_ZONES}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.ExtendedSetColorZones}
     */
    public static final class ExtendedSetColorZonesMessage extends Message
    {
        private final ExtendedSetColorZones payload;

        public ExtendedSetColorZonesMessage()
        {
            this(null);
        }

        public ExtendedSetColorZonesMessage(final ExtendedSetColorZones payload)
        {
            this.payload = payload != null ? payload : new ExtendedSetColorZones();
        }

        /**
         * @return {@link ExtendedSetColorZones}
         */
        public ExtendedSetColorZones getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_EXTENDED_SET_COLOR_ZONES;
        }
    }

    public static final class ExtendedSetColorZones extends Structle
    {
        /**
         * 1 + 1 + 4 + 1 + 82 × 8 = 663: validCount and index bytes, a 4-byte duration, a 1-byte
         * apply code, then the 82 colors.
         */
        public static final int SIZE = 663;
        private short validCount;
        private short index;
        private long duration;
        /**
         * put calls apply.put directly, so apply must be set first; the no-arg constructor leaves
         * it null.
         */
        private ApplicationRequest apply;
        /**
         * Same rule as ExtendedStateMultiZone's array: 82 null slots that put needs filled and get
         * replaces.
         */
        private LightDevice.Hsbk colors[] = new LightDevice.Hsbk[82];


        public ExtendedSetColorZones()
        {
        }

        public ExtendedSetColorZones(final short validCount,
                                     final short index,
                                     final long duration,
                                     final ApplicationRequest apply,
                                     final LightDevice.Hsbk[] colors)
        {
            this.validCount = validCount;
            this.index = index;
            this.duration = duration;
            this.apply = apply;
            // Stored by reference; the array needs at least 82 elements for put and get.
            this.colors = colors;
        }

        public short getValidCount()
        {
            return validCount;
        }

        public short getIndex()
        {
            return index;
        }

        public long getDuration()
        {
            return duration;
        }

        public ApplicationRequest getApply()
        {
            return apply;
        }

        public LightDevice.Hsbk[] getColors()
        {
            return colors;
        }

        public String toString()
        {
            return String.format("[%d, %d, %d, %s, %s]", validCount, index, duration, apply, colors);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
            source.put((byte) (validCount));
            source.put((byte) (index));
            // The long keeps only its low 32 bits: duration 4294967296 (2^32) is written as 0 and
            // decodes as 0.
            source.putInt((int) (duration));
            // The apply code comes after duration and before the colors; changing this order
            // shifts every color by one byte.
            apply.put(source);

            for (int i = 0; i < 82; ++i) {
                colors[i].put(source);
            }
        }

        public void get(final ByteBuffer source)
        {
            validCount = (short) (source.get() & 0xFF);
            index = (short) (source.get() & 0xFF);
            // The mask keeps the value unsigned in 0..4294967295; without it a wire value of
            // 0xFFFFFFFF would decode as -1.
            duration = (long) (source.getInt() & 0xFFFFFFFFL);
            // Any code other than 0, 1 or 2 decodes to null without an exception, so the instance
            // needs apply set again before it can be written.
            apply = ApplicationRequest.get(source);

            for (int i = 0; i < 82; ++i) {
                colors[i] = new LightDevice.Hsbk();
                colors[i].get(source);
            }
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_STATE_EFFECT}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.StateEffect}
     */
    public static final class StateEffectMessage extends Message
    {
        private final StateEffect payload;

        public StateEffectMessage()
        {
            this(null);
        }

        public StateEffectMessage(final StateEffect payload)
        {
            this.payload = payload != null ? payload : new StateEffect();
        }

        /**
         * @return {@link StateEffect}
         */
        public StateEffect getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_STATE_EFFECT;
        }
    }

    /**
     * Adds no bytes of its own around one EffectSettings, which is why SIZE equals
     * EffectSettings.SIZE, 59.
     */
    public static final class StateEffect extends Structle
    {
        public static final int SIZE = 59;
        private EffectSettings settings;

        public StateEffect()
        {
            // Created here because get decodes into this existing object instead of replacing it.
            settings = new EffectSettings();
        }

        public StateEffect(final EffectSettings settings)
        {
            // Shares the caller's object, so a later get overwrites that caller-held
            // EffectSettings in place; a null argument makes put and get throw.
            this.settings = settings;
        }

        public EffectSettings getSettings()
        {
            return settings;
        }

        public String toString()
        {
            return String.format("[%s]", settings);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
            settings.put(source);
        }

        public void get(final ByteBuffer source)
        {
            // Decodes in place, so a reference taken earlier from getSettings sees the new values.
            settings.get(source);
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_SET_EFFECT}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.SetEffect}
     */
    public static final class SetEffectMessage extends Message
    {
        private final SetEffect payload;

        public SetEffectMessage()
        {
            this(null);
        }

        public SetEffectMessage(final SetEffect payload)
        {
            this.payload = payload != null ? payload : new SetEffect();
        }

        /**
         * @return {@link SetEffect}
         */
        public SetEffect getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_SET_EFFECT;
        }
    }

    /**
     * Same 59-byte layout and in-place decoding as StateEffect; only the MessageType its wrapper
     * reports tells the two apart.
     */
    public static final class SetEffect extends Structle
    {
        public static final int SIZE = 59;
        private EffectSettings settings;

        public SetEffect()
        {
            settings = new EffectSettings();
        }

        public SetEffect(final EffectSettings settings)
        {
            this.settings = settings;
        }

        public EffectSettings getSettings()
        {
            return settings;
        }

        public String toString()
        {
            return String.format("[%s]", settings);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
            settings.put(source);
        }

        public void get(final ByteBuffer source)
        {
            settings.get(source);
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_GET_EFFECT}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.GetEffect}
     */
    public static final class GetEffectMessage extends Message
    {
        private final GetEffect payload;

        public GetEffectMessage()
        {
            this(null);
        }

        public GetEffectMessage(final GetEffect payload)
        {
            this.payload = payload != null ? payload : new GetEffect();
        }

        /**
         * @return {@link GetEffect}
         */
        public GetEffect getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_GET_EFFECT;
        }
    }

    /**
     * Empty like ExtendedGetColorZones: nothing is written or read, and only the wrapper's getType
     * tells the two apart.
     */
    public static final class GetEffect extends Structle
    {
        public static final int SIZE = 0;
        public GetEffect()
        {
        }

        public String toString()
        {
            return "[]";
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
        }

        public void get(final ByteBuffer source)
        {
        }
    }

    /**
     * Wire order is instance id (4), type code (1), offset (2), speed (4), duration (8), two
     * reserved ints (4 + 4) and an EffectParameter block (32), totalling 59 bytes.
     */
    public static final class EffectSettings extends Structle
    {
        public static final int SIZE = 59;
        private long instanceid;
        private EffectType type;
        private int offset;
        private long speed;
        private long duration;
        private long reserved0;
        private long reserved1;
        /**
         * get decodes into this object in place, so it must be non-null; the no-arg constructor
         * creates it, but the eight-argument one stores whatever it is given.
         */
        private EffectParameter parameter;

        public EffectSettings()
        {
            // type stays null here, and put calls type.put, so a default instance must be decoded
            // or rebuilt before it is written.
            parameter = new EffectParameter();
        }


        public EffectSettings(final long instanceid,
                              final EffectType type,
                              final int offset,
                              final long speed,
                              final long duration,
                              final long reserved0,
                              final long reserved1,
                              final EffectParameter parameter)
        {
            this.instanceid = instanceid;
            this.type = type;
            this.offset = offset;
            this.speed = speed;
            this.duration = duration;
            this.reserved0 = reserved0;
            this.reserved1 = reserved1;
            this.parameter = parameter;
        }

        public long getInstanceid()
        {
            return instanceid;
        }

        public EffectType getType()
        {
            return type;
        }

        public int getOffset()
        {
            return offset;
        }

        public long getSpeed()
        {
            return speed;
        }

        public long getDuration()
        {
            return duration;
        }

        public long getReserved0()
        {
            return reserved0;
        }

        public long getReserved1()
        {
            return reserved1;
        }

        public EffectParameter getParameter()
        {
            return parameter;
        }

        public String toString()
        {
            return String.format("[%d, %s, %d, %d, %d, %d, %d, %s]", instanceid, type, offset, speed, duration, reserved0, reserved1, parameter);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source) {
            // Cast to 32 bits; get reads it back unsigned, so values in 0..4294967295 round-trip
            // unchanged.
            source.putInt((int) (instanceid));
            type.put(source);
            // offset is cut to 16 bits: 70000 is written as 4464 (70000 − 65536), and get reads it
            // back unsigned in 0..65535.
            source.putShort((short) (offset));
            source.putInt((int) (speed));
            // Unlike the other numeric fields, duration goes out as a full signed 8-byte long with
            // no narrowing.
            source.putLong(duration);
            source.putInt((int) (reserved0));
            source.putInt((int) (reserved1));
            // Written last, so it fills bytes 27 to 58 of the 59-byte block.
            parameter.put(source);
        }

        public void get(final ByteBuffer source) {
            instanceid = (long) (source.getInt() & 0xFFFFFFFFL);
            // A code outside 0 to 3 decodes to a null type without throwing.
            type = EffectType.get(source);
            offset = (int) (source.getShort() & 0xFFFF);
            speed = (long) (source.getInt() & 0xFFFFFFFFL);
            // No mask is needed because the 8 bytes fill the long exactly; wire values above
            // Long.MAX_VALUE therefore decode as negative numbers.
            duration = source.getLong();
            reserved0 = (long) (source.getInt() & 0xFFFFFFFFL);
            reserved1 = (long) (source.getInt() & 0xFFFFFFFFL);
            // Decoded in place into the existing parameter object after the 27 header bytes;
            // reading fields in any other order would misalign every later value.
            parameter.get(source);
        }
    }

    /**
     * Eight unsigned 32-bit values, each kept in a long so the full unsigned range fits; 8 × 4 =
     * 32 bytes matches SIZE.
     */
    public static final class EffectParameter extends Structle
    {
        public static final int SIZE = 32;
        private long parameter0;
        private long parameter1;
        private long parameter2;
        private long parameter3;
        private long parameter4;
        private long parameter5;
        private long parameter6;
        private long parameter7;


        public EffectParameter()
        {
        }


        public EffectParameter(final long parameter0,
                               final long parameter1,
                               final long parameter2,
                               final long parameter3,
                               final long parameter4,
                               final long parameter5,
                               final long parameter6,
                               final long parameter7)
        {
            this.parameter0 = parameter0;
            this.parameter1 = parameter1;
            this.parameter2 = parameter2;
            this.parameter3 = parameter3;
            this.parameter4 = parameter4;
            this.parameter5 = parameter5;
            this.parameter6 = parameter6;
            this.parameter7 = parameter7;
        }

        public long getParameter0()
        {
            return parameter0;
        }

        public long getParameter1()
        {
            return parameter1;
        }

        public long getParameter2()
        {
            return parameter2;
        }

        public long getParameter3()
        {
            return parameter3;
        }

        public long getParameter4()
        {
            return parameter4;
        }

        public long getParameter5()
        {
            return parameter5;
        }

        public long getParameter6()
        {
            return parameter6;
        }

        public long getParameter7()
        {
            return parameter7;
        }

        public String toString()
        {
            return String.format("[%d, %d, %d, %d, %d, %d, %d, %d]", parameter0, parameter1, parameter2, parameter3, parameter4, parameter5, parameter6, parameter7);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
            // Each cast keeps only the low 32 bits, so a value outside 0..4294967295 changes on a
            // round trip: -1 is written as 0xFFFFFFFF and reads back as 4294967295.
            source.putInt((int) parameter0);
            source.putInt((int) parameter1);
            source.putInt((int) parameter2);
            source.putInt((int) parameter3);

            source.putInt((int) parameter4);
            source.putInt((int) parameter5);
            source.putInt((int) parameter6);
            source.putInt((int) parameter7);
        }

        public void get(final ByteBuffer source)
        {
            // The same unsigned mask as the writes' inverse: each field ends up in 0..4294967295.
            parameter0 = (long) (source.getInt() & 0xFFFFFFFFL);
            parameter1 = (long) (source.getInt() & 0xFFFFFFFFL);
            parameter2 = (long) (source.getInt() & 0xFFFFFFFFL);
            parameter3 = (long) (source.getInt() & 0xFFFFFFFFL);

            parameter4 = (long) (source.getInt() & 0xFFFFFFFFL);
            parameter5 = (long) (source.getInt() & 0xFFFFFFFFL);
            parameter6 = (long) (source.getInt() & 0xFFFFFFFFL);
            parameter7 = (long) (source.getInt() & 0xFFFFFFFFL);
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_STATE_ZONE_COUNT}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.StateZoneCount}
     */
    public static final class StateZoneCountMessage extends Message
    {
        private final StateZoneCount payload;

        public StateZoneCountMessage()
        {
            this(null);
        }

        public StateZoneCountMessage(final StateZoneCount payload)
        {
            this.payload = payload != null ? payload : new StateZoneCount();
        }

        /**
         * @return {@link StateZoneCount}
         */
        public StateZoneCount getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_STATE_ZONE_COUNT;
        }
    }

    /**
     * An 8-byte time followed by a one-byte count: 8 + 1 = 9.
     */
    public static final class StateZoneCount extends Structle
    {
        public static final int SIZE = 9;
        private long time;
        private short count;
        public StateZoneCount()
        {
        }

        public StateZoneCount(final long time, final short count)
        {
            this.time = time;
            this.count = count;
        }

        public long getTime()
        {
            return time;
        }

        public short getCount()
        {
            return count;
        }

        public String toString()
        {
            return String.format("[%d, %d]", time, count);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
            // time is written whole as a signed long; only count is cut down to a byte.
            source.putLong(time);
            source.put((byte) (count));
        }

        public void get(final ByteBuffer source)
        {
            time = source.getLong();
            // Unsigned read, so count holds 0 to 255.
            count = (short) (source.get() & 0xFF);
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_GET_ZONE_COUNT}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.GetZoneCount}
     */
    public static final class GetZoneCountMessage extends Message
    {
        private final GetZoneCount payload;

        public GetZoneCountMessage()
        {
            this(null);
        }

        public GetZoneCountMessage(final GetZoneCount payload)
        {
            this.payload = payload != null ? payload : new GetZoneCount();
        }

        /**
         * @return {@link GetZoneCount}
         */
        public GetZoneCount getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_GET_ZONE_COUNT;
        }
    }

    /**
     * A single byte carrying a ZoneCountScanType code.
     */
    public static final class GetZoneCount extends Structle
    {
        public static final int SIZE = 1;
        /**
         * Null after the no-arg constructor, and put calls scan.put, so it must be set before
         * writing.
         */
        private ZoneCountScanType scan;

        public GetZoneCount()
        {
        }

        public GetZoneCount(final ZoneCountScanType scan)
        {
            this.scan = scan;
        }

        public ZoneCountScanType getScan()
        {
            return scan;
        }

        public String toString()
        {
            return String.format("[%s]", scan);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
            scan.put(source);
        }

        public void get(final ByteBuffer source)
        {
            // Only code 1 maps to RESCAN; any other byte, 0 included, decodes to null.
            scan = ZoneCountScanType.get(source);
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_STATE_MULTI_ZONE}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.StateMultiZone}
     */
    public static final class StateMultiZoneMessage extends Message
    {
        private final StateMultiZone payload;

        public StateMultiZoneMessage()
        {
            this(null);
        }

        public StateMultiZoneMessage(final StateMultiZone payload)
        {
            this.payload = payload != null ? payload : new StateMultiZone();
        }

        /**
         * @return {@link StateMultiZone}
         */
        public StateMultiZone getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_STATE_MULTI_ZONE;
        }
    }

    /**
     * Like ExtendedStateMultiZone but with a fixed window of eight colors and no valid-count
     * field: 2 + 8 × 8 = 66 bytes.
     */
    public static final class StateMultiZone extends Structle
    {
        public static final int SIZE = 66;
        private short count;
        private short index;
        /**
         * Eight null slots until get runs or the constructor supplies an array; put needs all
         * eight non-null.
         */
        private LightDevice.Hsbk color[] = new LightDevice.Hsbk[8];

        public StateMultiZone()
        {
        }

        /**
         * Keeps the caller's array by reference; it needs at least eight elements, and put and get
         * skip any element past index 7.
         */
        public StateMultiZone(final short count, final short index, final LightDevice.Hsbk[] color)
        {
            this.count = count;
            this.index = index;
            this.color = color;
        }

        public short getCount()
        {
            return count;
        }

        public short getIndex()
        {
            return index;
        }

        public LightDevice.Hsbk[] getColor()
        {
            return color;
        }

        public String toString()
        {
            return String.format("[%d, %d, %s]", count, index, color);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source) {
            source.put((byte) (count));
            source.put((byte) (index));

            // Always eight colors, whatever count and index hold.
            for (int i = 0; i < 8; ++i) {
                color[i].put(source);
            }
        }

        public void get(final ByteBuffer source){
            count = (short) (source.get() & 0xFF);
            index = (short) (source.get() & 0xFF);

            for (int i = 0; i < 8; ++i) {
                color[i] = new LightDevice.Hsbk();
                color[i].get(source);
            }
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_STATE_ZONE}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.StateZone}
     */
    public static final class StateZoneMessage extends Message
    {
        private final StateZone payload;

        public StateZoneMessage()
        {
            this(null);
        }

        public StateZoneMessage(final StateZone payload)
        {
            this.payload = payload != null ? payload : new StateZone();
        }

        /**
         * @return {@link StateZone}
         */
        public StateZone getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_STATE_ZONE;
        }
    }

    /**
     * One indexed zone color: a count byte, an index byte and one Hsbk, 10 bytes in all.
     */
    public static final class StateZone extends Structle
    {
        public static final int SIZE = 10;
        private short count;
        private short index;
        private LightDevice.Hsbk color;

        public StateZone()
        {
            // Created here because get decodes into the existing color instead of allocating one,
            // unlike the array-based payloads, which make new Hsbk objects.
            color = new LightDevice.Hsbk();
        }

        public StateZone(final short count, final short index, final LightDevice.Hsbk color)
        {
            this.count = count;
            this.index = index;
            this.color = color;
        }

        public short getCount()
        {
            return count;
        }

        public short getIndex()
        {
            return index;
        }

        public LightDevice.Hsbk getColor()
        {
            return color;
        }

        public String toString()
        {
            return String.format("[%d, %d, %s]", count, index, color);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
            source.put((byte) (count));
            source.put((byte) (index));

            color.put(source);
        }

        public void get(final ByteBuffer source)
        {
            count = (short) (source.get() & 0xFF);
            index = (short) (source.get() & 0xFF);

            // Decodes in place, so a color passed to the three-argument constructor is
            // overwritten, and a null one makes get throw.
            color.get(source);
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_GET_COLOR_ZONES}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.GetColorZones}
     */
    public static final class GetColorZonesMessage extends Message
    {
        private final GetColorZones payload;

        public GetColorZonesMessage()
        {
            this(null);
        }

        public GetColorZonesMessage(final GetColorZones payload)
        {
            this.payload = payload != null ? payload : new GetColorZones();
        }

        /**
         * @return {@link GetColorZones}
         */
        public GetColorZones getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_GET_COLOR_ZONES;
        }
    }

    /**
     * A start and an end index of one unsigned byte each, so each index is limited to 0..255 on
     * the wire.
     */
    public static final class GetColorZones extends Structle
    {
        public static final int SIZE = 2;
        private short startIndex;
        private short endIndex;

        public GetColorZones()
        {
        }

        public GetColorZones(final short startIndex, final short endIndex)
        {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public short getStartIndex()
        {
            return startIndex;
        }

        public short getEndIndex()
        {
            return endIndex;
        }

        public String toString()
        {
            return String.format("[%d, %d]", startIndex, endIndex);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
            source.put((byte) (startIndex));
            // start goes before end; get reads them back in that same order.
            source.put((byte) (endIndex));
        }

        public void get(final ByteBuffer source)
        {
            startIndex = (short) (source.get() & 0xFF);
            endIndex = (short) (source.get() & 0xFF);
        }
    }

    /**
     * <p>Type: {@link com.qualeno.core.structle.Protocol.MessageType#MULTI_ZONE_SET_COLOR_ZONES}
     *
     * <p>{@link com.qualeno.core.structle.MultiZone.SetColorZones}
     */
    public static final class SetColorZonesMessage extends Message
    {
        private final SetColorZones payload;

        public SetColorZonesMessage()
        {
            this(null);
        }

        public SetColorZonesMessage(final SetColorZones payload)
        {
            this.payload = payload != null ? payload : new SetColorZones();
        }

        /**
         * @return {@link SetColorZones}
         */
        public SetColorZones getPayload()
        {
            return payload;
        }

        public Protocol.MessageType getType()
        {
            return Protocol.MessageType.MULTI_ZONE_SET_COLOR_ZONES;
        }
    }

    /**
     * Wire order is start and end index bytes, one Hsbk, a 4-byte duration and the apply code: 1 +
     * 1 + 8 + 4 + 1 = 15.
     */
    public static final class SetColorZones extends Structle
    {
        public static final int SIZE = 15;
        private short startIndex;
        private short endIndex;
        private LightDevice.Hsbk color;
        private long duration;
        private ApplicationRequest apply;   // 1byte enum

        public SetColorZones()
        {
            // color is ready for in-place decoding, but apply stays null, so a default instance
            // can be read into but not written until apply is set.
            color = new LightDevice.Hsbk();
        }

        public SetColorZones(final short startIndex, final short endIndex, final LightDevice.Hsbk color, final long duration, final ApplicationRequest apply)
        {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.color = color;
            this.duration = duration;
            this.apply = apply;
        }

        public short getStartIndex()
        {
            return startIndex;
        }

        public short getEndIndex()
        {
            return endIndex;
        }

        public LightDevice.Hsbk getColor()
        {
            return color;
        }

        public long getDuration()
        {
            return duration;
        }

        public ApplicationRequest getApply()
        {
            return apply;
        }

        public String toString()
        {
            return String.format("[%d, %d, %s, %d, %s]", startIndex, endIndex, color, duration, apply);
        }


        public int getSize() { return SIZE; }

        public void put(final ByteBuffer source)
        {
            source.put((byte) (startIndex));
            source.put((byte) (endIndex));
            color.put(source);
            // Same 32-bit cut as in ExtendedSetColorZones: only durations in 0..4294967295 survive
            // a round trip.
            source.putInt((int) (duration));
            apply.put(source);
        }

        public void get(final ByteBuffer source) {
            startIndex = (short) (source.get() & 0xFF);
            endIndex = (short) (source.get() & 0xFF);
            // Reads into the existing color, so get needs a non-null color; only the no-arg
            // constructor guarantees one.
            color.get(source);
            duration = (long) (source.getInt() & 0xFFFFFFFFL);
            apply = ApplicationRequest.get(source);
        }
    }

    /**
     * Codes NO_APPLY, APPLY and APPLY_ONLY as 0, 1 and 2, the same mapping as ApplicationRequest
     * but as a separate type.
     */
    public static enum ExtendedApplicationRequest
    {
        NO_APPLY,
        APPLY,
        APPLY_ONLY;
        public int toInteger()
        {
            switch (this) {
                case NO_APPLY:
                    return 0;
                case APPLY:
                    return 1;
                case APPLY_ONLY:
                    return 2;
                default:
                    break;
            }

            // Reached only if a constant is added without its own case; that constant would then
            // encode as 0, the same code as NO_APPLY.
            return 0;
        }

        public void put(final ByteBuffer source)
        {
            source.put((byte) toInteger());
        }

        /**
         * Overloads the enum's built-in valueOf(String); an int argument selects this version,
         * which returns null rather than throwing for unknown codes.
         */
        public static ExtendedApplicationRequest valueOf(int integer)
        {
            switch (integer) {
                case 0:
                    return ExtendedApplicationRequest.NO_APPLY;
                case 1:
                    return ExtendedApplicationRequest.APPLY;
                case 2:
                    return ExtendedApplicationRequest.APPLY_ONLY;
                default:
                    break;
            }

            return null;
        }

        public static ExtendedApplicationRequest get(final ByteBuffer source)
        {
            // source.get() returns a signed byte that widens with its sign: 0x02 gives 2 and so
            // APPLY_ONLY, while 0x80 to 0xFF give negative ints and so null.
            return valueOf(source.get());
        }
    }

    /**
     * Has one constant, encoded as 1; code 0 has no constant, and valueOf(0) returns null.
     */
    public static enum ZoneCountScanType
    {
        RESCAN;
        public int toInteger()
        {
            switch (this) {
                case RESCAN:
                    return 1;
                default:
                    break;
            }

            // Unreachable while RESCAN is the only constant, since the switch handles it.
            return 0;
        }

        public void put(final ByteBuffer source)
        {
            source.put((byte) toInteger());
        }

        public static ZoneCountScanType valueOf(int integer)
        {
            switch (integer) {
                case 1:
                    return ZoneCountScanType.RESCAN;
                default:
                    break;
            }

            return null;
        }

        public static ZoneCountScanType get(final ByteBuffer source)
        {
            // Any byte but 0x01 decodes to null.
            return valueOf(source.get());
        }
    }


    /**
     * The apply code that SetColorZones and ExtendedSetColorZones write and read; it encodes and
     * decodes exactly as ExtendedApplicationRequest does.
     */
    public static enum ApplicationRequest
    {
        NO_APPLY,
        APPLY,
        APPLY_ONLY;
        public int toInteger()
        {
            switch (this) {
                case NO_APPLY:
                    return 0;
                case APPLY:
                    return 1;
                case APPLY_ONLY:
                    return 2;
                default:
                    break;
            }

            return 0;
        }

        public void put(final ByteBuffer source)
        {
            source.put((byte) toInteger());
        }

        public static ApplicationRequest valueOf(int integer)
        {
            switch (integer) {
                case 0:
                    return ApplicationRequest.NO_APPLY;
                case 1:
                    return ApplicationRequest.APPLY;
                case 2:
                    return ApplicationRequest.APPLY_ONLY;
                default:
                    break;
            }

            return null;
        }

        public static ApplicationRequest get(final ByteBuffer source)
        {
            // Same signed-byte rule: 0x00, 0x01 and 0x02 decode to constants, and every other byte
            // gives null.
            return valueOf(source.get());
        }
    }

    /**
     * 0 - off | 1 - move | 2 - morph | 3 - flame
     */
    public static enum EffectType
    {
        OFF,
        MOVE,
        MORPH,
        FLAME;
        public int toInteger()
        {
            switch (this) {
                case OFF:
                    return 0;
                case MOVE:
                    return 1;
                case MORPH:
                    return 2;
                case FLAME:
                    return 3;
                default:
                    break;
            }

            // Reached only by a constant without a case; it would then share code 0 with OFF.
            return 0;
        }

        public void put(final ByteBuffer source)
        {
            source.put((byte) toInteger());
        }

        /**
         * Inverse of toInteger for codes 0 to 3; EffectSettings.get stores the null this returns
         * for any other code.
         */
        public static EffectType valueOf(int integer)
        {
            switch (integer) {
                case 0:
                    return EffectType.OFF;
                case 1:
                    return EffectType.MOVE;
                case 2:
                    return EffectType.MORPH;
                case 3:
                    return EffectType.FLAME;
                default:
                    break;
            }

            return null;
        }

        public static EffectType get(final ByteBuffer source)
        {
            // The byte is read signed: 0x03 gives FLAME, and 0xFF widens to -1 and so gives null.
            return valueOf(source.get());
        }
    }

}
