/*
 * Supplies the shared static services behind a full-screen game canvas: fixed-point trigonometry
 * and an integer square root, a small queue of mapped key actions, PNG images assembled at run
 * time from palette-indexed sprite resources, a bitmap font with string encoding, measuring and
 * word wrapping over banked text, record store persistence and audio clips. Nearly all state lives
 * in static fields, so every caller shares one set of buffers and caches. allocBuffers (or
 * initDefaults) must run before loadSprite or buildPng. A font must be loaded through setFileBank
 * before text is encoded, measured or drawn. initTextSlots must run before setBank and
 * loadTextBank fill textData, which getTextData, getWrapLayout and drawWrapped then read.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Abstract canvas whose Canvas key callbacks feed the static action queue; the run loop from
 * Runnable is left to subclasses.
 */
public abstract class BaseGameCanvas extends Canvas implements Runnable {

	/* FIELDS */
	public static long currentTime;
	public static long elapsedTime = 0;
	/**
	 * Starts at 1, and the constructor adds bit 2. When bits 0 and 1 are both set, keyPressed
	 * ignores every key except '5'.
	 */
	public static int stateFlags = 1;
	// quarter wave scaled by 1000, one entry per 2 degrees
	public static short cosTable[] = {
			1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0
	};
	/**
	 * One bitmask per action, where bit n stands for keyCodeTable index n; while null, key presses
	 * are not queued and collectKeys does nothing.
	 */
	public static int keyMask[] = null;
	/**
	 * digitInput holds the digits typed so far, reduced modulo digitModulus (10^8 after
	 * initKeyState).
	 */
	public static int digitInput, digitModulus;
	/**
	 * Parallel to keyCodes. 0 marks an entry not yet read; after a read it holds the earliest
	 * currentTime at which the entry is due again.
	 */
	public static long keyTimers[];
	/**
	 * Queued action masks; only the first keyCount entries are valid, and there are at most 6.
	 */
	public static int keyCodes[];
	public static int keyCount = 0;
	/**
	 * 0 consumes every queued press on each collectKeys; any other value keeps entries queued
	 * until the key is released.
	 */
	public static byte keyRepeatMode;
	/**
	 * A key code's position in this table is its bit number in action masks. keyIndex returns the
	 * first match, so a code listed twice always gets its lower index, and unlisted codes map to
	 * 31.
	 */
	public static short keyCodeTable[] = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', -6, '5', -5, 0, 0, -7, 0, '#', '*', -3, -4, -1, -2, '4', '6', '2', '8', 0, 0, 0, 0};
	/**
	 * Actions handed out by collectKeys for the current frame; readyCount entries are valid.
	 */
	public static int readyKeys[];
	public static int readyCount = 0;
	/**
	 * Bit 0 or bit 1 is set when the last eight typed digits match one of the two codes in
	 * keyPressed.
	 */
	public static int pendingFlags;
	public static boolean keyLocked = false;
	/**
	 * One entry per palette: the palette chunk body followed by its 4-byte crc, which is why
	 * buildPng and applyPalette subtract 4 for the colour bytes.
	 */
	public static byte[][] paletteData;
	/**
	 * Per style, entry 0 holds the palette id byte followed by the colours to search for; each
	 * later entry holds one set of replacement colours in the same order.
	 */
	public static byte[][][] styleData;
	/**
	 * Output buffer for the assembled PNG; writePos is the next free byte and chunkStart marks
	 * where the current chunk's crc begins.
	 */
	public static byte[] pngBuffer;
	/**
	 * Sprite record as read by loadSprite: width, height and palette id in bytes 0 to 2, pixel
	 * indices from byte 4 row by row, then 8 precomputed checksum bytes.
	 */
	public static byte[] pixelBuffer;
	public static int writePos;
	public static int chunkStart;
	/**
	 * CRC-32 lookup table for the reflected polynomial 0xedb88320, built on demand by
	 * initCrcTable.
	 */
	public static int[] crcTable;
	/**
	 * buildPng patches the width and height low bytes at offsets 19 and 23 and starts writing
	 * again at offset 29, the length of this array.
	 */
	public static byte[] pngHeader = {
			-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13,
			73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0
	};
	public static byte[] pngFooter = {
			0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	/**
	 * Glyph metric tables indexed by charset position: pixel size, source position in fontImage,
	 * and the ascent that is subtracted from the baseline. A height of 0 means nothing is drawn.
	 */
	public static byte[] glyphWidth;
	public static byte[] glyphHeight;
	public static byte[] glyphOriginX;
	public static byte[] glyphOriginY;
	public static byte[] glyphAscent;
	public static Image fontImage;
	/**
	 * Read from the font file; drawBytes places the glyph baseline this far below its y.
	 */
	public static int lineHeight;
	/**
	 * Cache of 17 formatted labels: stringKeys holds the source text, so ensureString can tell
	 * when the encoded bytes and stringWidths need rebuilding.
	 */
	public static byte[][] encodedStrings = new byte[17][];
	public static int[] stringWidths = new int[17];
	public static String[] stringKeys = new String[17];
	/**
	 * Maps glyph index to character. charIndex appends characters as they are first seen, and
	 * charsetSize counts the used entries.
	 */
	public static char[] charset;
	/**
	 * -1 means no font loaded, so the next setFileBank always loads one.
	 */
	public static int currentFileId = -1;
	public static int charsetSize;
	public static int glyphCount;
	public static byte spaceWidth;
	/**
	 * Vertical step between wrapped lines, taken from the first byte of the font file.
	 */
	public static int lineSpacing;
	/**
	 * Per wrap slot, the expanded text bytes last seen for that slot's text id.
	 */
	public static byte[][] wrapCache;
	/**
	 * Ring of the five most recently checked text ids; the high bit marks text that contains
	 * escapes, and -1 marks an empty entry.
	 */
	public static short[] recentKeys;
	public static int recentIndex = 0;
	/**
	 * Encoded strings indexed by text id, filled by loadTextBank and cleared by unloadTextBank.
	 */
	public static byte[][] textData;
	public static byte currentBank;
	/**
	 * Encoded strings read from the "/I" resource by loadIndex.
	 */
	public static byte[][] indexTable;
	/**
	 * Three groups of 12: entries 0 to 11 hold the bank file a bank was loaded from (-1 when
	 * unloaded), 12 to 23 its first text slot, and 24 to 35 its string count.
	 */
	public static short[] bankSlots = new short[36];
	/**
	 * Ten cached line layouts; entry 0 is the text id and entry 1 the width the layout was built
	 * for.
	 */
	public static short[][] wrapLayouts = new short[10][];
	/**
	 * Next wrap slot to evict when a text id is not cached, in round-robin order.
	 */
	public static byte nextSlot = 0;
	public static AudioClip[] clips = null;
	public static byte[] clipFlags = null;

	/**
	 * Full-screen mode is set first. initKeyState allocates the queue arrays that keyPressed
	 * writes to, and bit 2 of stateFlags is then set.
	 */
	public BaseGameCanvas(Display pDisplay) {
		setFullScreenMode(true);
		initSounds();
		initKeyState();

		stateFlags |= 4;
	}

	/* FUNCTIONS */
	public static final int sine(int angle) {
		// sin(a) = cos(90 - a). Any result below zero is wrapped by cosine.
		return cosine(90 - angle);
	}

	/**
	 * Reduces the angle to the range 0 to 359 and folds each quadrant onto the first-quadrant
	 * table.
	 */
	public static final int cosine(int angle) {
		int angleMod;
		if ((angleMod = angle % 360) < 0) {
			angleMod += 360;
		}
		if (angleMod < 90) {
			// The table has one entry per 2 degrees, so odd angles round down. Results are scaled
			// by 1000: cosine(30) gives cosTable[15], which is 866.
			return cosTable[angleMod / 2];
		} else if (angleMod < 180) {
			// Second quadrant uses cos(a) = -cos(180 - a); for 120 degrees angleMod becomes 30,
			// the index is (90 - 30) / 2 = 30, and the result is -500.
			angleMod -= 90;
			return -cosTable[(90 - angleMod) / 2];
		} else if (angleMod < 270) {
			// Third quadrant uses cos(a) = -cos(a - 180); 210 degrees gives index 15 and the
			// result -866.
			angleMod = angleMod - 180;
			return -cosTable[angleMod / 2];
		}

		// Fourth quadrant uses cos(a) = cos(360 - a); 300 degrees gives angleMod 30, index 30, and
		// the result 500.
		angleMod = angleMod - 270;
		return cosTable[(90 - angleMod) / 2];
	}

	/**
	 * Returns the direction of (x, y) in whole degrees, always a multiple of 2, found by matching
	 * the squared cosine against the table.
	 */
	public static final int angleOf(int x, int y) {
		// The zero vector has no direction and is reported as 0.
		if (x == 0 && y == 0) {
			return 0;
		} else if (y < 0) {
			return (360 - angleOf(x, -y));
		} else if (x < 0) {
			return (180 - angleOf(-x, y));
		}

		int angle = 0;
		// Squared cosine of the angle, scaled by 1000; for (1, 1) this is 500.
		long cosVal = (1000 * x * x) / (x * x + y * y);
		// The table falls as the angle grows, so the first entry whose squared value is not above
		// cosVal gives the angle. For (1, 1), entry 22 gives 516 and entry 23 gives 481, so the
		// result is 46. The last entry is 0, so the loop always ends with a match, and x = 0 gives
		// 90.
		for (int i = 0; i < cosTable.length; i++) {
			if (cosVal >= ((cosTable[i] * cosTable[i]) / 1000)) {
				angle = i * 2;
				break;
			}
		}

		return angle;
	}

	/**
	 * Bit-by-bit integer square root that rounds down; inputs above 2^30 return -1.
	 */
	public static final int isqrt(int radicand) {
		if (radicand > 1073741824) {
			return -1;
		}

		int temp, sqrt = 0;
		int counter = 4;
		// Raises counter to the first power of four, starting from 16, that is not below the
		// radicand.
		while (radicand > (counter <<= 2)) {
		}
		// Each pass tries to set the next result bit. With radicand 10, counter starts at 16: 16
		// does not fit; at 4, temp 4 fits, leaving 6 and sqrt 4; at 1, temp 5 fits, leaving 1 and
		// sqrt 3, so the result is 3.
		do {
			temp = counter + sqrt;
			sqrt >>= 1;
			if (temp <= radicand) {
				radicand -= temp;
				sqrt |= counter;
			}
			counter >>= 2;
		} while (counter > 0);

		return sqrt;
	}

	public static final int keyIndex(int keyCode) {
		for (int i = 0; i < keyCodeTable.length; i++) {
			if (keyCodeTable[i] == keyCode) {
				return i;
			}
		}
		return 31;
	}

	/**
	 * Removes every queued action whose mask contains the released key's bit, and keeps the
	 * remaining entries in order.
	 */
	public static final void removeKey(int keyCode) {
		if (keyMask == null) {
			return;
		}
		int mask = 1 << keyIndex(keyCode);
		// move positions of keys down to reflect removal of just-released key
		for (int i = 0; i < keyCount; i++) {
			if ((keyCodes[i] & mask) > 0) {
				if (i < keyCount - 1) {
					System.arraycopy(keyCodes, i + 1, keyCodes, i, keyCount - i - 1);
					System.arraycopy(keyTimers, i + 1, keyTimers, i, keyCount - i - 1);
				}
				keyCount--;
				// Re-examines index i, which now holds the entry that was shifted down.
				i--;
			}
		}
	}

	// Canvas methods
	public void keyPressed(int keyCode) {
		// While locked, each press is swallowed and all queued and ready input is cleared.
		if (keyLocked) {
			resetKeys();
			return;
		} else if ((stateFlags & 3) == 3) {
			if (keyCode == '5') {
				GameMenuScreen.resumeGame();
			}

			return;
		} else if (keyCode >= '0' && keyCode <= '9') {
			// keep the last eight typed digits and check them against the codes
			digitInput *= 10;
			digitInput += keyCode - '0';
			// Keeps the last eight digits: typing 9 after 12345678 gives 123456789 modulo 10^8,
			// which is 23456789.
			digitInput %= digitModulus;
			// A match sets a bit in pendingFlags and clears the input, so the whole sequence must
			// be typed again before it can match once more.
			switch (digitInput) {
				case 84836316:
					pendingFlags |= 0x1;
					digitInput = 0;
					break;

				case 61363848:
					pendingFlags |= 0x2;
					digitInput = 0;
					break;
			}
		}

		// Digits also fall through to here, so they can trigger mapped actions as well.
		if (keyMask == null) {
			return;
		}
		// Queues hold at most 6 entries. An action that arrives when the queue is full is dropped.
		if (keyCount >= 6) {
			return;
		}
		// queue every mapped action that uses this key
		int mask = 1 << keyIndex(keyCode);
		for (int i = 0; i < keyMask.length && keyCount < 6; i++) {
			if ((keyMask[i] & mask) <= 0) {
				continue;
			}
			// The whole action mask is queued, not the key bit; a timer of 0 marks the entry as
			// unread, so it is due on the next collectKeys.
			keyCodes[keyCount] = keyMask[i];
			keyTimers[keyCount] = 0;
			keyCount++;
		}

	}

	public void keyRepeated(int pKeyCode) {
	}

	/**
	 * Only repeat modes keep entries queued after a read, so only they need the release to remove
	 * them.
	 */
	public void keyReleased(int pKeyCode) {
		if (keyRepeatMode != 0) {
			removeKey(pKeyCode);
		}
	}

	public static void initKeyState() {
		// digit codes are compared on their last eight digits
		digitModulus = 1;
		pendingFlags = 0;
		digitInput = 0;
		// Builds digitModulus = 10^8 so that digitInput keeps eight digits.
		for (int i = 0; i < 8; i++) {
			digitModulus *= 10;
		}

		// Every array holds 6 entries, matching the queue cap in keyPressed and collectKeys.
		keyTimers = new long[6];
		keyCodes = new int[6];
		readyKeys = new int[6];
	}

	/**
	 * Copies each queued action that is due into readyKeys, up to 6, and updates timers according
	 * to keyRepeatMode.
	 */
	public static final void collectKeys() {
		if (keyMask == null) {
			return;
		}

		for (int i = 0; i < keyCount && readyCount < 6; i++) {
			// A new entry has timer 0, so it is due on its first collect whenever currentTime is 0
			// or more.
			if (keyTimers[i] <= currentTime) {
				readyKeys[readyCount++] = keyCodes[i]; // retrieve key flag

				// in repeat mode, or on a key's first read, stamp its timer
				// just past the current time
				if (keyRepeatMode == 1 || keyTimers[i] == 0) {
					// The sum reduces to currentTime + 1, so with currentTime 500 the timer
					// becomes 501 and the entry waits until time advances.
					keyTimers[i] += currentTime - keyTimers[i] + 1;
				}
			}
		}

		// In mode 0 every queued entry is discarded here, including any that were not yet due.
		if (keyRepeatMode == 0) {
			keyCount = 0;
		}
	}

	public static final void clearReady() {
		readyCount = 0;
	}

	/**
	 * Installing a mask clears queued and ready input in every repeat mode, because the old
	 * entries hold masks from the previous mapping.
	 */
	public static final void setKeyMask(int mask[]) {
		keyMask = mask;
		resetKeys();
		keyCount = 0;
	}

	public static int[] getKeyMask() {
		return keyMask;
	}

	public static final void resetKeys() {
		// held keys stay queued while repeat mode is on
		readyCount = 0;
		if (keyRepeatMode == 0) {
			keyCount = 0;
		}
	}

	public static final void setKeyRepeat(int mode) {
		keyRepeatMode = (byte) mode;
	}

	/**
	 * Builds the table only once; releaseResources sets it back to null, so the next allocBuffers
	 * rebuilds it.
	 */
	public static final void initCrcTable() {
		if (crcTable != null) {
			return;
		}

		crcTable = new int[256];
		for (int i = 0; i < crcTable.length; i++) {
			int value = i;
			for (int j = 8; --j >= 0; ) {
				if ((value & 1) != 0) {
					value = (value >>> 1) ^ 0xedb88320;
				} else {
					value >>>= 1;
				}
			}

			crcTable[i] = value;
		}
	}

	/**
	 * Reads "/Pal.bin": a count byte, then each palette as a 16-bit length followed by that many
	 * bytes. Any exception is swallowed and leaves paletteData null or only partly filled.
	 */
	public static final void loadPalettes() {
		if (paletteData != null) {
			return;
		}

		try {
			DataInputStream inputStream = new DataInputStream(
					Class.forName("M").getResourceAsStream("/Pal.bin"));
			paletteData = new byte[inputStream.read()][];
			for (int i = 0; i < paletteData.length; i++) {
				int dataLength = inputStream.readShort();
				paletteData[i] = new byte[dataLength];

				// read bytes from input stream until the buffer is full
				int offset = 0, bytesToRead = dataLength, count;
				// read may return fewer bytes than asked for. The loop keeps reading until the
				// array is filled or the stream ends.
				while ((count = inputStream.read(paletteData[i], offset, bytesToRead)) < bytesToRead && count >= 0) {
					offset += count;
					bytesToRead -= count;
				}
			}

			inputStream.close();
		} catch (Exception e) {
		}
	}

	public static final void unloadPalettes() {
		if (paletteData != null) {
			for (int i = 0; i < paletteData.length; i++) {
				paletteData[i] = null;
			}
		}
		paletteData = null; // un-reference palette array
	}

	/**
	 * Reads "/Sty.bin": a count byte, then per style an entry count byte and a swatch length byte
	 * followed by the entries. Entry 0 is one byte longer because it starts with the palette id.
	 */
	public static final void loadStyles() {
		if (styleData != null) {
			return;
		}

		try {
			DataInputStream inputStream = new DataInputStream(
					Class.forName("M").getResourceAsStream("/Sty.bin"));
			styleData = new byte[inputStream.read()][][];
			for (int i = 0; i < styleData.length; i++) {
				styleData[i] = new byte[inputStream.read()][];
				int swatchLength = inputStream.read();
				for (int j = 0; j < styleData[i].length; j++) {
					int offset = 0, count, bytesToRead = (j == 0) ? swatchLength + 1
							: swatchLength;
					styleData[i][j] = new byte[bytesToRead];
					while ((count = inputStream.read(styleData[i][j], offset, bytesToRead)) < bytesToRead && count >= 0) {
						offset += count;
						bytesToRead -= count;
					}
				}
			}

			inputStream.close();
		} catch (Exception e) {
		}
	}

	public static final void unloadStyles() {
		if (styleData != null) {
			for (int i = 0; i < styleData.length; i++) {
				for (int j = 0; j < styleData[i].length; j++) {
					styleData[i][j] = null;
				}
				styleData[i] = null;
			}
		}
		styleData = null; // un-reference style array
	}

	/**
	 * Returns a fresh copy of the palette's colour bytes, without the crc, with each override
	 * applied. An override's high byte picks the style and its low byte the replacement set; -1
	 * overrides and styles for other palettes are skipped.
	 */
	public static byte[] applyPalette(byte paletteId, short styleOverrides[]) {
		byte outputPalette[] = new byte[paletteData[paletteId].length - 4];
		System.arraycopy(paletteData[paletteId], 0, outputPalette, 0,
				outputPalette.length);

		for (int j = 0; j < styleOverrides.length; j++) {
			if (styleOverrides[j] != -1) {
				int searchIdx = (styleOverrides[j] >>> 8) & 255;
				int replaceIdx = styleOverrides[j] & 255;
				byte[] replacePal = styleData[searchIdx][0];
				if (replacePal[0] != paletteId) {
					continue;
				}

				byte[] paletteStyle = styleData[searchIdx][replaceIdx + 1];
				// Search colours start at byte 1 of entry 0, after the palette id, so the
				// replacement colour for the one at k sits at k - 1; k = 1 takes replacement bytes
				// 0 to 2. Every palette entry equal to that colour is replaced.
				for (int k = 1; k < replacePal.length - 1; k += 3) {
					for (int l = 0; l < outputPalette.length; l += 3) {
						if (outputPalette[l] == replacePal[k]
								&& outputPalette[l + 1] == replacePal[k + 1]
								&& outputPalette[l + 2] == replacePal[k + 2]) {
							System.arraycopy(paletteStyle, k - 1, outputPalette, l, 3);
						}
					}
				}
			}
		}

		return outputPalette;
	}

	/**
	 * Writes the low 32 bits of value, most significant byte first, and advances writePos by 4.
	 */
	public static final void writeBigEndian(long value) {
		pngBuffer[writePos++] = (byte) ((value >>> 24) & 255);
		pngBuffer[writePos++] = (byte) ((value >>> 16) & 255);
		pngBuffer[writePos++] = (byte) ((value >>> 8) & 255);
		pngBuffer[writePos++] = (byte) (value & 255);
	}

	/**
	 * Table-driven CRC-32 over size bytes from offset; crcTable must already be built.
	 */
	public static long crc32(byte[] input, int offset, int size) {
		int crc32 = -1;
		while (--size >= 0) {
			crc32 = crcTable[(crc32 ^ input[offset++]) & 255] ^ (crc32 >>> 8);
		}

		crc32 = ~crc32;
		// The mask returns the crc as an unsigned value so writeBigEndian emits all 32 bits
		// unchanged.
		return (long) crc32 & 4294967295L;
	}

	/**
	 * Wraps the indexed pixels of pixelBuffer in an in-memory PNG, with the image data in a single
	 * uncompressed deflate block, and has the platform decode it. Orientation selects one of
	 * several mirror and quarter-turn copies of the pixels.
	 */
	public static final Image buildPng(byte paletteId, short styleOverrides[],
			byte orientation) {
		// pixelBuffer starts with width, height and palette index
		int width = pixelBuffer[0] & 255;
		int height = pixelBuffer[1] & 255;
		// -1 means use the sprite's own palette byte; if that is also -1, palette 0 is used.
		if (paletteId == -1) {
			paletteId = pixelBuffer[2];
		}
		if (paletteId == -1) {
			paletteId = 0;
		}
		// Values with bit 2 or bit 4 set (such as 4, 5, 6, 16, 17 and 18) turn the image by a
		// quarter, so the output width and height swap.
		if ((orientation & 0x14) != 0) {
			int temp = width;
			width = height;
			height = temp;
		}

		int paletteLength = paletteData[paletteId].length - 4;

		// write PNG header
		System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
		// Only low bytes are written; the dimensions come from single bytes, so they always fit.
		pngBuffer[19] = (byte) width;
		pngBuffer[23] = (byte) height;
		// Writing resumes just past the copied header, and the crc that follows covers bytes 12 to
		// 28, the chunk type and data after the length field.
		writePos = 29;
		// write image header crc
		writeBigEndian(crc32(pngBuffer, 12, 17));

		// write palette
		writeBigEndian(paletteLength);
		// The crc starts at the chunk type, just after the length that was written.
		chunkStart = writePos;
		writeBigEndian(1347179589); // PLTE
		if (styleOverrides == null) {
			// stored palette already ends with its crc
			System.arraycopy(paletteData[paletteId], 0, pngBuffer, writePos,
					paletteLength + 4);
			writePos += paletteLength + 4;
		} else {
			System.arraycopy(applyPalette(paletteId, styleOverrides), 0, pngBuffer, writePos,
					paletteLength);
			writePos += paletteLength;

			// write palette crc
			writeBigEndian(crc32(pngBuffer, chunkStart, writePos - chunkStart));
		}

		// transparency chunk: palette entry 0 is fully transparent
		writeBigEndian(1);
		chunkStart = writePos;
		writeBigEndian(1951551059); // tRNS

		// The single byte is the alpha of palette entry 0.
		pngBuffer[writePos++] = 0;
		writeBigEndian(crc32(pngBuffer, chunkStart, writePos - chunkStart));

		// declare image data size: one filter byte per row plus zlib overhead
		int imageSize = (width + 1) * height;
		// The 11 extra bytes are 2 for the zlib header, 5 for the stored-block header and 4 for
		// the Adler-32. A 16 by 16 sprite gives imageSize 272 and a chunk length of 283.
		writeBigEndian(imageSize + 11);
		chunkStart = writePos;
		writeBigEndian(1229209940); // IDAT

		pngBuffer[writePos++] = 120; // zlib header
		pngBuffer[writePos++] = -38;
		pngBuffer[writePos++] = 1; // final stored deflate block
		// The stored-block length is little-endian. imageSize is at most 256 × 255 = 65280, so it
		// always fits in 16 bits.
		pngBuffer[writePos++] = (byte) (imageSize & 255);
		pngBuffer[writePos++] = (byte) ((imageSize >>> 8) & 255);
		// append bitwise complements of imageSize
		pngBuffer[writePos] = (byte) ~pngBuffer[writePos - 2];
		writePos++;
		pngBuffer[writePos] = (byte) ~pngBuffer[writePos - 2];
		writePos++;

		// write rows from pixel buffer, transformed by orientation
		int byteStart = writePos;
		// Source rows start at byte 4 of pixelBuffer, and each output row begins with filter byte
		// 0, meaning no filtering.
		if (orientation == 0) {
			for (int c = 0, opBytes = 4; c < height; c++, opBytes += width) {
				pngBuffer[writePos++] = 0;
				System.arraycopy(pixelBuffer, opBytes, pngBuffer,
						writePos, width);
				writePos += width;
			}
			// untransformed data is followed by its precomputed checksums
			System.arraycopy(pixelBuffer, height * width + 4, pngBuffer, writePos, 8);
			writePos += 8;
		} else if (orientation == 2) {
			// each row mirrored
			for (int c = 0; c < height; c++) {
				// Starts at the last pixel of source row c and walks backwards.
				int opBytes = (c + 1) * width - 1 + 4;
				pngBuffer[writePos++] = 0;
				for (int l = 0; l < width; l++) {
					pngBuffer[writePos++] = pixelBuffer[opBytes--];
				}
			}
		} else if (orientation == 1) {
			// rows in reverse order
			for (int k = 0, opBytes = (height - 1) * width + 4; k < height; k++) {
				pngBuffer[writePos++] = 0;
				System.arraycopy(pixelBuffer, opBytes, pngBuffer,
						writePos, width);
				writePos += width;
				opBytes -= width;
			}
		} else if (orientation == 4) {
			// Width and height are already swapped, so the source row stride is height. Output row
			// c is source column c, read from the bottom row upwards.
			int columnStart = (width - 1) * height + 4;
			for (int c = 0; c < height; c++) {
				int opBytes = columnStart + c;
				pngBuffer[writePos++] = 0;
				for (int l = 0; l < width; l++) {
					pngBuffer[writePos++] = pixelBuffer[opBytes];
					opBytes -= height;
				}
			}
		} else if (orientation == 16) {
			// Output row c is source column (height - 1 - c) in source terms, read from the top
			// row downwards.
			int columnStart = height + 4 - 1;
			for (int c = 0; c < height; c++) {
				int opBytes = columnStart - c;
				pngBuffer[writePos++] = 0;
				for (int l = 0; l < width; l++) {
					pngBuffer[writePos++] = pixelBuffer[opBytes];
					opBytes += height;
				}
			}
		} else if (orientation == 5 || orientation == 18) {
			// Output row c is source column c, read from the top row downwards.
			for (int c = 0; c < height; c++) {
				int opBytes = 4 + c;
				pngBuffer[writePos++] = 0;
				for (int l = 0; l < width; l++) {
					pngBuffer[writePos++] = pixelBuffer[opBytes];
					opBytes += height;
				}
			}
		} else if (orientation == 6 || orientation == 17) {
			// Output row c is the source column counted c from the right, read from the bottom row
			// upwards.
			int columnStart = height * width + 4 - 1;
			for (int c = 0; c < height; c++) {
				int opBytes = columnStart - c;
				pngBuffer[writePos++] = 0;
				for (int l = 0; l < width; l++) {
					pngBuffer[writePos++] = pixelBuffer[opBytes];
					opBytes -= height;
				}
			}
		} else if (orientation == 8 || orientation == 3) {
			// rows in reverse order, each mirrored
			for (int c = 0; c < height; c++) {
				// Starts at the last pixel of source row (height - 1 - c) and walks backwards.
				int opBytes = (height - c) * width - 1 + 4;
				pngBuffer[writePos++] = 0;
				for (int l = 0; l < width; l++) {
					pngBuffer[writePos++] = pixelBuffer[opBytes--];
				}
			}
		}

		// Only the untransformed copy can reuse the checksums stored with the sprite, so every
		// other orientation computes them here.
		if (orientation != 0) {
			// Adler-32 of the image data, then the IDAT crc
			int a = 1, b = 0;
			for (int c = 0; c < imageSize; c++) {
				a += pngBuffer[byteStart + c] & 255;
				// Reducing modulo 65521 after each byte keeps both sums within int range.
				b = (b + a) % 65521;
				a %= 65521;
			}
			writeBigEndian((b << 16) | a);
			writeBigEndian(crc32(pngBuffer, chunkStart, writePos - chunkStart));
		}

		// write PNG footer
		System.arraycopy(pngFooter, 0, pngBuffer, writePos, pngFooter.length);
		writePos += pngFooter.length;

		// create image
		Image frameImage;
		// pngBuffer is reused by the next call, so the image must be created before any other
		// sprite is built.
		frameImage = Image.createImage(pngBuffer, 0, writePos);
		return frameImage;
	}

	public static final void initDefaults() {
		// allocate sufficient space for byte arrays
		allocBuffers(7000);
	}

	/**
	 * Buffers are allocated only when absent, so a later call with a larger size keeps the
	 * existing smaller buffers until releaseResources runs. 861 extra bytes hold the PNG chunks
	 * around the pixels; a size of 7000 gives 7861.
	 */
	public static final void allocBuffers(int size) {
		loadPalettes();
		loadStyles();

		if (pngBuffer == null) {
			// extra room for the PNG chunks around the pixel data
			pngBuffer = new byte[size + 861];
		}
		if (pixelBuffer == null) {
			pixelBuffer = new byte[size];
		}

		initCrcTable();
	}

	public static final void releaseResources() {
		unloadPalettes();
		unloadStyles();

		pngBuffer = null;
		pixelBuffer = null;
		crcTable = null;
	}

	/**
	 * The high byte of spriteResId picks the resource file and the low byte the sprite within it.
	 * The sprite record is read into pixelBuffer and then built with buildPng; read errors are
	 * swallowed.
	 */
	public static final Image loadSprite(short spriteResId, byte paletteId, short styleOverrides[], byte transform) {
		int fileId = (spriteResId >>> 8) & 255;
		int spriteId = spriteResId & 255;

		try {
			DataInputStream inputStream = new DataInputStream(
					Class.forName("M").getResourceAsStream(
							((fileId > 0 && fileId < 10) ? "/0" : "/") + fileId + ""));

			// skip to this sprite's entry in the offset table
			int offset = (int) inputStream.skip(1 + (4 * spriteId));

			// skip to the sprite data
			offset += 4;
			// The stored offset counts from the start of the file, so the current position,
			// including the 4 bytes just read, is subtracted. For sprite 2 the position is 13, and
			// a stored offset of 100 skips 87 bytes.
			offset = inputStream.readInt() - offset;
			inputStream.skip(offset);

			// read image length
			offset = 0;
			// A 16-bit byte count precedes the sprite record; the loop fills pixelBuffer until
			// that many bytes are read or the stream ends.
			int bytesToRead = inputStream.readShort(), count;
			while ((count = inputStream.read(pixelBuffer, offset, bytesToRead)) < bytesToRead && count >= 0) {
				offset += count;
				bytesToRead -= count;
			}

			// close stream
			inputStream.close();
		} catch (Exception e) {
		}

		Image sprite;
		sprite = buildPng(paletteId, styleOverrides, transform);
		return sprite;
	}

	public static final Image loadSpriteNoFlip(short spriteResId, byte paletteId, short styleOverrides[]) {
		return loadSprite(spriteResId, paletteId, styleOverrides, (byte) 0);
	}

	public static final void allocGlyphTables() {
		glyphWidth = new byte[glyphCount];
		glyphHeight = new byte[glyphCount];
		glyphOriginX = new byte[glyphCount];
		glyphOriginY = new byte[glyphCount];
		glyphAscent = new byte[glyphCount];
		fontImage = null;
	}

	public static final void loadFontImage(String resPath) {
		try {
			fontImage = Image.createImage(resPath);
		} catch (IOException e) {
		}
	}

	public static final void loadFont(String resPath, DataInputStream inputStream) {
		try {
			// The glyph count is the stored value plus 2, and initFont sizes every glyph table and
			// charset from it.
			glyphCount = inputStream.readShort() + 2;
			initFont();

			for (int i = 2; i < glyphCount; i++) {
				// charIndex gives each character its glyph index and appends it to charset if it
				// is new, so the metrics are stored at that index.
				int charId = charIndex(inputStream.readChar());
				glyphWidth[charId] = inputStream.readByte();
				glyphHeight[charId] = inputStream.readByte();
				glyphOriginX[charId] = inputStream.readByte();
				glyphOriginY[charId] = inputStream.readByte();
				glyphAscent[charId] = inputStream.readByte();
			}
		} catch (IOException e) {
		}

		// The font image is loaded even if reading the metrics failed.
		loadFontImage(resPath);
	}

	/**
	 * y is the baseline and is moved up by the glyph's ascent. The clip is narrowed to the glyph's
	 * box and the whole font image is drawn shifted, so only the glyph's source rectangle shows;
	 * the clip is still set on return.
	 */
	public static final void drawGlyph(Graphics graphics, int characterId, int x, int y) {
		// draw a single character to the screen
		int drawX = x;
		int drawY = y - glyphAscent[characterId];
		int width = glyphWidth[characterId];
		int height = glyphHeight[characterId];
		int fontX = glyphOriginX[characterId] & 255;
		int fontY = glyphOriginY[characterId] & 255;

		// space or empty character
		if (height == 0) {
			return;
		}

		graphics.setClip(drawX, drawY, width, height);
		graphics.drawImage(fontImage, drawX - fontX, drawY - fontY, Graphics.LEFT | Graphics.TOP);
	}

	public static final void resetGlyphTables() {
		fontImage = null;
		glyphWidth = new byte[glyphCount];
		glyphHeight = new byte[glyphCount];
		glyphOriginX = new byte[glyphCount];
		glyphOriginY = new byte[glyphCount];
		glyphAscent = new byte[glyphCount];
	}

	public static final int getStringWidth(int pStringId) {
		ensureString(pStringId);
		return stringWidths[pStringId];
	}

	/**
	 * Returns the label's width so callers can advance their x position.
	 */
	public static final int drawStringAt(Graphics graphics, int pStringId, int drawX, int drawY) {
		drawBytesSimple(graphics,
				getStringBytes(pStringId),
				drawX,
				drawY);
		return getStringWidth(pStringId);
	}

	public static final String lookupString(int pStringId) {
		return GameMenuScreen.formatLabel(pStringId);
	}

	public static byte[] getStringBytes(int pStringId) {
		ensureString(pStringId);
		return encodedStrings[pStringId];
	}

	/**
	 * Re-encodes and re-measures a label only when its formatted text differs from the cached
	 * text, and returns true when the cache was already current. pStringId must be below 17.
	 */
	public static final boolean ensureString(int pStringId) {
		// returns true if no update was required
		String rawString = GameMenuScreen.formatLabel(pStringId);
		boolean freshValue = rawString.equals(stringKeys[pStringId]);
		if (!freshValue) {
			byte[] stringBytes = encodeText(rawString);
			stringKeys[pStringId] = rawString;
			stringWidths[pStringId] = measureBytes(stringBytes);
			encodedStrings[pStringId] = stringBytes;
		}
		return freshValue;
	}

	/**
	 * Replaces each escape, a 255 byte followed by a label id, with that label's encoded bytes.
	 * The first pass sizes the result and the second copies into it.
	 */
	public static byte[] expandString(byte[] bytes) {
		byte[] expandedStr = null;
		int expandedLength = bytes.length;

		for (int sum = 0; sum < bytes.length; sum++) {
			if ((bytes[sum] & 255) != 255) {
				continue;
			}
			// The escape and the id are removed, and the label's character count is added because
			// encodeText emits one byte per character. Five bytes holding one escape of a
			// two-letter label expand to 5 - 2 + 2 = 5 bytes.
			expandedLength -= 2;

			sum++;
			expandedLength += GameMenuScreen.formatLabel(bytes[sum])
					.length(); // determine formatLabel length, add to buffer size
		}

		int pointer = 0;
		expandedStr = new byte[expandedLength];
		for (int sum = 0; sum < bytes.length; sum++) {
			if ((bytes[sum] & 255) != 255) {
				expandedStr[pointer] = bytes[sum];
				pointer++;
			} else // insert formatLabel at this location
			{
				byte[] stringValue = getStringBytes(bytes[++sum]);
				for (int a = 0; a < stringValue.length; a++) {
					expandedStr[pointer] = stringValue[a];
					pointer++;
				}
			}
		}

		return expandedStr;
	}

	public static final boolean hasEscape(byte[] bytes) {
		for (int sum = 0; sum < bytes.length; sum++) {
			if ((bytes[sum] & 255) == 255) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The metrics file starts with three bytes: the line spacing, the line height and the space
	 * width. loadFont reads the rest of the stream.
	 */
	public static final void loadFontResource(String fntPath, String imicgPath) {
		try {
			// open font metrics file and read its header
			DataInputStream inputStream = new DataInputStream(
					Class.forName("M")
							.getResourceAsStream(fntPath));
			int verticalOffset = inputStream.readByte();
			lineHeight = inputStream.readByte();
			spaceWidth = inputStream.readByte();

			lineSpacing = verticalOffset;
			loadFont(imicgPath, inputStream);

			// Space and non-breaking space always advance by spaceWidth; charIndex adds them to
			// charset if the file did not list them.
			int spaceCode = charIndex(' ');
			glyphWidth[spaceCode] = spaceWidth; // space character pixel width

			spaceCode = charIndex('\u00a0');
			glyphWidth[spaceCode] = spaceWidth; // non-breaking space pixel width

			inputStream.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Indices 0 to 9 are the digits and 10 is '-', which lets drawNumber use digit values as glyph
	 * indices directly.
	 */
	public static final void initCharset() {
		charset = new char[glyphCount];

		// if character table is large enough for numeral characters '0'-'9',
		// initialize with static numeral mapping
		if (glyphCount >= 10) {
			for (int i = 0; i < 10; i++) {
				charset[i] = (char) ('0' + i);
			}
			charset[charsetSize = 10] = '-';
			charsetSize++;
		}
	}

	/**
	 * Linear search of the used part of charset; a character not found is appended, so the array
	 * must have room for it.
	 */
	public static final int charIndex(char charKey) {
		int i;
		for (i = 0; i < charsetSize; i++) {
			if (charset[i] == charKey) {
				return i;
			}
		}

		charset[charsetSize] = charKey;
		charsetSize++;
		return charsetSize - 1;
	}

	public static void initFont() {
		if (glyphCount == 0) {
			return;
		}

		allocGlyphTables();
		initCharset();
		// Clearing currentFileId makes the next setFileBank reload a font even if its id is
		// unchanged.
		currentFileId = -1;
		resetGlyphTables();
	}

	public static final void loadFileBank(int fileId) {
		// load font metrics and image
		loadFontResource("/fn" + fileId + ".bin",
				"/fn" + fileId + ".png");
	}

	/**
	 * Loads a font only when the id changes; repeated calls with the same id do nothing.
	 */
	public static final void setFileBank(int fileId) {
		if (fileId == currentFileId) {
			return;
		}

		// change file id
		currentFileId = fileId;
		loadFileBank(fileId);
	}

	/**
	 * length is the inclusive index of the last byte, not a count. Byte 255 draws the label named
	 * by the next byte at drawY, byte 254 advances by spaceWidth, and every other byte is a glyph
	 * drawn on the baseline drawY + lineHeight with a 2-pixel gap after it.
	 */
	public static final void drawBytes(Graphics graphics, byte[] bytes, int drawX, int drawY, int offset, int length) {
		// draw a range of characters to the screen
		int renderX = drawX;
		int startY = drawY;
		int renderY = drawY + lineHeight;

		for (int sum = offset; sum <= length; sum++) {
			int fontValue = bytes[sum] & 255;
			if (fontValue == 255) {
				renderX += drawStringAt(graphics, bytes[++sum], renderX, drawY);
			} else if (fontValue != 254) {
				drawGlyph(graphics, fontValue, renderX, renderY);
				renderX += ((fontValue & 255) == 254) ? spaceWidth : (glyphWidth[fontValue & 255] + 2);
			} else {
				renderX += spaceWidth;
			}
		}
	}

	/**
	 * The vertical flags move the top edge by the font's metrics. The horizontal flags shift x by
	 * the measured width: a 60-pixel run centred at x = 100 starts at 70.
	 */
	public static final void drawAligned(Graphics graphics, byte[] bytes, int drawX, int drawY, int offset, int length, int align) {
		byte[] alignedBytes = bytes;
		if ((align & Graphics.BASELINE) != 0) {
			drawY -= lineHeight;
		} else if ((align & Graphics.BOTTOM) != 0) {
			drawY -= lineSpacing;
		} else if ((align & Graphics.VCENTER) != 0) {
			drawY -= lineSpacing >> 1;
		}

		if ((align & Graphics.HCENTER) != 0) {
			drawX -= measureRange(alignedBytes, offset, length) >> 1;
		} else if ((align & Graphics.RIGHT) != 0) {
			drawX -= measureRange(alignedBytes, offset, length);
		}

		drawBytes(graphics, alignedBytes, drawX, drawY, offset, length);
	}

	public static final void drawText(Graphics graphics, String text, int x, int y, int align) {
		drawText(graphics, encodeText(text), x, y, align);
	}

	public static final void drawText(Graphics graphics, byte[] bytes, int drawX, int drawY, int align) {
		drawAligned(graphics, bytes, drawX, drawY, 0, bytes.length - 1, align);
	}

	public static final void drawBytesSimple(Graphics graphics, byte[] bytes, int drawX, int drawY) {
		drawBytes(graphics, bytes, drawX, drawY, 0, bytes.length - 1);
	}

	/**
	 * Builds glyph indices directly: digits use their own value and 10 is the minus sign, matching
	 * the layout set up by initCharset. -305 becomes the bytes 10, 3, 0, 5.
	 */
	public static final void drawNumber(Graphics graphics, int number, int x, int y, int align) {
		byte[] numberStr = null;
		if (number != 0) {
			int count = 0;
			// Java division truncates toward zero, so negative numbers count their digits
			// correctly too.
			for (int number1 = number; number1 != 0; number1 /= 10) {
				count++;
			}
			int signSize = 0;
			if (number < 0) {
				// glyph 10 is the minus sign
				numberStr = new byte[++count];
				numberStr[0] = 10;
				signSize = 1;
				number = -number;
			} else {
				numberStr = new byte[count];
			}

			for (int digit = count - 1; digit >= signSize; digit--) {
				numberStr[digit] = (byte) (number % 10);
				number /= 10;
			}
		} else {
			numberStr = new byte[1];
			numberStr[0] = 0;
		}

		drawText(graphics, numberStr, x, y, align);
	}

	public static final int measureBytes(byte[] bytes) {
		if (bytes == null) {
			return 0;
		}

		return measureRange(bytes, 0, bytes.length - 1);
	}

	/**
	 * Uses the same advance rules and inclusive end index as drawBytes, so measured widths match
	 * drawn widths.
	 */
	public static final int measureRange(byte[] bytes, int offset, int length) {
		if (bytes == null) {
			return 0;
		}

		int stringWidth = 0;
		for (int sum = offset; sum <= length; sum++) {
			int fontValue = bytes[sum] & 255;
			if (fontValue == 255) {
				stringWidth += getStringWidth(bytes[++sum]);
			} else {
				stringWidth += ((bytes[sum] & 255) == 254) ? spaceWidth : (glyphWidth[bytes[sum] & 255] + 2);
			}
		}

		return stringWidth;
	}

	public static byte[] encodeText(String text) {
		char[] chars = text.toCharArray();
		byte[] bytes = new byte[chars.length];

		for (int i = 0; i < bytes.length; i++) {
			if (chars[i] == '\n') {
				bytes[i] = -2;
			} else if (chars[i] != '\uffff') {
				int codeWord = 0;

				while (codeWord < charsetSize) {
					if (chars[i] == charset[codeWord]) {
						bytes[i] = (byte) (codeWord & 255);
						break;
					}

					codeWord++;
				}

				if (codeWord == charsetSize) {
					return null;
				}
			} else {
				// escape followed by the id of an inserted string
				bytes[i] = -1;
				i++;
				// The byte after an escape keeps the low 8 bits of the next character, which names
				// the inserted label.
				bytes[i] = (byte) chars[i];
			}
		}

		return bytes;
	}

	/**
	 * Reverses encodeText, expanding each escape into the label's current formatted text.
	 */
	public static final String decodeText(byte bytes[]) {
		StringBuffer stringBuffer = new StringBuffer();
		if (bytes == null) {
			return "";
		}

		int length = bytes.length;
		for (int sum = 0; sum < length; sum++) {
			if ((bytes[sum] & 255) == 254) {
				stringBuffer.append('\n');
			} else if ((bytes[sum] & 255) == 255) {
				stringBuffer.append(lookupString(bytes[++sum]));
			} else {
				stringBuffer.append(charset[bytes[sum] & 255]);
			}
		}

		return stringBuffer.toString();
	}

	/**
	 * Returns true only when both arrays are non-null, have the same length and hold the same
	 * bytes.
	 */
	public static final boolean bytesEqual(byte stringX[], byte stringY[]) {
		boolean matches = false;
		if (stringX != null && stringY != null) {
			int length = stringX.length;
			if (length == stringY.length) {
				matches = true;
				for (int i = length - 1; i >= 0; i--) {
					if (stringX[i] != stringY[i]) {
						matches = false;
						i = -1;
					}
				}
			}

			return matches;
		}
		return false;
	}

	/**
	 * Text that contains escapes is expanded on every call. The expansion is kept in the text's
	 * wrap slot, and when the slot had no bytes, or its layout exists and the expansion changed,
	 * the layout is reset with width -1 so that getWrapLayout rebuilds it.
	 */
	public static byte[] getTextData(int appendixId) {
		byte[] stringBytes = textData[appendixId];
		if (isRecentEscape(appendixId)) {
			int slot = findWrapSlot(appendixId);
			stringBytes = expandString(stringBytes);
			if (wrapCache[slot] == null || ((wrapLayouts[slot] != null) && !bytesEqual(stringBytes,
					wrapCache[slot]))) {
				wrapCache[slot] = stringBytes;
				wrapLayouts[slot] = new short[2];
				wrapLayouts[slot][0] = (short) appendixId;
				wrapLayouts[slot][1] = -1;
			}
		}
		return stringBytes;
	}

	/**
	 * Answers from the five-entry memo when it can. Otherwise it scans the text and records the
	 * id, overwriting the oldest entry. Empty -1 entries mask to 0x7fff and never match an id
	 * below 263.
	 */
	public static final boolean isRecentEscape(int appendixId) {
		// high bit of each entry marks text that contains escapes
		for (int i = 0; i < recentKeys.length; i++) {
			if ((recentKeys[i] & 0x7fff) == appendixId) {
				if ((recentKeys[i] & 0x8000) == 0x8000) {
					return true;
				}
				return false;
			}
		}
		boolean hasEscape = hasEscape(textData[appendixId]);

		recentKeys[recentIndex] = (short) appendixId;
		if (hasEscape) {
			recentKeys[recentIndex] |= 0x8000;
		}
		recentIndex++;
		recentIndex %= 5;

		return hasEscape;
	}

	public static final String readString(DataInputStream inputStream) {
		String stringValue = null;
		try {
			stringValue = inputStream.readUTF();
		} catch (IOException e) {
		}

		return stringValue;
	}

	/**
	 * Greedy line breaking: the layout holds the text id and width, then for each line its
	 * inclusive end index and its pixel width. It is rebuilt only when no layout is cached or the
	 * width differs.
	 */
	public static short[] getWrapLayout(int appendixId, int drawWidth) {
		// layout: text id, width, then pairs of line end index and line width
		int slot = findWrapSlot(appendixId);
		if (wrapLayouts[slot] == null || (wrapLayouts[slot][1] != drawWidth)) {
			// Gets the encoded byte for a space, used to spot break points.
			byte stringBytes[] = encodeText(" ");
			byte space = stringBytes[0];
			wrapLayouts[slot] = new short[2];
			wrapLayouts[slot][0] = (short) appendixId;
			wrapLayouts[slot][1] = -1;
			stringBytes = getTextData(appendixId);
			// Sized for two entries per text byte plus the two header entries.
			int breakHistory[] = new int[(stringBytes.length * 2) + 2];
			breakHistory[0] = appendixId;
			breakHistory[1] = drawWidth;
			int breakTableIdx = 2, greedyStart = 0, stringWidth = 0, lastSpace = 0, lastSpaceWidth = 0;
			for (short pointer = 0; pointer < stringBytes.length; pointer++) {
				// A newline always ends the line at its own index, with the width accumulated so
				// far.
				if ((stringBytes[pointer] & 255) == 254) {
					breakHistory[breakTableIdx] = pointer;
					breakTableIdx++;
					breakHistory[breakTableIdx] = stringWidth;
					breakTableIdx++;
					greedyStart = pointer + 1;
					stringWidth = 0;
					lastSpace = pointer;
					lastSpaceWidth = 0;
					continue;
				} else if (stringBytes[pointer] == space) {
					lastSpace = pointer;
					lastSpaceWidth = stringWidth;
				}
				stringWidth += (stringBytes[pointer] & 255) == 254 ? spaceWidth : (glyphWidth[stringBytes[pointer] & 255] + 2);
				// On overflow the line breaks at the last space, recorded with the width before
				// it. If this line has no space, it breaks just before the current byte, and the
				// carried-over text is measured again. At width 20 with 6-pixel glyphs and spaces,
				// "ab cd" gives lines ending at 2 and 4, each 12 pixels wide.
				if (stringWidth > drawWidth) {
					if (lastSpace == 0 || (breakTableIdx > 2 && lastSpace == breakHistory[breakTableIdx - 2])) {
						lastSpace = pointer - 1;
						lastSpaceWidth = measureRange(stringBytes, greedyStart, pointer - 1);
					}

					breakHistory[breakTableIdx] = lastSpace;
					breakTableIdx++;
					breakHistory[breakTableIdx] = lastSpaceWidth;
					breakTableIdx++;
					greedyStart = lastSpace + 1;
					stringWidth = measureRange(stringBytes, greedyStart, pointer);
				}
			}

			// Adds the final partial line unless the text ended exactly at a break.
			if (stringBytes.length > 0 && greedyStart != stringBytes.length) {
				breakHistory[breakTableIdx] = stringBytes.length - 1;
				breakTableIdx++;
				breakHistory[breakTableIdx] = stringWidth;
				breakTableIdx++;
			}

			// Copied into an array of exact size; every id, index and width must fit in a short.
			wrapLayouts[slot] = new short[breakTableIdx];
			for (int i = 0; i < breakTableIdx; i++) {
				wrapLayouts[slot][i] = (short) breakHistory[i];
			}
		}

		return wrapLayouts[slot];
	}

	/**
	 * Returns the slot already holding the text id. Otherwise it evicts the next slot in rotation
	 * and returns it empty, for the caller to fill.
	 */
	public static final int findWrapSlot(int appendixId) {
		for (int i = 0; i < 10; i++) {
			if (wrapLayouts[i] != null && (wrapLayouts[i][0] == appendixId)) {
				return i;
			}
		}

		// not cached: reuse the next slot in rotation
		wrapLayouts[nextSlot] = null;

		int slot = nextSlot++;
		nextSlot = (byte) (nextSlot % 10);
		return slot;
	}

	/**
	 * Room for 263 text ids; only the 12 bank-state entries of bankSlots are marked unloaded.
	 */
	public static final void initTextSlots() {
		textData = new byte[263][];
		for (int i = 0; i < 12; i++) {
			bankSlots[i] = -1;
		}
		wrapCache = new byte[10][];
		recentKeys = new short[5];
		for (int i = 0; i < 5; i++) {
			recentKeys[i] = -1;
		}
	}

	/**
	 * Reads a count byte and then that many UTF strings. They are encoded with the current
	 * charset, so a font must be loaded first.
	 */
	public static final void loadIndex() {
		try {
			// open index file
			DataInputStream inputStream = new DataInputStream(
					Class.forName("M").getResourceAsStream("/I"));

			// read index table entries
			indexTable = new byte[inputStream.readByte()][];
			for (int i = 0; i < indexTable.length; i++) {
				indexTable[i] = encodeText(readString(inputStream));
			}

			// close index file stream
			inputStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Bank files begin with one 16-bit offset per bank, counted from the end of that offset entry.
	 * The bank holds its first text slot, its string count and the strings, which fill consecutive
	 * textData slots.
	 */
	public static final void loadTextBank(int bankIdx) {
		// Skips banks already loaded from the current bank file.
		if (bankSlots[bankIdx] == currentBank) {
			return;
		}

		try {
			// open the text file of the current bank
			DataInputStream inputStream = new DataInputStream(Class.forName("M").getResourceAsStream("/t" + currentBank));

			// skip to this bank's offset entry
			inputStream.skip(bankIdx * 2);

			// jump to the bank's data
			inputStream.skip(inputStream.readShort());

			short slotBegin = 0, slotCount = 0;

			// first text slot and number of strings
			try {
				slotBegin = inputStream.readShort();
				slotCount = inputStream.readShort();
			} catch (IOException e) {
			}

			bankSlots[bankIdx + 12] = slotBegin;
			bankSlots[bankIdx + 24] = slotCount;

			// read the bank's strings
			for (int sum = 0; sum < slotCount; sum++) {
				String rawString = readString(inputStream);
				textData[slotBegin++] = encodeText(rawString);
			}
			inputStream.close();
			System.gc();
			// The bank is marked loaded only after a complete read, so a failed read is retried on
			// the next call.
			bankSlots[bankIdx] = currentBank;
		} catch (Exception e) {
		}
	}

	public static final void unloadTextBank(int bankIdx) {
		if (bankSlots[bankIdx] == -1) {
			return;
		}

		int slotBegin = bankSlots[bankIdx + 12];
		short slotCount = bankSlots[bankIdx + 24];
		for (int sum = 0; sum < slotCount; sum++) {
			textData[slotBegin++] = null;
		}

		bankSlots[bankIdx] = -1;
	}

	/**
	 * Reloads every loaded bank from the new bank file, then drops all wrap layouts, expanded
	 * copies and the escape memo, because the text bytes may have changed.
	 */
	public static final void setBank(int bankIdx) {
		currentBank = (byte) bankIdx;

		for (int i = 0; i < 12; i++) {
			if (bankSlots[i] != -1) {
				loadTextBank(i);
			}
		}

		for (int i = 0; i < 10; i++) {
			wrapLayouts[i] = null;
		}
		wrapCache = new byte[10][];

		recentKeys = new short[5];
		for (int i = 0; i < 5; i++) {
			recentKeys[i] = -1;
		}
	}

	/**
	 * Resolves horizontal alignment here, leaving the adjusted x in drawWidth, and strips those
	 * flags so drawAligned applies only the vertical ones.
	 */
	public static final void drawTextAligned(Graphics graphics, int appendixId, int offset, int length, int drawX, int drawY, int align) {
		byte[] stringBytes = textData[appendixId];
		int drawWidth = drawX;
		if ((align & Graphics.HCENTER) != 0) {
			drawWidth -= measureRange(stringBytes, offset, length) >> 1;
			align &= ~Graphics.HCENTER;
		} else if ((align & Graphics.RIGHT) != 0) {
			drawWidth -= measureRange(stringBytes, offset, length);
			align &= ~Graphics.RIGHT;
		}

		drawAligned(graphics, textData[appendixId], drawWidth, drawY, offset, length, align | Graphics.TOP);
	}

	public static final void drawTextIndex(Graphics graphics, int appendixId, int drawX, int drawY, int align) {
		drawTextAligned(graphics, appendixId, 0, textData[appendixId].length - 1, drawX, drawY, align);
	}

	/**
	 * Draws lines from index renderOffset one lineSpacing apart while the next line still fits
	 * within drawHeight. Returns true when the last line was drawn, or when renderOffset is past
	 * the end, and false when lines remain for a later page.
	 */
	public static final boolean drawWrapped(Graphics graphics, int appendixId, int drawX, int drawY, int drawWidth, int drawHeight, int renderOffset, int textAlign) {
		byte[] stringBytes = getTextData(appendixId);
		short[] layoutTable = getWrapLayout(appendixId, drawWidth);
		int lineCount = (layoutTable.length - 2) / 2;

		if (renderOffset >= lineCount) {
			return true;
		}

		// This local lineHeight holds lineSpacing, not the font field with the same name.
		int lineHeight = lineSpacing, workRender = 0;
		int anchorX = drawX, anchorY = drawY, furthestY = anchorY + drawHeight - lineHeight;
		short renderStartIdx = 0;
		boolean horizontallyAdjusted = false, horizontallyJustified = false;

		if ((textAlign & Graphics.HCENTER) != 0) {
			horizontallyAdjusted = true;
			anchorX += (drawWidth >> 1);
		} else if ((textAlign & Graphics.RIGHT) != 0) {
			horizontallyJustified = true;
			anchorX += drawWidth;
		}

		if (renderOffset != 0) {
			// A line starts one byte after the previous line's end index.
			renderStartIdx = (short) (layoutTable[(2 * (renderOffset - 1)) + 2] + 1);
		}

		int xOffset = 0;
		for (int i = renderOffset; i < lineCount; i++) {
			xOffset = 0;
			workRender = (2 * i) + 2;

			if (horizontallyAdjusted) {
				// Centring and right alignment use each line's stored width, so every line is
				// aligned on its own.
				xOffset = (layoutTable[workRender + 1] / 2);
			}

			if (horizontallyJustified) {
				xOffset = (layoutTable[workRender + 1]);
			}

			drawBytes(graphics,
					stringBytes,
					anchorX - xOffset,
					drawY,
					renderStartIdx,
					layoutTable[workRender]);

			// With drawHeight 40 and lineSpacing 12, furthestY is drawY + 28, so three lines are
			// drawn before the check stops the loop.
			if ((drawY += lineHeight) > furthestY) {
				return i == lineCount - 1;
			}

			renderStartIdx = (short) (layoutTable[workRender] + 1);
		}

		return true;
	}

	public static final int getLineCount(int appendixId, int drawWidth) {
		short[] layout = getWrapLayout(appendixId, drawWidth);
		return (layout.length - 2) / 2;
	}

	public static final String decodeTextAt(int appendixID) {
		return decodeText(textData[appendixID]);
	}

	public static final int measureTextAt(int appendixID) {
		return measureBytes(textData[appendixID]);
	}

	//----RECORD STORE FUNCTIONS---//
	public static final ByteArrayInputStream readRecord(int recordId) {
		ByteArrayInputStream returnInput = null;
		RecordStore store = null;
		String[] recordStores = null;

		try {
			recordStores = RecordStore.listRecordStores();
		} catch (Exception e) {
		}

		if (recordStores != null) {
			byte[] record = null;
			try {
				for (int i = 0; i < recordStores.length; i++) {
					if ((recordStores[i].compareTo("URBANRMS")) == 0) {
						store = RecordStore.openRecordStore("URBANRMS", false);
						if ((record = store.getRecord(recordId)) != null) {
							returnInput = new ByteArrayInputStream(record);
						}
						store.closeRecordStore();
						break;
					}
				}
			} catch (Exception e) {
			}
		}

		return returnInput;
	}

	public static final boolean writeRecord(int recordId, ByteArrayOutputStream byteOutputstream) {
		boolean success = false;
		RecordStore store = null;
		byte[] data = null;

		try {
			data = byteOutputstream.toByteArray();
			store = RecordStore.openRecordStore("URBANRMS", true);

			// A new store first gets four empty records so that ids 1 to 4 exist and setRecord can
			// overwrite any of them.
			if (store.getNextRecordID() == 1) {
				//initialize "skeleton" records
				store.addRecord(null, 0, 0);
				store.addRecord(null, 0, 0);
				store.addRecord(null, 0, 0);
				store.addRecord(null, 0, 0);
			}

			store.setRecord(recordId, data, 0, data.length);
			store.closeRecordStore();
			success = true;
		} catch (Exception e) {
			try {
				// If opening the store failed, store is null here and the inner catch absorbs the
				// resulting exception.
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}

		return success;
	}

	/**
	 * A single clip slot; every clip index must be 0.
	 */
	public static final void initSounds() {
		clipFlags = new byte[1];
		clips = new AudioClip[1];
		for (int i = 0; i < clips.length; i++) {
			clips[i] = null;
		}
	}

	public static final void releaseClip(int pClipIndex) {
		AudioClip clip;
		if ((clip = clips[pClipIndex]) != null) {
			try {
				clip.stop();
			} catch (Exception e) {

			}
			clips[pClipIndex] = null;
		}
	}

	/**
	 * Matches the upper-cased text after the last dot: MMF gives 1, MP3 gives 2, MID gives 3, and
	 * anything else gives 0. A name without a dot is compared whole.
	 */
	public static final int detectClipType(String pSrcName) {
		String resPath = pSrcName.substring(pSrcName.lastIndexOf('.') + 1,
				pSrcName.length()).toUpperCase();

		if ((resPath.compareTo("MMF")) == 0) {
			return 1;
		} else if (resPath.compareTo("MID") == 0) {
			return 3;
		} else if (resPath.compareTo("MP3") == 0) {
			return 2;
		}

		return 0;
	}

	/**
	 * Any clip already in the slot is stopped and dropped first. The flags are stored even if
	 * creating the clip fails, in which case the slot stays null.
	 */
	public static final void loadClip(int pClipIndex, String pSrcName, int pClipType, int pFlags) {
		releaseClip(pClipIndex);
		clipFlags[pClipIndex] = (byte) pFlags;
		AudioClip clip = null;
		try {
			clip = new AudioClip(pClipType, "/" + pSrcName);
			clips[pClipIndex] = clip;
		} catch (Exception e) {
			if (clip != null) {
				clip.stop();
			}
		}
	}

	public static final void loadClipDefault(int pClipIndex, String pSrcName, int pFlags) {
		loadClip(pClipIndex, pSrcName, detectClipType(pSrcName), pFlags);
	}

	public static final void playClip(int pClipIndex) {
		if (clips[pClipIndex] != null) {
			// flag bit 0 set: loop the clip
			clips[pClipIndex].play(((clipFlags[pClipIndex] & 1) == 1) ? 0 : 1, 5);
		}
	}

	public static final void stopClip(int pClipIndex) {
		if (clips[pClipIndex] != null) {
			clips[pClipIndex].stop();
		}
	}

	/**
	 * The game loop comes from subclasses; this class never starts a thread.
	 */
	public abstract void run();
}
