/*
 * Defines the binary payload records for tile messages and the Message wrappers that tie each
 * record to a Protocol message type. Each record extends Structle, reports a fixed SIZE through
 * getSize, writes its fields in a fixed order with put and reads them back in that same order with
 * get, so each put and get pair must stay mirror images. Unsigned wire values are widened on read
 * by masking (byte to short, short to int, int to long) and narrowed by casting on write. Nested
 * records such as BufferRect, EffectSettings and StateDevice are serialized by calling their own
 * put and get at the matching offset. Each Message subclass holds exactly one record and builds a
 * default one when given null.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;

/**
 * Serves only as a namespace for the nested enums, records and messages below.
 */
public class Tile {
	
	/**
	 * Private so that Tile itself is never instantiated.
	 */
	private Tile() {
		// Intentionally blank
	}
	
	/**
	 * Copy mode used by CopyFrameBuffer, carried on the wire as one byte; SET, with code 0, is its
	 * only constant.
	 */
	public static enum BlitMode {
		SET;
		
		public int toInteger() {
			// toInteger and valueOf must agree on every code, because put writes toInteger and get
			// decodes through valueOf.
			switch(this) {
			case SET: return 0;
			}
		
			// Java does not treat a switch over enum constants as exhaustive, so this throw is
			// needed for the method to compile; it runs only if a constant has no case above.
			throw new IllegalStateException();
		}
		
		/**
		 * Writes the code as a single byte at the buffer's current position and advances it by
		 * one.
		 */
		public void put(ByteBuffer b) {
			b.put((byte)(toInteger()));
		}
		
		/**
		 * Any code without a case yields null instead of throwing, so code that decodes a mode
		 * must handle null.
		 */
		public static BlitMode valueOf(int i) {
			switch(i) {
			case 0: return BlitMode.SET;

			default:
				return null;
			}
		}
		
		public static BlitMode get(ByteBuffer b) {
			// b.get() returns a signed byte, so wire values 0x80 to 0xFF arrive as -128 to -1 and
			// reach the default branch of valueOf, giving null.
			return BlitMode.valueOf(b.get());
		}
	}

	/**
	 * Effect kind stored in EffectSettings as one byte; codes are mapped explicitly rather than
	 * through ordinal(), so reordering the constants does not change what goes on the wire.
	 */
	public static enum EffectType {
		OFF,
		MOVE,
		MORPH,
		FLAME,
		RIPPLE;
		
		/**
		 * Codes run 0 to 4 in declaration order; a new constant needs a case here and a matching
		 * one in valueOf.
		 */
		public int toInteger() {
			switch(this) {
			case OFF: return 0;
			case MOVE: return 1;
			case MORPH: return 2;
			case FLAME: return 3;
			case RIPPLE: return 4;
			}
		
			// Needed because the switch is not exhaustive to the compiler; reached only for a
			// constant missing from the cases.
			throw new IllegalStateException();
		}
		
		public void put(ByteBuffer b) {
			b.put((byte)(toInteger()));
		}
		
		/**
		 * Unknown codes, for example 5, return null rather than throwing.
		 */
		public static EffectType valueOf(int i) {
			switch(i) {
			case 0: return EffectType.OFF;
			case 1: return EffectType.MOVE;
			case 2: return EffectType.MORPH;
			case 3: return EffectType.FLAME;
			case 4: return EffectType.RIPPLE;

			default:
				return null;
			}
		}
		
		/**
		 * Reads one signed byte; values above 127 become negative and decode to null, as does any
		 * code past 4.
		 */
		public static EffectType get(ByteBuffer b) {
			return EffectType.valueOf(b.get());
		}
	}

	/**
	 * Three signed 16-bit readings, one per axis; SIZE 6 is three 2-byte shorts, and this record
	 * is the first thing in a StateDevice.
	 */
	public static final class AccelMeas extends Structle {
		
		public static final int SIZE = 6;
	
		private short x;
		private short y;
		private short z;
		
		/**
		 * Leaves every axis at zero; StateDevice builds one this way and then fills it through
		 * get.
		 */
		public AccelMeas()
		{

		}
		
		public AccelMeas(
			short x,
			short y,
			short z
		) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public short getX() {
			return x;
		}
		
		public short getY() {
			return y;
		}
		
		public short getZ() {
			return z;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %d]",					
				x, 
				y, 
				z);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Shorts are written with no masking, so negative readings survive a round trip
			// unchanged.
			target.putShort(x);
			target.putShort(y);
			target.putShort(z);
		}
		
		@Override
		public void get(ByteBuffer source) {
			// Read order x, y, z must match the write order in put.
			x = source.getShort();
			y = source.getShort();
			z = source.getShort();
		}
	}

	/**
	 * Four single-byte fields, each held in a short so that the unsigned range 0 to 255 fits
	 * without turning negative.
	 */
	public static final class BufferRect extends Structle {
		
		/**
		 * One byte for each of the four fields.
		 */
		public static final int SIZE = 4;
	
		private short fbIndex;
		private short x;
		private short y;
		private short width;
		
		public BufferRect()
		{

		}
		
		public BufferRect(
			short fbIndex,
			short x,
			short y,
			short width
		) {
			this.fbIndex = fbIndex;
			this.x = x;
			this.y = y;
			this.width = width;
		}

		public short getFbIndex() {
			return fbIndex;
		}
		
		public short getX() {
			return x;
		}
		
		public short getY() {
			return y;
		}
		
		public short getWidth() {
			return width;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %d, %d]",					
				fbIndex, 
				x, 
				y, 
				width);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Each cast keeps only the low 8 bits, so values must stay within 0 to 255 to
			// round-trip; 300, for example, is written as 44.
			target.put((byte)fbIndex);
			target.put((byte)x);
			target.put((byte)y);
			target.put((byte)width);
		}
		
		@Override
		public void get(ByteBuffer source) {
			// Masking with 0xFF turns the signed byte back into 0 to 255; without it a stored 200
			// would read back as -56.
			fbIndex = (short) (source.get() & 0xFF);
			x = (short) (source.get() & 0xFF);
			y = (short) (source.get() & 0xFF);
			width = (short) (source.get() & 0xFF);
		}
	}

	/**
	 * Eight unsigned 32-bit values held in longs so that values above Integer.MAX_VALUE stay
	 * positive; SIZE 32 is eight 4-byte ints.
	 */
	public static final class EffectParameter extends Structle {
		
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
		
		public EffectParameter(
			long parameter0,
			long parameter1,
			long parameter2,
			long parameter3,
			long parameter4,
			long parameter5,
			long parameter6,
			long parameter7
		) {
			this.parameter0 = parameter0;
			this.parameter1 = parameter1;
			this.parameter2 = parameter2;
			this.parameter3 = parameter3;
			this.parameter4 = parameter4;
			this.parameter5 = parameter5;
			this.parameter6 = parameter6;
			this.parameter7 = parameter7;
		}

		public long getParameter0() {
			return parameter0;
		}
		
		public long getParameter1() {
			return parameter1;
		}
		
		public long getParameter2() {
			return parameter2;
		}
		
		public long getParameter3() {
			return parameter3;
		}
		
		public long getParameter4() {
			return parameter4;
		}
		
		public long getParameter5() {
			return parameter5;
		}
		
		public long getParameter6() {
			return parameter6;
		}
		
		public long getParameter7() {
			return parameter7;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %d, %d, %d, %d, %d, %d]",					
				parameter0, 
				parameter1, 
				parameter2, 
				parameter3, 
				parameter4, 
				parameter5, 
				parameter6, 
				parameter7);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// The int cast keeps the low 32 bits, so each parameter should lie in 0 to 4294967295
			// to read back the same.
			target.putInt((int)parameter0);
			target.putInt((int)parameter1);
			target.putInt((int)parameter2);
			target.putInt((int)parameter3);
			target.putInt((int)parameter4);
			target.putInt((int)parameter5);
			target.putInt((int)parameter6);
			target.putInt((int)parameter7);
		}
		
		@Override
		public void get(ByteBuffer source) {
			// Masking with 0xFFFFFFFFL reads each int as unsigned: an int of -1 becomes
			// 4294967295.
			parameter0 = (source.getInt() & 0xFFFFFFFFL);
			parameter1 = (source.getInt() & 0xFFFFFFFFL);
			parameter2 = (source.getInt() & 0xFFFFFFFFL);
			parameter3 = (source.getInt() & 0xFFFFFFFFL);
			parameter4 = (source.getInt() & 0xFFFFFFFFL);
			parameter5 = (source.getInt() & 0xFFFFFFFFL);
			parameter6 = (source.getInt() & 0xFFFFFFFFL);
			parameter7 = (source.getInt() & 0xFFFFFFFFL);
		}
	}

	/**
	 * Effect configuration nested inside SetEffect and StateEffect; SIZE 186 is 58 bytes of scalar
	 * fields and parameters plus 16 palette entries, which leaves 8 bytes per entry.
	 */
	public static final class EffectSettings extends Structle {
		
		public static final int SIZE = 186;
	
		private long instanceid;
		private EffectType type;
		/**
		 * Unsigned 32-bit value kept in a long, like instanceid and the two reserved fields.
		 */
		private long speed;
		/**
		 * Unlike the other numeric fields this one travels as a full signed 8-byte long with no
		 * masking.
		 */
		private long duration;
		private long reserved0;
		private long reserved1;
		private EffectParameter parameter;
		/**
		 * One byte on the wire, read as 0 to 255; it does not limit how many palette entries put
		 * and get handle.
		 */
		private short paletteCount;
		/**
		 * Serialized as exactly 16 entries, whatever paletteCount says.
		 */
		private LightDevice.Hsbk[] palette;
		
		/**
		 * Pre-allocates the parameter record and a 16-slot palette so get can fill them; type and
		 * every palette slot start null, so this object needs get or manual filling before put.
		 */
		public EffectSettings()
		{
			parameter = new EffectParameter();
			palette = new LightDevice.Hsbk[16];
		}
		
		/**
		 * Keeps the given parameter and palette references themselves; put needs type and
		 * parameter non-null and at least 16 non-null palette entries.
		 */
		public EffectSettings(
			long instanceid,
			EffectType type,
			long speed,
			long duration,
			long reserved0,
			long reserved1,
			EffectParameter parameter,
			short paletteCount,
			LightDevice.Hsbk[] palette
		) {
			this.instanceid = instanceid;
			this.type = type;
			this.speed = speed;
			this.duration = duration;
			this.reserved0 = reserved0;
			this.reserved1 = reserved1;
			this.parameter = parameter;
			this.paletteCount = paletteCount;
			this.palette = palette;
		}

		public long getInstanceid() {
			return instanceid;
		}
		
		public EffectType getType() {
			return type;
		}
		
		public long getSpeed() {
			return speed;
		}
		
		public long getDuration() {
			return duration;
		}
		
		public long getReserved0() {
			return reserved0;
		}
		
		public long getReserved1() {
			return reserved1;
		}
		
		public EffectParameter getParameter() {
			return parameter;
		}
		
		public short getPaletteCount() {
			return paletteCount;
		}
		
		public LightDevice.Hsbk[] getPalette() {
			return palette;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %s, %d, %d, %d, %d, %s, %d, %s]",					
				instanceid, 
				type, 
				speed, 
				duration, 
				reserved0, 
				reserved1, 
				parameter, 
				paletteCount, 
				palette);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// This order is the wire layout and must match get: instanceid, type byte, speed,
			// duration, the two reserved ints, parameter, paletteCount, palette.
			target.putInt((int)instanceid);
			// Throws NullPointerException if type is null, as it is after default construction or
			// after get reads an unknown effect code.
			type.put(target);
			target.putInt((int)speed);
			target.putLong(duration);
			target.putInt((int)reserved0);
			target.putInt((int)reserved1);
			// Delegates the next 32 bytes to EffectParameter.put.
			parameter.put(target);
			target.put((byte)paletteCount);
			// Loops over a fixed 16 entries rather than paletteCount, so unused slots are still
			// written and must not be null.
			for (int i=0; i<16; i++) {
				palette[i].put(target); ;
			}
		}
		
		@Override
		public void get(ByteBuffer source) {
			instanceid = (source.getInt() & 0xFFFFFFFFL);
			// May set type to null when the byte is not a known effect code.
			type = EffectType.get(source);
			speed = (source.getInt() & 0xFFFFFFFFL);
			duration = source.getLong();
			reserved0 = (source.getInt() & 0xFFFFFFFFL);
			reserved1 = (source.getInt() & 0xFFFFFFFFL);
			// Reads into the existing parameter object instead of creating one, so an
			// EffectParameter passed to the constructor is overwritten.
			parameter.get(source);
			paletteCount = (short) (source.get() & 0xFF);
			// Puts a fresh Hsbk in each of the 16 slots of the existing array, which may be an
			// array a caller supplied, and fails if that array is shorter than 16.
			for(int i = 0; i<16; i++) {
				palette[i] = new LightDevice.Hsbk(); 
				palette[i].get(source);
			}
		}
	}

	/**
	 * Write request carrying one color for a tile; SIZE 18 is 10 bytes for tileIndex, length, rect
	 * and duration, which leaves 8 bytes for the single color.
	 */
	public static final class SetState1 extends Structle {
		
		public static final int SIZE = 18;
	
		private short tileIndex;
		private short length;
		private BufferRect rect;
		private long duration;
		private LightDevice.Hsbk[] colors;
		
		/**
		 * Creates the nested rect and a one-slot colors array for get to fill; the slot stays null
		 * until then.
		 */
		public SetState1()
		{
			rect = new BufferRect();
			colors = new LightDevice.Hsbk[1];
		}
		
		/**
		 * Stores the rect and colors references as given; put needs rect non-null and colors[0]
		 * non-null.
		 */
		public SetState1(
			short tileIndex,
			short length,
			BufferRect rect,
			long duration,
			LightDevice.Hsbk[] colors
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.rect = rect;
			this.duration = duration;
			this.colors = colors;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		public long getDuration() {
			return duration;
		}
		
		public LightDevice.Hsbk[] getColors() {
			return colors;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s, %d, %s]",					
				tileIndex, 
				length, 
				rect, 
				duration, 
				colors);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// tileIndex and length each keep only their low 8 bits, so both belong in 0 to 255.
			target.put((byte)tileIndex);
			target.put((byte)length);
			// Delegates four bytes to BufferRect.put at this offset.
			rect.put(target); ;
			// Duration is unsigned 32-bit: the cast keeps the low 32 bits and get masks them back
			// into 0 to 4294967295.
			target.putInt((int)duration);
			// Writes exactly one color, matching the array size set up by the no-arg constructor.
			for (int i=0; i<1; i++) {
				colors[i].put(target); ;
			}
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			// Fills the existing rect in place, overwriting one that a caller supplied.
			rect.get(source);
			duration = (source.getInt() & 0xFFFFFFFFL);
			for(int i = 0; i<1; i++) {
				// Replaces the slot with a fresh Hsbk before reading, so a color from an earlier
				// read is not reused.
				colors[i] = new LightDevice.Hsbk(); 
				colors[i].get(source);
			}
		}
	}

	/**
	 * Same layout as SetState1 but with four colors; SIZE 42 is the 10 header bytes plus 4 times
	 * 8.
	 */
	public static final class SetState4 extends Structle {
		
		public static final int SIZE = 42;
	
		private short tileIndex;
		private short length;
		private BufferRect rect;
		private long duration;
		private LightDevice.Hsbk[] colors;
		
		/**
		 * The four color slots start null and must be filled before put.
		 */
		public SetState4()
		{
			rect = new BufferRect();
			colors = new LightDevice.Hsbk[4];
		}
		
		public SetState4(
			short tileIndex,
			short length,
			BufferRect rect,
			long duration,
			LightDevice.Hsbk[] colors
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.rect = rect;
			this.duration = duration;
			this.colors = colors;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		public long getDuration() {
			return duration;
		}
		
		public LightDevice.Hsbk[] getColors() {
			return colors;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s, %d, %s]",					
				tileIndex, 
				length, 
				rect, 
				duration, 
				colors);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			target.put((byte)tileIndex);
			target.put((byte)length);
			rect.put(target); ;
			target.putInt((int)duration);
			// Writes exactly four colors, so the array must hold at least four non-null entries.
			for (int i=0; i<4; i++) {
				colors[i].put(target); ;
			}
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			rect.get(source);
			duration = (source.getInt() & 0xFFFFFFFFL);
			// Allocates a new Hsbk for each of the four slots before reading into it.
			for(int i = 0; i<4; i++) {
				colors[i] = new LightDevice.Hsbk(); 
				colors[i].get(source);
			}
		}
	}

	/**
	 * Same layout with sixteen colors; SIZE 138 is the 10 header bytes plus 16 times 8.
	 */
	public static final class SetState16 extends Structle {
		
		public static final int SIZE = 138;
	
		private short tileIndex;
		private short length;
		private BufferRect rect;
		private long duration;
		private LightDevice.Hsbk[] colors;
		
		/**
		 * Allocates rect and a 16-slot colors array whose entries are null until get or the caller
		 * fills them.
		 */
		public SetState16()
		{
			rect = new BufferRect();
			colors = new LightDevice.Hsbk[16];
		}
		
		public SetState16(
			short tileIndex,
			short length,
			BufferRect rect,
			long duration,
			LightDevice.Hsbk[] colors
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.rect = rect;
			this.duration = duration;
			this.colors = colors;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		public long getDuration() {
			return duration;
		}
		
		public LightDevice.Hsbk[] getColors() {
			return colors;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s, %d, %s]",					
				tileIndex, 
				length, 
				rect, 
				duration, 
				colors);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			target.put((byte)tileIndex);
			target.put((byte)length);
			rect.put(target); ;
			target.putInt((int)duration);
			// Always writes 16 colors, so any null entry throws NullPointerException partway
			// through, leaving the buffer partly written.
			for (int i=0; i<16; i++) {
				colors[i].put(target); ;
			}
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			rect.get(source);
			duration = (source.getInt() & 0xFFFFFFFFL);
			// Each of the 16 slots receives a fresh Hsbk read in place.
			for(int i = 0; i<16; i++) {
				colors[i] = new LightDevice.Hsbk(); 
				colors[i].get(source);
			}
		}
	}

	/**
	 * Same layout with sixty-four colors; SIZE 522 is the 10 header bytes plus 64 times 8.
	 */
	public static final class SetState64 extends Structle {
		
		public static final int SIZE = 522;
	
		private short tileIndex;
		private short length;
		private BufferRect rect;
		private long duration;
		private LightDevice.Hsbk[] colors;
		
		/**
		 * The 64 color slots start null, as in the smaller variants.
		 */
		public SetState64()
		{
			rect = new BufferRect();
			colors = new LightDevice.Hsbk[64];
		}
		
		public SetState64(
			short tileIndex,
			short length,
			BufferRect rect,
			long duration,
			LightDevice.Hsbk[] colors
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.rect = rect;
			this.duration = duration;
			this.colors = colors;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		public long getDuration() {
			return duration;
		}
		
		public LightDevice.Hsbk[] getColors() {
			return colors;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s, %d, %s]",					
				tileIndex, 
				length, 
				rect, 
				duration, 
				colors);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			target.put((byte)tileIndex);
			target.put((byte)length);
			rect.put(target); ;
			target.putInt((int)duration);
			// Writes all 64 colors in index order; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			for (int i=0; i<64; i++) {
				colors[i].put(target); ;
			}
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			rect.get(source);
			duration = (source.getInt() & 0xFFFFFFFFL);
			// Reads 64 colors in the same order that put writes them.
			for(int i = 0; i<64; i++) {
				colors[i] = new LightDevice.Hsbk(); 
				colors[i].get(source);
			}
		}
	}

	/**
	 * State reply with one color; unlike SetState1 it has no length or duration, so SIZE 13 is 1
	 * byte of tileIndex, 4 of rect and 8 for the color.
	 */
	public static final class State1 extends Structle {
		
		public static final int SIZE = 13;
	
		private short tileIndex;
		private BufferRect rect;
		private LightDevice.Hsbk[] colors;
		
		/**
		 * Builds the nested rect and a single null color slot for get to fill.
		 */
		public State1()
		{
			rect = new BufferRect();
			colors = new LightDevice.Hsbk[1];
		}
		
		public State1(
			short tileIndex,
			BufferRect rect,
			LightDevice.Hsbk[] colors
		) {
			this.tileIndex = tileIndex;
			this.rect = rect;
			this.colors = colors;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		public LightDevice.Hsbk[] getColors() {
			return colors;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %s, %s]",					
				tileIndex, 
				rect, 
				colors);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Layout is tileIndex, then rect, then the colors, with nothing between them.
			target.put((byte)tileIndex);
			rect.put(target); ;
			for (int i=0; i<1; i++) {
				colors[i].put(target); ;
			}
		}
		
		@Override
		public void get(ByteBuffer source) {
			// tileIndex comes back as 0 to 255 thanks to the mask.
			tileIndex = (short) (source.get() & 0xFF);
			rect.get(source);
			for(int i = 0; i<1; i++) {
				colors[i] = new LightDevice.Hsbk(); 
				colors[i].get(source);
			}
		}
	}

	/**
	 * State reply with four colors; SIZE 37 is 5 header bytes plus 4 times 8.
	 */
	public static final class State4 extends Structle {
		
		public static final int SIZE = 37;
	
		private short tileIndex;
		private BufferRect rect;
		private LightDevice.Hsbk[] colors;
		
		public State4()
		{
			rect = new BufferRect();
			colors = new LightDevice.Hsbk[4];
		}
		
		public State4(
			short tileIndex,
			BufferRect rect,
			LightDevice.Hsbk[] colors
		) {
			this.tileIndex = tileIndex;
			this.rect = rect;
			this.colors = colors;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		public LightDevice.Hsbk[] getColors() {
			return colors;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %s, %s]",					
				tileIndex, 
				rect, 
				colors);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			target.put((byte)tileIndex);
			rect.put(target); ;
			// Writes four colors, so all four slots must be non-null.
			for (int i=0; i<4; i++) {
				colors[i].put(target); ;
			}
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			rect.get(source);
			// Each slot receives a new Hsbk filled from the buffer.
			for(int i = 0; i<4; i++) {
				colors[i] = new LightDevice.Hsbk(); 
				colors[i].get(source);
			}
		}
	}

	/**
	 * State reply with sixteen colors; SIZE 133 is 5 header bytes plus 16 times 8.
	 */
	public static final class State16 extends Structle {
		
		public static final int SIZE = 133;
	
		private short tileIndex;
		private BufferRect rect;
		private LightDevice.Hsbk[] colors;
		
		public State16()
		{
			rect = new BufferRect();
			colors = new LightDevice.Hsbk[16];
		}
		
		public State16(
			short tileIndex,
			BufferRect rect,
			LightDevice.Hsbk[] colors
		) {
			this.tileIndex = tileIndex;
			this.rect = rect;
			this.colors = colors;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		public LightDevice.Hsbk[] getColors() {
			return colors;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %s, %s]",					
				tileIndex, 
				rect, 
				colors);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			target.put((byte)tileIndex);
			rect.put(target); ;
			// Writes 16 colors in index order.
			for (int i=0; i<16; i++) {
				colors[i].put(target); ;
			}
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			rect.get(source);
			// Reading in the same 16-step order keeps each color at its index.
			for(int i = 0; i<16; i++) {
				colors[i] = new LightDevice.Hsbk(); 
				colors[i].get(source);
			}
		}
	}

	/**
	 * State reply with sixty-four colors; SIZE 517 is 5 header bytes plus 64 times 8.
	 */
	public static final class State64 extends Structle {
		
		public static final int SIZE = 517;
	
		private short tileIndex;
		private BufferRect rect;
		private LightDevice.Hsbk[] colors;
		
		public State64()
		{
			rect = new BufferRect();
			colors = new LightDevice.Hsbk[64];
		}
		
		public State64(
			short tileIndex,
			BufferRect rect,
			LightDevice.Hsbk[] colors
		) {
			this.tileIndex = tileIndex;
			this.rect = rect;
			this.colors = colors;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		public LightDevice.Hsbk[] getColors() {
			return colors;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %s, %s]",					
				tileIndex, 
				rect, 
				colors);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			target.put((byte)tileIndex);
			rect.put(target); ;
			// Needs at least 64 non-null entries in colors.
			for (int i=0; i<64; i++) {
				colors[i].put(target); ;
			}
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			rect.get(source);
			// Replaces all 64 slots with freshly read colors.
			for(int i = 0; i<64; i++) {
				colors[i] = new LightDevice.Hsbk(); 
				colors[i].get(source);
			}
		}
	}

	/**
	 * Per-tile description nested 16 times in StateDeviceChain; of its 55 bytes, the 23 written
	 * directly here (accel 6, gravity 2, two floats 8, three bytes 3, status 4) leave 32 for
	 * deviceVersion and firmware together.
	 */
	public static final class StateDevice extends Structle {
		
		public static final int SIZE = 55;
	
		private AccelMeas accelMeas;
		/**
		 * 16-bit unsigned value held in an int so 0 to 65535 stays positive.
		 */
		private int userGravityVector;
		private float userX;
		private float userY;
		/**
		 * width, height and supportedFrameBufferCount each travel as one byte, 0 to 255.
		 */
		private short width;
		private short height;
		private short supportedFrameBufferCount;
		private Device.StateVersion deviceVersion;
		private Device.StateHostFirmware firmware;
		/**
		 * Unsigned 32-bit value kept in a long.
		 */
		private long status;
		
		/**
		 * Pre-creates the three nested records so get can fill them in place.
		 */
		public StateDevice()
		{
			accelMeas = new AccelMeas();
			deviceVersion = new Device.StateVersion();
			firmware = new Device.StateHostFirmware();
		}
		
		/**
		 * Keeps the nested records as given; put and get both need accelMeas, deviceVersion and
		 * firmware non-null.
		 */
		public StateDevice(
			AccelMeas accelMeas,
			int userGravityVector,
			float userX,
			float userY,
			short width,
			short height,
			short supportedFrameBufferCount,
			Device.StateVersion deviceVersion,
			Device.StateHostFirmware firmware,
			long status
		) {
			this.accelMeas = accelMeas;
			this.userGravityVector = userGravityVector;
			this.userX = userX;
			this.userY = userY;
			this.width = width;
			this.height = height;
			this.supportedFrameBufferCount = supportedFrameBufferCount;
			this.deviceVersion = deviceVersion;
			this.firmware = firmware;
			this.status = status;
		}

		public AccelMeas getAccelMeas() {
			return accelMeas;
		}
		
		public int getUserGravityVector() {
			return userGravityVector;
		}
		
		public float getUserX() {
			return userX;
		}
		
		public float getUserY() {
			return userY;
		}
		
		public short getWidth() {
			return width;
		}
		
		public short getHeight() {
			return height;
		}
		
		public short getSupportedFrameBufferCount() {
			return supportedFrameBufferCount;
		}
		
		public Device.StateVersion getDeviceVersion() {
			return deviceVersion;
		}
		
		public Device.StateHostFirmware getFirmware() {
			return firmware;
		}
		
		public long getStatus() {
			return status;
		}
		
		@Override
		public String toString() {
			return String.format("[%s, %d, %g, %g, %d, %d, %d, %s, %s, %d]",					
				accelMeas, 
				userGravityVector, 
				userX, 
				userY, 
				width, 
				height, 
				supportedFrameBufferCount, 
				deviceVersion, 
				firmware, 
				status);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Wire order starts with the six accelerometer bytes, before any field written
			// directly here.
			accelMeas.put(target); ;
			// The short cast keeps the low 16 bits; get masks with 0xFFFF, so 65535 round-trips
			// while 70000 comes back as 4464.
			target.putShort((short)userGravityVector);
			// Floats go out as raw 4-byte IEEE 754 values with no scaling.
			target.putFloat(userX);
			target.putFloat(userY);
			target.put((byte)width);
			target.put((byte)height);
			target.put((byte)supportedFrameBufferCount);
			// The version and firmware records are written between the three size bytes and
			// status, and get must read them at the same point.
			deviceVersion.put(target); ;
			firmware.put(target); ;
			target.putInt((int)status);
		}
		
		@Override
		public void get(ByteBuffer source) {
			// Reads into the existing nested objects, overwriting any a caller supplied through
			// the constructor.
			accelMeas.get(source);
			userGravityVector = (source.getShort() & 0xFFFF);
			userX = source.getFloat();
			userY = source.getFloat();
			width = (short) (source.get() & 0xFF);
			height = (short) (source.get() & 0xFF);
			supportedFrameBufferCount = (short) (source.get() & 0xFF);
			deviceVersion.get(source);
			firmware.get(source);
			// Masking keeps status in 0 to 4294967295.
			status = (source.getInt() & 0xFFFFFFFFL);
		}
	}

	/**
	 * Request with an empty payload: SIZE is 0 and put and get touch no bytes.
	 */
	public static final class GetDeviceChain extends Structle {
		
		public static final int SIZE = 0;
	
		
		@Override
		public String toString() {
			return String.format("[]");
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		/**
		 * Writes nothing, matching SIZE 0.
		 */
		@Override
		public void put(ByteBuffer target) {		
		}
		
		/**
		 * Consumes nothing, so the buffer position does not move.
		 */
		@Override
		public void get(ByteBuffer source) {
		}
	}

	/**
	 * Reply listing up to 16 tiles; SIZE 882 is 1 byte of startIndex, 16 StateDevice records of 55
	 * bytes each and 1 byte of totalCount.
	 */
	public static final class StateDeviceChain extends Structle {
		
		public static final int SIZE = 882;
	
		private short startIndex;
		/**
		 * Always serialized as exactly 16 records, whatever totalCount holds.
		 */
		private StateDevice[] tileDevices;
		private short totalCount;
		
		/**
		 * The 16 slots start null and are filled by get.
		 */
		public StateDeviceChain()
		{
			tileDevices = new StateDevice[16];
		}
		
		public StateDeviceChain(
			short startIndex,
			StateDevice[] tileDevices,
			short totalCount
		) {
			this.startIndex = startIndex;
			this.tileDevices = tileDevices;
			this.totalCount = totalCount;
		}

		public short getStartIndex() {
			return startIndex;
		}
		
		public StateDevice[] getTileDevices() {
			return tileDevices;
		}
		
		public short getTotalCount() {
			return totalCount;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %s, %d]",					
				startIndex, 
				tileDevices, 
				totalCount);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// startIndex and totalCount each keep only their low 8 bits.
			target.put((byte)startIndex);
			// All 16 entries must be non-null, since every slot is written.
			for (int i=0; i<16; i++) {
				tileDevices[i].put(target); ;
			}
			// totalCount comes after the whole array, at byte offset 881 of the record.
			target.put((byte)totalCount);
		}
		
		@Override
		public void get(ByteBuffer source) {
			startIndex = (short) (source.get() & 0xFF);
			// Each slot gets a new StateDevice, whose no-arg constructor creates the nested
			// records that its get fills.
			for(int i = 0; i<16; i++) {
				tileDevices[i] = new StateDevice(); 
				tileDevices[i].get(source);
			}
			// Read last, so it depends on the 16 device reads having consumed exactly 880 bytes.
			totalCount = (short) (source.get() & 0xFF);
		}
	}

	/**
	 * Request for one tile's colors; SIZE 6 is tileIndex, length and a 4-byte rect.
	 */
	public static final class GetState1 extends Structle {
		
		public static final int SIZE = 6;
	
		private short tileIndex;
		private short length;
		private BufferRect rect;
		
		/**
		 * Creates the nested rect so get can fill it.
		 */
		public GetState1()
		{
			rect = new BufferRect();
		}
		
		public GetState1(
			short tileIndex,
			short length,
			BufferRect rect
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.rect = rect;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s]",					
				tileIndex, 
				length, 
				rect);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Both bytes are cast down, so values above 255 keep only their low 8 bits.
			target.put((byte)tileIndex);
			target.put((byte)length);
			rect.put(target); ;
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			// Fills the existing rect in place.
			rect.get(source);
		}
	}

	/**
	 * Same 6-byte layout as GetState1; the count in the name does not change the payload size.
	 */
	public static final class GetState4 extends Structle {
		
		public static final int SIZE = 6;
	
		private short tileIndex;
		private short length;
		private BufferRect rect;
		
		/**
		 * Creates the nested rect ahead of get.
		 */
		public GetState4()
		{
			rect = new BufferRect();
		}
		
		public GetState4(
			short tileIndex,
			short length,
			BufferRect rect
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.rect = rect;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s]",					
				tileIndex, 
				length, 
				rect);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Same byte order as the other GetState records: tileIndex, length, rect.
			target.put((byte)tileIndex);
			target.put((byte)length);
			rect.put(target); ;
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			// Reads the rect's four bytes after the two header bytes.
			rect.get(source);
		}
	}

	/**
	 * Same 6-byte layout again, sent as a separate message type.
	 */
	public static final class GetState16 extends Structle {
		
		public static final int SIZE = 6;
	
		private short tileIndex;
		private short length;
		private BufferRect rect;
		
		public GetState16()
		{
			rect = new BufferRect();
		}
		
		public GetState16(
			short tileIndex,
			short length,
			BufferRect rect
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.rect = rect;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s]",					
				tileIndex, 
				length, 
				rect);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// tileIndex and length are written as single bytes before the rect.
			target.put((byte)tileIndex);
			target.put((byte)length);
			rect.put(target); ;
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			// Fills the existing rect from the last four bytes.
			rect.get(source);
		}
	}

	/**
	 * Same 6-byte layout, sent as the 64-color request type.
	 */
	public static final class GetState64 extends Structle {
		
		public static final int SIZE = 6;
	
		private short tileIndex;
		private short length;
		private BufferRect rect;
		
		public GetState64()
		{
			rect = new BufferRect();
		}
		
		public GetState64(
			short tileIndex,
			short length,
			BufferRect rect
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.rect = rect;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s]",					
				tileIndex, 
				length, 
				rect);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Writes the same three fields as the other GetState records.
			target.put((byte)tileIndex);
			target.put((byte)length);
			rect.put(target); ;
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			// Ends the 6-byte read with the four rect bytes.
			rect.get(source);
		}
	}

	/**
	 * Sets user position on one tile; SIZE 11 is 1 byte of tileIndex, 2 of gravity vector and two
	 * 4-byte floats.
	 */
	public static final class SetUserPosition extends Structle {
		
		public static final int SIZE = 11;
	
		private short tileIndex;
		private int userGravityVector;
		private float userX;
		private float userY;
		
		public SetUserPosition()
		{

		}
		
		public SetUserPosition(
			short tileIndex,
			int userGravityVector,
			float userX,
			float userY
		) {
			this.tileIndex = tileIndex;
			this.userGravityVector = userGravityVector;
			this.userX = userX;
			this.userY = userY;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public int getUserGravityVector() {
			return userGravityVector;
		}
		
		public float getUserX() {
			return userX;
		}
		
		public float getUserY() {
			return userY;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %g, %g]",					
				tileIndex, 
				userGravityVector, 
				userX, 
				userY);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			target.put((byte)tileIndex);
			// The short cast keeps the low 16 bits, and get masks them back into 0 to 65535.
			target.putShort((short)userGravityVector);
			// userX and userY are written as raw floats in this order, and get reads them in the
			// same order.
			target.putFloat(userX);
			target.putFloat(userY);
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			// Mask widens the signed short so that, for example, 0xFFFF reads as 65535 rather than
			// -1.
			userGravityVector = (source.getShort() & 0xFFFF);
			userX = source.getFloat();
			userY = source.getFloat();
		}
	}

	/**
	 * Effect write request; SIZE 188 is two reserved bytes followed by the 186-byte
	 * EffectSettings.
	 */
	public static final class SetEffect extends Structle {
		
		public static final int SIZE = 188;
	
		private short reserved0;
		private short reserved1;
		private EffectSettings settings;
		
		/**
		 * Creates an EffectSettings whose type and palette slots are still null until filled.
		 */
		public SetEffect()
		{
			settings = new EffectSettings();
		}
		
		public SetEffect(
			short reserved0,
			short reserved1,
			EffectSettings settings
		) {
			this.reserved0 = reserved0;
			this.reserved1 = reserved1;
			this.settings = settings;
		}

		public short getReserved0() {
			return reserved0;
		}
		
		public short getReserved1() {
			return reserved1;
		}
		
		public EffectSettings getSettings() {
			return settings;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s]",					
				reserved0, 
				reserved1, 
				settings);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Reserved bytes keep only their low 8 bits and precede the settings.
			target.put((byte)reserved0);
			target.put((byte)reserved1);
			settings.put(target); ;
		}
		
		@Override
		public void get(ByteBuffer source) {
			reserved0 = (short) (source.get() & 0xFF);
			reserved1 = (short) (source.get() & 0xFF);
			// Fills the existing settings object in place.
			settings.get(source);
		}
	}

	/**
	 * Effect read request carrying only two reserved bytes.
	 */
	public static final class GetEffect extends Structle {
		
		public static final int SIZE = 2;
	
		private short reserved0;
		private short reserved1;
		
		public GetEffect()
		{

		}
		
		public GetEffect(
			short reserved0,
			short reserved1
		) {
			this.reserved0 = reserved0;
			this.reserved1 = reserved1;
		}

		public short getReserved0() {
			return reserved0;
		}
		
		public short getReserved1() {
			return reserved1;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d]",					
				reserved0, 
				reserved1);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Each reserved value is cast to one byte.
			target.put((byte)reserved0);
			target.put((byte)reserved1);
		}
		
		@Override
		public void get(ByteBuffer source) {
			// Masks read each reserved byte back as 0 to 255.
			reserved0 = (short) (source.get() & 0xFF);
			reserved1 = (short) (source.get() & 0xFF);
		}
	}

	/**
	 * Effect reply; SIZE 187 is one reserved byte followed by the 186-byte EffectSettings.
	 */
	public static final class StateEffect extends Structle {
		
		public static final int SIZE = 187;
	
		private short reserved0;
		private EffectSettings settings;
		
		/**
		 * Pre-creates settings so get can read into it.
		 */
		public StateEffect()
		{
			settings = new EffectSettings();
		}
		
		public StateEffect(
			short reserved0,
			EffectSettings settings
		) {
			this.reserved0 = reserved0;
			this.settings = settings;
		}

		public short getReserved0() {
			return reserved0;
		}
		
		public EffectSettings getSettings() {
			return settings;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %s]",					
				reserved0, 
				settings);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			target.put((byte)reserved0);
			// Needs settings with a non-null type and 16 non-null palette entries.
			settings.put(target); ;
		}
		
		@Override
		public void get(ByteBuffer source) {
			reserved0 = (short) (source.get() & 0xFF);
			// Settings are decoded into the existing object right after the reserved byte.
			settings.get(source);
		}
	}

	/**
	 * Copy request between frame buffers; SIZE 15 is ten single-byte fields, a 4-byte duration and
	 * a 1-byte mode.
	 */
	public static final class CopyFrameBuffer extends Structle {
		
		public static final int SIZE = 15;
	
		private short tileIndex;
		private short length;
		private short srcFbIndex;
		private short dstFbIndex;
		private short srcX;
		private short srcY;
		private short dstX;
		private short dstY;
		private short width;
		private short height;
		private long duration;
		private BlitMode mode;
		
		/**
		 * Leaves mode null, so the mode must be set before put.
		 */
		public CopyFrameBuffer()
		{

		}
		
		public CopyFrameBuffer(
			short tileIndex,
			short length,
			short srcFbIndex,
			short dstFbIndex,
			short srcX,
			short srcY,
			short dstX,
			short dstY,
			short width,
			short height,
			long duration,
			BlitMode mode
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.srcFbIndex = srcFbIndex;
			this.dstFbIndex = dstFbIndex;
			this.srcX = srcX;
			this.srcY = srcY;
			this.dstX = dstX;
			this.dstY = dstY;
			this.width = width;
			this.height = height;
			this.duration = duration;
			this.mode = mode;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public short getSrcFbIndex() {
			return srcFbIndex;
		}
		
		public short getDstFbIndex() {
			return dstFbIndex;
		}
		
		public short getSrcX() {
			return srcX;
		}
		
		public short getSrcY() {
			return srcY;
		}
		
		public short getDstX() {
			return dstX;
		}
		
		public short getDstY() {
			return dstY;
		}
		
		public short getWidth() {
			return width;
		}
		
		public short getHeight() {
			return height;
		}
		
		public long getDuration() {
			return duration;
		}
		
		public BlitMode getMode() {
			return mode;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %s]",					
				tileIndex, 
				length, 
				srcFbIndex, 
				dstFbIndex, 
				srcX, 
				srcY, 
				dstX, 
				dstY, 
				width, 
				height, 
				duration, 
				mode);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// The ten byte fields are written in declaration order and each keeps only its low 8
			// bits.
			target.put((byte)tileIndex);
			target.put((byte)length);
			target.put((byte)srcFbIndex);
			target.put((byte)dstFbIndex);
			target.put((byte)srcX);
			target.put((byte)srcY);
			target.put((byte)dstX);
			target.put((byte)dstY);
			target.put((byte)width);
			target.put((byte)height);
			// Unsigned 32-bit duration; the cast keeps the low 32 bits.
			target.putInt((int)duration);
			// Throws NullPointerException when mode is null.
			mode.put(target);
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			srcFbIndex = (short) (source.get() & 0xFF);
			dstFbIndex = (short) (source.get() & 0xFF);
			srcX = (short) (source.get() & 0xFF);
			srcY = (short) (source.get() & 0xFF);
			dstX = (short) (source.get() & 0xFF);
			dstY = (short) (source.get() & 0xFF);
			width = (short) (source.get() & 0xFF);
			height = (short) (source.get() & 0xFF);
			// Masking restores duration to 0 to 4294967295.
			duration = (source.getInt() & 0xFFFFFFFFL);
			// Leaves mode null when the byte is not 0, the only known mode code.
			mode = BlitMode.get(source);
		}
	}

	/**
	 * Fill request; SIZE 19 is tileIndex, length, a 4-byte rect, a height byte, a 4-byte duration
	 * and an 8-byte color.
	 */
	public static final class FillFrameBuffer extends Structle {
		
		public static final int SIZE = 19;
	
		private short tileIndex;
		private short length;
		private BufferRect rect;
		/**
		 * height travels as its own byte right after the rect, which has a width field but no
		 * height.
		 */
		private short height;
		private long duration;
		private LightDevice.Hsbk color;
		
		/**
		 * Pre-creates rect and color so get can read into both.
		 */
		public FillFrameBuffer()
		{
			rect = new BufferRect();
			color = new LightDevice.Hsbk();
		}
		
		public FillFrameBuffer(
			short tileIndex,
			short length,
			BufferRect rect,
			short height,
			long duration,
			LightDevice.Hsbk color
		) {
			this.tileIndex = tileIndex;
			this.length = length;
			this.rect = rect;
			this.height = height;
			this.duration = duration;
			this.color = color;
		}

		public short getTileIndex() {
			return tileIndex;
		}
		
		public short getLength() {
			return length;
		}
		
		public BufferRect getRect() {
			return rect;
		}
		
		public short getHeight() {
			return height;
		}
		
		public long getDuration() {
			return duration;
		}
		
		public LightDevice.Hsbk getColor() {
			return color;
		}
		
		@Override
		public String toString() {
			return String.format("[%d, %d, %s, %d, %d, %s]",					
				tileIndex, 
				length, 
				rect, 
				height, 
				duration, 
				color);
		}
		
		@Override
		public int getSize() {
			return SIZE;
		}
	
		@Override
		public void put(ByteBuffer target) {			
			// Wire order is tileIndex, length, rect, height, duration, color, and get reads in
			// that same order.
			target.put((byte)tileIndex);
			target.put((byte)length);
			rect.put(target); ;
			target.put((byte)height);
			target.putInt((int)duration);
			// Delegates the last 8 bytes to the color's own put.
			color.put(target); ;
		}
		
		@Override
		public void get(ByteBuffer source) {
			tileIndex = (short) (source.get() & 0xFF);
			length = (short) (source.get() & 0xFF);
			rect.get(source);
			height = (short) (source.get() & 0xFF);
			duration = (source.getInt() & 0xFFFFFFFFL);
			// Reads into the existing color object rather than allocating a new one.
			color.get(source);
		}
	}

	/**
	 * Pairs a SetEffect payload with TILE_SET_EFFECT.
	 */
	public static final class SetEffectMessage extends Message {
		
		private final SetEffect payload;
	
		public SetEffectMessage() {
			// Passes null so the one-argument constructor builds the default payload.
			this((SetEffect)null);
		}
		
		public SetEffectMessage(SetEffect payload) {
			// The payload field is final and never null: null input yields a default SetEffect,
			// whose settings still need type and palette before sending.
			this.payload = payload == null ? new SetEffect() : payload;
		}
		
		@Override
		public SetEffect getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_SET_EFFECT;
		}
	}

	/**
	 * Pairs a StateDeviceChain payload with TILE_STATE_DEVICE_CHAIN.
	 */
	public static final class StateDeviceChainMessage extends Message {
		
		private final StateDeviceChain payload;
	
		public StateDeviceChainMessage() {
			this((StateDeviceChain)null);
		}
		
		public StateDeviceChainMessage(StateDeviceChain payload) {
			// A default payload has 16 null device slots until get fills them.
			this.payload = payload == null ? new StateDeviceChain() : payload;
		}
		
		@Override
		public StateDeviceChain getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_STATE_DEVICE_CHAIN;
		}
	}

	/**
	 * Pairs a SetState16 payload with TILE_SET_STATE16.
	 */
	public static final class SetState16Message extends Message {
		
		private final SetState16 payload;
	
		public SetState16Message() {
			this((SetState16)null);
		}
		
		public SetState16Message(SetState16 payload) {
			// Null becomes a default SetState16 whose 16 color slots are null until filled.
			this.payload = payload == null ? new SetState16() : payload;
		}
		
		@Override
		public SetState16 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_SET_STATE16;
		}
	}

	/**
	 * Pairs a State16 payload with TILE_STATE16.
	 */
	public static final class State16Message extends Message {
		
		private final State16 payload;
	
		public State16Message() {
			this((State16)null);
		}
		
		public State16Message(State16 payload) {
			// Guarantees a non-null payload for reading into.
			this.payload = payload == null ? new State16() : payload;
		}
		
		@Override
		public State16 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_STATE16;
		}
	}

	/**
	 * Pairs a SetState1 payload with TILE_SET_STATE1.
	 */
	public static final class SetState1Message extends Message {
		
		private final SetState1 payload;
	
		public SetState1Message() {
			this((SetState1)null);
		}
		
		public SetState1Message(SetState1 payload) {
			// Null becomes a default SetState1 with a null color slot.
			this.payload = payload == null ? new SetState1() : payload;
		}
		
		@Override
		public SetState1 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_SET_STATE1;
		}
	}

	/**
	 * Pairs the empty GetDeviceChain payload with TILE_GET_DEVICE_CHAIN.
	 */
	public static final class GetDeviceChainMessage extends Message {
		
		private final GetDeviceChain payload;
	
		public GetDeviceChainMessage() {
			this((GetDeviceChain)null);
		}
		
		public GetDeviceChainMessage(GetDeviceChain payload) {
			// The default payload serializes to zero bytes.
			this.payload = payload == null ? new GetDeviceChain() : payload;
		}
		
		@Override
		public GetDeviceChain getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_GET_DEVICE_CHAIN;
		}
	}

	/**
	 * Pairs a SetState64 payload with TILE_SET_STATE64.
	 */
	public static final class SetState64Message extends Message {
		
		private final SetState64 payload;
	
		public SetState64Message() {
			this((SetState64)null);
		}
		
		public SetState64Message(SetState64 payload) {
			// A default payload has 64 null color slots that must be filled before put.
			this.payload = payload == null ? new SetState64() : payload;
		}
		
		@Override
		public SetState64 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_SET_STATE64;
		}
	}

	/**
	 * Pairs a GetState64 payload with TILE_GET_STATE64.
	 */
	public static final class GetState64Message extends Message {
		
		private final GetState64 payload;
	
		public GetState64Message() {
			this((GetState64)null);
		}
		
		public GetState64Message(GetState64 payload) {
			this.payload = payload == null ? new GetState64() : payload;
		}
		
		@Override
		public GetState64 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_GET_STATE64;
		}
	}

	/**
	 * Pairs a CopyFrameBuffer payload with TILE_COPY_FRAME_BUFFER.
	 */
	public static final class CopyFrameBufferMessage extends Message {
		
		private final CopyFrameBuffer payload;
	
		public CopyFrameBufferMessage() {
			this((CopyFrameBuffer)null);
		}
		
		public CopyFrameBufferMessage(CopyFrameBuffer payload) {
			// A default payload has a null mode that must be set before put.
			this.payload = payload == null ? new CopyFrameBuffer() : payload;
		}
		
		@Override
		public CopyFrameBuffer getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_COPY_FRAME_BUFFER;
		}
	}

	/**
	 * Pairs a StateEffect payload with TILE_STATE_EFFECT.
	 */
	public static final class StateEffectMessage extends Message {
		
		private final StateEffect payload;
	
		public StateEffectMessage() {
			this((StateEffect)null);
		}
		
		public StateEffectMessage(StateEffect payload) {
			this.payload = payload == null ? new StateEffect() : payload;
		}
		
		@Override
		public StateEffect getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_STATE_EFFECT;
		}
	}

	/**
	 * Pairs a SetUserPosition payload with TILE_SET_USER_POSITION.
	 */
	public static final class SetUserPositionMessage extends Message {
		
		private final SetUserPosition payload;
	
		public SetUserPositionMessage() {
			this((SetUserPosition)null);
		}
		
		public SetUserPositionMessage(SetUserPosition payload) {
			// The default payload is all zeros and can be written as is.
			this.payload = payload == null ? new SetUserPosition() : payload;
		}
		
		@Override
		public SetUserPosition getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_SET_USER_POSITION;
		}
	}

	/**
	 * Pairs a GetState16 payload with TILE_GET_STATE16.
	 */
	public static final class GetState16Message extends Message {
		
		private final GetState16 payload;
	
		public GetState16Message() {
			this((GetState16)null);
		}
		
		public GetState16Message(GetState16 payload) {
			this.payload = payload == null ? new GetState16() : payload;
		}
		
		@Override
		public GetState16 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_GET_STATE16;
		}
	}

	/**
	 * Pairs a FillFrameBuffer payload with TILE_FILL_FRAME_BUFFER.
	 */
	public static final class FillFrameBufferMessage extends Message {
		
		private final FillFrameBuffer payload;
	
		public FillFrameBufferMessage() {
			this((FillFrameBuffer)null);
		}
		
		public FillFrameBufferMessage(FillFrameBuffer payload) {
			// The default payload already holds rect and color objects, so put works before any
			// field is set.
			this.payload = payload == null ? new FillFrameBuffer() : payload;
		}
		
		@Override
		public FillFrameBuffer getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_FILL_FRAME_BUFFER;
		}
	}

	/**
	 * Pairs a GetState1 payload with TILE_GET_STATE1.
	 */
	public static final class GetState1Message extends Message {
		
		private final GetState1 payload;
	
		public GetState1Message() {
			this((GetState1)null);
		}
		
		public GetState1Message(GetState1 payload) {
			this.payload = payload == null ? new GetState1() : payload;
		}
		
		@Override
		public GetState1 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_GET_STATE1;
		}
	}

	/**
	 * Pairs a GetState4 payload with TILE_GET_STATE4.
	 */
	public static final class GetState4Message extends Message {
		
		private final GetState4 payload;
	
		public GetState4Message() {
			this((GetState4)null);
		}
		
		public GetState4Message(GetState4 payload) {
			this.payload = payload == null ? new GetState4() : payload;
		}
		
		@Override
		public GetState4 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_GET_STATE4;
		}
	}

	/**
	 * Pairs a State4 payload with TILE_STATE4.
	 */
	public static final class State4Message extends Message {
		
		private final State4 payload;
	
		public State4Message() {
			this((State4)null);
		}
		
		public State4Message(State4 payload) {
			this.payload = payload == null ? new State4() : payload;
		}
		
		@Override
		public State4 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_STATE4;
		}
	}

	/**
	 * Pairs a SetState4 payload with TILE_SET_STATE4.
	 */
	public static final class SetState4Message extends Message {
		
		private final SetState4 payload;
	
		public SetState4Message() {
			this((SetState4)null);
		}
		
		public SetState4Message(SetState4 payload) {
			// A default payload has four null color slots until filled.
			this.payload = payload == null ? new SetState4() : payload;
		}
		
		@Override
		public SetState4 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_SET_STATE4;
		}
	}

	/**
	 * Pairs a GetEffect payload with TILE_GET_EFFECT.
	 */
	public static final class GetEffectMessage extends Message {
		
		private final GetEffect payload;
	
		public GetEffectMessage() {
			this((GetEffect)null);
		}
		
		public GetEffectMessage(GetEffect payload) {
			this.payload = payload == null ? new GetEffect() : payload;
		}
		
		@Override
		public GetEffect getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_GET_EFFECT;
		}
	}

	/**
	 * Pairs a State1 payload with TILE_STATE1.
	 */
	public static final class State1Message extends Message {
		
		private final State1 payload;
	
		public State1Message() {
			this((State1)null);
		}
		
		public State1Message(State1 payload) {
			this.payload = payload == null ? new State1() : payload;
		}
		
		@Override
		public State1 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_STATE1;
		}
	}

	/**
	 * Pairs a State64 payload with TILE_STATE64.
	 */
	public static final class State64Message extends Message {
		
		private final State64 payload;
	
		public State64Message() {
			this((State64)null);
		}
		
		public State64Message(State64 payload) {
			// A default payload is ready for get, which allocates all 64 colors.
			this.payload = payload == null ? new State64() : payload;
		}
		
		@Override
		public State64 getPayload() {
			return payload;
		}
		
		@Override
		public Protocol.MessageType getType() {
			return Protocol.MessageType.TILE_STATE64;
		}
	}

}
