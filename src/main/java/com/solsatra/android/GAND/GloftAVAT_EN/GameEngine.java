/*
 * Runs the game's frame loop on top of a canvas view and supplies the static services that the
 * game pieces rely on: coordinate-scaled drawing, pixel filters, key input, fixed-point maths,
 * string tables, saved records, and a resource pack reader with an LZMA decoder. A subclass
 * provides paint(). startEngine launches run(), which requests a repaint, calls tick() and paces
 * frames. Each onPaint goes through updateFrame, which snapshots input and timing and points
 * paint() at the offscreen image, the filter image or the canvas. Almost all state is static, so
 * the class acts as one shared engine. Pack reads go openPack, then findResourceIndex to position
 * the stream on an entry, then a read. The decoder, string and filter helpers keep working state
 * in static fields, so each call must finish before the next begins.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

public abstract class GameEngine extends GameCanvasView implements Runnable {
	/**
	 * Time of the previous onPaint, kept only when resetAfterLongGap is on. It is zero until the
	 * first frame, and that zero keeps the first frame from counting as a long gap.
	 */
	static long lastFrameTime;
	/**
	 * Set by resume() and cleared at the end of the next completed updateFrame, so it is true
	 * during the first frame drawn after a pause.
	 */
	static boolean resumed;
	static DeviceManager deviceManager;
	/**
	 * Guards updateFrame. It is true from construction until run() starts, and during each frame,
	 * so a paint arriving in either window is skipped rather than nested.
	 */
	private static boolean updating;
	static GameScreen gameScreen;
	/**
	 * Milliseconds between the last two frames, clamped to 0..1000. It is updated only when
	 * trackFrameTime is on.
	 */
	static int frameTime;
	private static long lastTime;
	/**
	 * Running total of frameTime, divided into frameCount to give fps.
	 */
	static int frameDelta;
	/**
	 * Average frames per second times 100. For example, 300 frames in 10000 ms gives 100000 * 300
	 * / 10001 = 2999, meaning 29.99.
	 */
	static int fps;
	static int frameCount;
	static GameEngine instance;
	/**
	 * Array-mode snapshot of keyBuffer, taken at the start of each frame. 1 means pressed this
	 * frame, more than 1 held for that many frames, below 0 released this frame, and 0 idle. It
	 * has twenty slots, indexed by the values stored in the key maps.
	 */
	static byte[] keyStates;
	/**
	 * Array-mode live key counters, written by onKeyDown/onKeyUp between frames and advanced by
	 * updateInputState. 0 is idle; a positive value counts frames held and stops at 126; a
	 * negative value marks a release that no frame has seen yet.
	 */
	static byte[] keyBuffer;
	static int lastKey;
	/**
	 * In array mode, holds the index of a key whose state became 1 this frame (the highest such
	 * index), or -1.
	 */
	static int keyDownMask;
	/**
	 * Gets the value frameStartTime holds when input is updated. That is the start of the previous
	 * frame, because updateFrame refreshes frameStartTime only after updateInputState. Array mode
	 * sets it only on a new press; mask mode sets it every frame.
	 */
	static long lastPressTime;
	/**
	 * Mask mode: bits (1 << key index) of keys pressed since the previous frame, latched from
	 * keyDown2 at frame start.
	 */
	static int keyPressedMask;
	/**
	 * Mask mode: bits of keys released since the previous frame, latched from keyUp2.
	 */
	static int keyReleasedMask;
	/**
	 * Mask mode: the held bits copied from keyHeldBits at frame start, so they stay steady for the
	 * whole frame.
	 */
	static int keyHeldMask;
	/**
	 * Live held bits, set by onKeyDown and cleared by onKeyUp.
	 */
	static int keyHeldBits;
	/**
	 * Press and release edge bits gathered by the key callbacks since the last frame.
	 * updateInputState copies them out and clears them.
	 */
	static int keyDown2;
	static int keyUp2;
	/**
	 * While positive, input is cleared every frame. It counts down by frameTime when
	 * trackFrameTime is on, except that Integer.MAX_VALUE never counts down and holds the block.
	 */
	private static int keyTimer;
	/**
	 * True between pause() and resume(). While it is set, the run loop idles and updateFrame does
	 * nothing.
	 */
	static boolean paused2;
	/**
	 * -1 means stopped or not yet started, 0 means running. startEngine acts only when it is
	 * negative, and run() exits once it turns negative, which updateFrame does when paint()
	 * throws.
	 */
	static int engineState;
	/**
	 * Wall time at which the current frame started drawing.
	 */
	static long frameStartTime;

	/**
	 * Base name of the open pack. Split parts are opened as name + "." + part number.
	 */
	private static String dataFileName;
	private static InputStream dataStream;
	/**
	 * Byte position of dataStream from the start of the current file, kept by hand because the
	 * stream cannot seek. closeDataStream resets it to 0, and every pack read must add what it
	 * consumed or later seeks land wrong.
	 */
	private static int dataStreamPosition;
	/**
	 * Total number of entries across the pack, read from its header.
	 */
	private static short dataSize;
	/**
	 * Offset table of the current pack file: local entry i spans chunkOffsets[i] up to
	 * chunkOffsets[i + 1], counted from the start of that file.
	 */
	private static int[] chunkOffsets;
	/**
	 * Number of files the pack is split into.
	 */
	private static short entryCount;
	/**
	 * Global number of the first entry held by each file. findResourceIndex searches it from the
	 * end.
	 */
	private static short[] entryOffsets;
	/**
	 * Index of the pack file that dataStream and chunkOffsets belong to.
	 */
	private static int currentChunk;
	/**
	 * Type tag byte of the entry last located, with 127 taken off when the tag marked compressed
	 * data.
	 */
	static int lastByte;
	/**
	 * True when the entry last located holds LZMA data that must be decoded before use.
	 */
	private static boolean compressedChunk;
	/**
	 * Scratch buffer for skipping by reading when skipBufferSize is non-zero. It is allocated on
	 * first use.
	 */
	private static byte[] skipBuffer;
	/**
	 * Raw UTF-8 strings from loadAllStringsFrom. They are loaded once and released by
	 * releaseEngine.
	 */
	static byte[][] strings;
	/**
	 * With cacheFiles on, whole files are kept in memory here. fileIndexTable maps a path to its
	 * block index and fileSizeTable maps it to its byte size.
	 */
	private static byte[][] cacheBlocks;
	private static Hashtable fileIndexTable;
	private static Hashtable fileSizeTable;

	/**
	 * Compressed input being range-decoded, rangeLength bytes long, consumed at rangePos.
	 */
	static byte[] rangeData;
	static int rangeLength;
	/**
	 * Range decoder interval width and code value. They are held in longs so unsigned 32-bit
	 * arithmetic does not wrap.
	 */
	static long rangeRange;
	static long rangeCode;
	/**
	 * Set to 1 once the decoder asks for a byte past the end of the input; from then on
	 * nextRangeByte feeds 255.
	 */
	static int rangeOverrun;
	/**
	 * Output of the last LZMA decode. readResourceBytes takes it and clears the field.
	 */
	static byte[] decompressBuffer;
	static int rangePos;
	/**
	 * Adaptive bit probabilities for the LZMA decoder, on an 11-bit scale. They are allocated per
	 * decode and dropped afterwards.
	 */
	private static short[] probs;

	/**
	 * Number of strings in the plain (non-chunked) string table.
	 */
	static int stringCount;
	/**
	 * Key code to game key index for the digit, star, hash and soft keys. It is consulted before
	 * keyMapAlt2.
	 */
	private static Hashtable keyMapAlt;
	/**
	 * Key code to game key index for the configured direction and fire key codes.
	 */
	private static Hashtable keyMapAlt2;
	/**
	 * Null until seedRandom runs, which startEngine does, so randomRange needs the engine started
	 * or a seed set first.
	 */
	static Random random;
	/**
	 * Crossing point written by clipLineToRect when it returns 1.
	 */
	static int intersectX;
	static int intersectY;
	/**
	 * Point written by bezierPoint.
	 */
	static int curveX;
	static int curveY;
	/**
	 * Quarter-wave sine table loaded by openDataFileSimple. sinTableLookup indexes it from 0 to
	 * angle90, so it needs angle90 + 1 entries.
	 */
	private static int[] sinTable;
	private static int[] cosTable;
	/**
	 * When both names are set and sharedRecordStore is on, records are opened through
	 * SaveStore.load with these two names.
	 */
	private static String recordVendor;
	private static String recordSuite;
	/**
	 * Colour currently held in fillPixels or fillImage. setFillColor skips the rebuild when it is
	 * unchanged.
	 */
	private static int fillColor;
	/**
	 * One fill tile of fillTileSize squared pixels of fillColor, drawn by fillRectCached.
	 */
	private static int[] fillPixels;
	private static Image fillImage;
	/**
	 * Describes the buffer the last filter call returned: whether its alpha must be honoured
	 * (here), and its width and height (next two fields). Width and height swap when transform bit
	 * 4 is set.
	 */
	static boolean filterAlpha;
	static int filterWidth;
	static int filterHeight;
	/**
	 * Plain string table: packed bytes, end offsets per string, and decoded strings when
	 * cacheStrings is on.
	 */
	private static byte[] stringData;
	private static int[] stringOffsets;
	private static String[] stringCache;
	/**
	 * For each resource id, the chunk number its strings were loaded into, or -1. It is allocated
	 * on the first chunked load.
	 */
	private static int[] chunkSlots;
	/**
	 * Chunked string tables, one slot per chunk number: bytes, counts, offsets, and decoded
	 * strings when cacheStrings is on.
	 */
	private static byte[][] chunkStringData;
	static int[] chunkStringCounts;
	private static int[][] chunkStringOffsets;
	private static String[][] chunkStringCache;
	/**
	 * Store opened by openSaveStore for one read or write, then flushed and dropped by
	 * closeSaveStore.
	 */
	private static SaveStore saveStore;
	/**
	 * Bytes behind the stream from openStreamFromCache. closeDataStream drops them when
	 * recordResources is on.
	 */
	private static byte[] cachedRecordData;

	/**
	 * Target of every draw helper here. updateFrame points it at the frame's base target, and
	 * setCurrentGraphics can redirect it.
	 */
	public static Graphics graphics = null;
	/**
	 * The frame's main target (offscreen, filter or canvas), which setCurrentGraphics(null) goes
	 * back to and which drawPixelsClipped treats as the screen.
	 */
	private static Graphics baseGraphics = null;
	/**
	 * The canvas passed to the current onPaint, or null outside a frame.
	 */
	public static Graphics activeCanvas = null;

	/**
	 * Logical screen size used by the clipping helpers. startEngine resets it from GameSettings,
	 * and onSizeChanged replaces it.
	 */
	private static int canvasWidth = GameSettings.screenWidth;
	private static int canvasHeight = GameSettings.screenHeight;
	/**
	 * Target frame period in milliseconds; for example, a frameRate of 20 gives 50.
	 */
	private static int frameIntervalMs = 1000 / GameSettings.frameRate;

	/**
	 * Back buffer used when doubleBuffered is on. startEngine creates it at the view's size, or
	 * square at the larger side with squareBackBuffer.
	 */
	private static Image offscreenImage = null;
	private static Graphics offscreenGraphics = null;
	private static boolean useOffscreen = true;

	/**
	 * Array mode stores the raw code of the last key pressed here.
	 */
	static int lastMouseX = -9999;
	/**
	 * With singleKeyHeld, the code of the key currently down, or -9999 for none.
	 */
	static int lastMouseY = -9999;

	// fixed-point constants
	static final int fixedOne = 1 << GameSettings.fixedBits;
	/**
	 * One half in fixed point, used for rounding.
	 */
	static final int fixedHalf = GameEngine.fixedOne >> 1;
	/**
	 * Angle units in a full turn. Because it is a power of two, sinTableLookup can wrap angles
	 * with a mask.
	 */
	static final int angleFull = 1 << GameSettings.angleBits;
	/**
	 * Quarter, half, three-quarter and full turns in angle units; for example, with angleBits of
	 * 10, angle90 is 256.
	 */
	static final int angle90 = angleToFixed(90);
	static final int angle180 = angleToFixed(180);
	static final int angle270 = angleToFixed(270);
	static final int angle360 = angleToFixed(360);
	/**
	 * The constant is scaled from 29 fraction bits down to fixedBits.
	 */
	static final int fixedPi = 1686629713 >> 29 - GameSettings.fixedBits;
	static final int fixedE = 1459366444 >> 29 - GameSettings.fixedBits;
	/**
	 * 180 divided by fixedPi, as a fixed-point ratio.
	 */
	private static final int fixedRadToDeg = divFixed(180 << GameSettings.fixedBits, GameEngine.fixedPi);
	/**
	 * Angle units per degree as a fixed-point ratio, angleFull / 360.
	 */
	private static final int angleUnitsPerDegree = divFixed(1 << GameSettings.angleBits, 360);

	/**
	 * End points written by clipLineBounds: [0] is the start and [1] the end, each as {x, y}.
	 */
	static int[][] clipResult;
	/**
	 * Bytes counted by readUnsignedByte and readFully. readResourceObject resets it and adds it to
	 * dataStreamPosition.
	 */
	private static int bytesRead;
	/**
	 * Charset used to decode string tables, changed by setEncoding.
	 */
	static String encoding;
	private static String langEN;
	private static String langDE;
	private static String langFR;
	private static String langIT;
	private static String langES;
	private static String langBR;
	private static String langPT;
	private static String langJP;
	private static String langCN;
	private static String langKR;
	private static String langRU;
	private static String langTR;
	private static String langPL;
	private static String langCZ;
	private static String langNL;

	/**
	 * True only when effects are supported and at least one of the listed effect settings is on.
	 * It gates the filter-image path in updateFrame and captureFilterImage.
	 */
	static final boolean filtersEnabled;
	static final boolean blendFiltersEnabled;
	/**
	 * When set together with filtersEnabled, updateFrame draws filterImage over the canvas after
	 * paint().
	 */
	private static boolean filterOverlay;
	/**
	 * One bit per effect flag number (1 << flag), set by enableFlag and cleared by disableFlag.
	 * drawPixelsFromArray picks its filter from flags 5, 6, 7, 8, 10 and 11.
	 */
	private static int filterMask;
	/**
	 * Parameters per flag number, indexed [flag][parameter]. applyFeatureDefaults writes the
	 * starting values.
	 */
	private static int[][] filterParams;
	private static Image filterImage;
	private static Graphics filterGraphics;
	/**
	 * Copy of the bits for flags 0 to 4 only. Any bit set makes isFeatureActive true.
	 */
	private static int effectMask;
	/**
	 * Also makes isFeatureActive true. updateFrame clears it after the overlay pass.
	 */
	private static int pendingEffects;
	/**
	 * Cleared when flag 1 is disabled with effect1Enabled on.
	 */
	private static boolean effect1Running;

	/**
	 * Wall time at which the last run-loop iteration finished; frame pacing measures from it.
	 */
	private long lastTickTime;

	static {
		clipResult = new int[2][2];
		bytesRead = 0;
		encoding = "UTF-8";
		langEN = "EN";
		langDE = "DE";
		langFR = "FR";
		langIT = "IT";
		langES = "ES";
		langBR = "BR";
		langPT = "PT";
		langJP = "JP";
		langCN = "CN";
		langKR = "KR";
		langRU = "RU";
		langTR = "TR";
		langPL = "PL";
		langCZ = "CZ";
		langNL = "NL";
		// Both effect switches are final and fixed from GameSettings when the class loads.
		filtersEnabled = GameSettings.effectsSupported
				&& (GameSettings.effect0Enabled || GameSettings.effect1Enabled || GameSettings.effect2Enabled
						|| GameSettings.effect3Enabled || GameSettings.effect4Enabled
						|| GameSettings.effect9Enabled || GameSettings.additiveBlendEnabled
						|| GameSettings.multiplyBlendEnabled);
		blendFiltersEnabled = GameSettings.additiveBlendEnabled || GameSettings.multiplyBlendEnabled
				|| GameSettings.grayscaleEnabled || GameSettings.shineEnabled
				|| GameSettings.alphaFadeEnabled || GameSettings.scaleEffectEnabled;
		filterOverlay = false;
		filterMask = 0;
		filterParams = null;
		filterImage = null;
		filterGraphics = null;
		effectMask = 0;
		pendingEffects = 0;
		effect1Running = false;
	}

	/**
	 * Registers this view as the shared instance and marks the engine stopped and updating, so no
	 * frame runs before run(). It then shows the view and fills the key maps. startEngine is what
	 * starts the loop.
	 */
	public GameEngine(Object screen, Object devMngr) {
		GameEngine.instance = this;
		engineState = -1;
		GameEngine.updating = true;
		GameEngine.gameScreen = (GameScreen) screen;
		GameEngine.deviceManager = (DeviceManager) devMngr;
		showOnDisplay();
		initKeyMappings();
		lastTime = System.currentTimeMillis();
		lastTickTime = lastTime;
	}

	static final void setClipRect(int x, int y, int w, int h) {
		// Each draw helper scales logical coordinates to device pixels first when both scaling
		// switches are on.
		if (GameSettings.scaleCoordinates && ImageSet.scalingEnabled) {
			x = ImageSet.scaleX(x);
			y = ImageSet.scaleY(y);
			w = ImageSet.scaleX(w);
			h = ImageSet.scaleY(h);
		}

		GameEngine.graphics.setClip(x, y, w, h);
		if (GameSettings.alsoClipRect) {
			GameEngine.graphics.clipRect(x, y, w, h);
		}

	}

	static final void drawLineSafe(int x1, int y1, int x2, int y2) {
		if (GameSettings.scaleCoordinates && ImageSet.scalingEnabled) {
			x1 = ImageSet.scaleX(x1);
			y1 = ImageSet.scaleY(y1);
			x2 = ImageSet.scaleX(x2);
			y2 = ImageSet.scaleY(y2);
		}
		// Swaps the end points so the line is drawn top to bottom; for example, (5, 40)-(10, 20)
		// becomes (10, 20)-(5, 40).
		if (GameSettings.sortLinePoints && y1 > y2) {
			int aux = y1;
			y1 = y2;
			y2 = aux;
			aux = x1;
			x1 = x2;
			x2 = aux;
		}

		GameEngine.graphics.drawLine(x1, y1, x2, y2);
	}

	static final void drawRectFilled(int x, int y, int w, int h) {
		if (GameSettings.scaleCoordinates && ImageSet.scalingEnabled) {
			x = ImageSet.scaleX(x);
			y = ImageSet.scaleY(y);
			w = ImageSet.scaleX(w);
			h = ImageSet.scaleY(h);
		}
		// This path paints the colour into a fresh w by h image and draws that, creating one image
		// per call.
		if (GameSettings.fillRectViaImage) {
			Image tmp = Image.createEmptyImage(w, h);
			Graphics g = tmp.getGraphics();
			g.setColor(GameEngine.graphics.getColor());
			g.fillRect(0, 0, w, h);
			GameEngine.graphics.drawImage(tmp, x, y, 0);
		} else {
			GameEngine.graphics.fillRect(x, y, w, h);
		}
	}

	static final void drawRectOutline(int x, int y, int w, int h) {
		if (GameSettings.scaleCoordinates && ImageSet.scalingEnabled) {
			x = ImageSet.scaleX(x);
			y = ImageSet.scaleY(y);
			w = ImageSet.scaleX(w);
			h = ImageSet.scaleY(h);
		}

		GameEngine.graphics.drawRect(x, y, w, h);
	}

	/**
	 * Packs an opaque ARGB value, e.g. 1, 2, 3 gives 0xFF010203. Components above 255 spill into
	 * the neighbouring channel.
	 */
	static final void setColorRgb(int r, int g, int b) {
		GameEngine.graphics.setColor(0xff << 24 | r << 16 | g << 8 | b);
	}

	/**
	 * Writes filterParams[flag][index]; filterParams must already be allocated.
	 */
	static final void setFeature(int i, int i1, int i2) {
		filterParams[i][i1] = i2;
	}

	/**
	 * a * b / c with integer truncation, used to map a destination coordinate back to a source
	 * one; e.g. scaleValue(10, 40, 21) is 400 / 21 = 19.
	 */
	static final int scaleValue(int a, int b, int c) {
		return (a * b) / c;
	}

	/**
	 * Quadratic Bezier sum a*e + 2*b*d + c*f. The weights are products of two fixed-point values,
	 * so they carry 2 * fixedBits fraction bits, and the division removes them.
	 */
	private static final int weightedAverage(int a, int b, int c, int d, int e,
			int f) {
		return ((a * e + 2 * b * d + c * f) / (1 << (2 * GameSettings.fixedBits)));
	}

	/**
	 * Decodes a literal right after a match, guided by the byte at distance rep0. While the
	 * decoded bits agree with that byte's bits, it uses the probabilities at base + 256 or base +
	 * 512, chosen by the guide bit. From the first disagreement it finishes with the plain tree at
	 * base + symbol. The result is 256..511: the byte with a leading 1.
	 */
	private static int decodeLiteral(int base, byte lastByte) {
		int symbol = 1;
		do {
			// Takes the guide byte's bits from the top down, shifting each one out as it goes.
			int bit = (lastByte >> 7) & 1;
			lastByte <<= 1;
			int rangeBit = decodeBit(base + ((1 + bit) << 8) + symbol);
			symbol = ((symbol << 1) | rangeBit);
			if (bit != rangeBit) {
				while (symbol < 256) {
					symbol = ((symbol << 1) | GameEngine.decodeBit(base + symbol));
				}
				break;
			}
		} while (symbol < 256);
		return symbol;
	}

	/**
	 * Loops because read may return fewer bytes than asked; an exception stops early. bytesRead
	 * and the return value count the full request in every case.
	 */
	static int readFully(InputStream stream, byte[] buffer, int offset,
			int length) {
		int remaining = length;

		while (remaining > 0) {
			try {
				int b = stream.read(buffer, offset, remaining);
				remaining -= b;
				offset += b;
			} catch (Exception e) {
				break;
			}
		}
		bytesRead += length;
		return length;
	}

	/**
	 * Little-endian: 0x1234 is stored as 0x34, 0x12. Returns the offset just past the written
	 * bytes.
	 */
	static int writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte) (value & 0xff);
		buffer[offset++] = (byte) ((value >>> 8) & 0xff);
		return offset;
	}

	/**
	 * Flattens an image onto magenta and turns every magenta pixel fully transparent, giving an
	 * RGB image with alpha where the source had transparent areas.
	 */
	public static final Image makeMagentaTransparent(Image img) {
		int w = img.getWidth();
		int h = img.getHeight();
		int size = w * h;
		Image filled = Image.createEmptyImage(w, h);
		Graphics g = filled.getGraphics();
		// The magenta backdrop makes the image's transparent areas come out as magenta once the
		// image is drawn over it.
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, w, h);
		g.drawImage(img, 0, 0, 0);
		// Reuses ImageSet.pixelBuffer when it is large enough, which overwrites its contents.
		int[] pixels = ImageSet.pixelBuffer;
		if (pixels == null || pixels.length < size) {
			pixels = new int[w * h];
		}

		getRGBCopy(filled, pixels, 0, w, 0, 0, w, h);

		for (int index = size - 1; index >= 0; --index) {
			// A pixel whose RGB is magenta, whatever its alpha, becomes magenta with alpha 0.
			if ((pixels[index] & 16777215) == 16711935) {
				pixels[index] = 16711935;
			}
		}

		return Image.createRgbImage(pixels, w, h, true);
	}

	public static final InputStream openResource(Class<?> clazz, String path) {
		return AppContext.getResourceAsStream(path);
	}

	/**
	 * Reads one typed array, possibly nested, from a compact little-endian format. Returns null on
	 * any failure.
	 */
	static Object readObject(InputStream stream) {
		Object result;
		try {
			int header = readUnsignedByte(stream);
			// Header byte layout: the high nibble is the category, bit 3 chooses a 16-bit element
			// count over an 8-bit one, and the low three bits give the element type. For example,
			// 0x12 is category 1, type 2, 8-bit count: an int[] read as signed 16-bit values.
			int category = header >> 4;
			int elementType = header & 7;
			int count = ((header & 8) != 0) ? readUnsignedShort(stream)
					: readUnsignedByte(stream);
			switch (elementType) {
			case 0:
				byte[] byteArray = new byte[count];
				result = byteArray;
				for (int i = 0; i < count; i++) {
					byteArray[i] = (byte) (readUnsignedByte(stream));
				}
				break;
			case 1:
				short[] shortArray = new short[count];
				result = shortArray;
				// Category 0 stores shorts as signed single bytes.
				if (category == 0) {
					for (int i = 0; i < count; i++) {
						shortArray[i] = (short) (byte) (readUnsignedByte(stream));
					}
				} else {
					for (int i = 0; i < count; i++) {
						shortArray[i] = (short) (readUnsignedShort(stream));
					}
				}
				break;
			case 2:
				int[] intArray = new int[count];
				result = intArray;
				// Category 0 packs ints as signed bytes, category 1 as signed 16-bit values, and
				// any other category as full 32-bit little-endian values.
				if (category == 0) {
					for (int i = 0; i < count; i++) {
						intArray[i] = (byte) (readUnsignedByte(stream));
					}
				} else if (category == 1) {
					for (int i = 0; i < count; i++) {
						intArray[i] = (short) (readUnsignedShort(stream));
					}
				} else {
					for (int i = 0; i < count; i++) {
						intArray[i] = readInt(stream);
					}
				}
				break;
			// Types 3 to 7 are nested arrays. The low two bits pick byte, short or int elements (2
			// and 3 both give int). Category 2 makes a 2-D array and any other category a 3-D one.
			// Each element is read recursively with its own header.
			default:
				Object[] objectArray;
				switch (elementType & 3) {
				case 0:
					if (category == 2) {
						objectArray = new byte[count][];
						result = objectArray;
					} else {
						objectArray = new byte[count][][];
						result = objectArray;
					}
					break;
				case 1:
					if (category == 2) {
						objectArray = new short[count][];
						result = objectArray;
					} else {
						objectArray = new short[count][][];
						result = objectArray;
					}
					break;
				default:
					if (category == 2) {
						objectArray = new int[count][];
						result = objectArray;
					} else {
						objectArray = new int[count][][];
						result = objectArray;
					}
				}

				for (int i = 0; i < count; i++) {
					objectArray[i] = readObject(stream);
				}
			}
		} catch (Exception e) {
			// Any exception, such as a nested element whose type does not fit the outer array,
			// yields null rather than a partial array.
			result = null;
		}
		return result;
	}

	// LZMA decoder working on the range decoder state
	private static void decompressLzma(int probBytes, int literalContextBits,
			int literalPosBits, int posBits, byte[] input, int outputSize) {
		// Decodes outputSize bytes of raw LZMA data into decompressBuffer, using the standard LZMA
		// probability layout in probs: match flags at 0, rep flags from 192 to 240, distance slots
		// at 432, distance bits at 688 and 802, match lengths at 818, rep lengths at 1332, and
		// literal coders of 768 entries each from 1846 on. Nothing is decoded when probBytes is
		// too small for that table.
		int inputLength = input.length;
		// Table size for lc and lp; for example, lc 3 and lp 0 give (768 << 3) + 1846 = 7990
		// entries.
		int probCount = (768 << (literalContextBits + literalPosBits)) + 1846;
		short[] contextBuffer = probs;
		int afterMatch = 0;
		int posStateMask = (1 << posBits) - 1;
		int literalPosMask = (1 << literalPosBits) - 1;

		if (probBytes >= (probCount << 1)) {
			for (int i = 0; i < probCount; i++) {
				// 1024 is half of the 11-bit probability scale, so every bit starts with no bias.
				contextBuffer[i] = 1024;
			}

			initRangeDecoder(input, inputLength);
			int outPos = 0;
			// Distance history holds actual back distances, one more than the standard LZMA
			// values, which is why the history starts at 1.
			int rep3 = 1;
			int rep2 = 1;
			int rep1 = 1;
			int rep0 = 1;
			// LZMA state 0..11, tracking whether recent symbols were literals, matches or rep
			// matches. It selects the flag probabilities.
			int state = 0;
			int prevByte = 0;
			while (outPos < outputSize) {
				int posState = outPos & posStateMask;
				// Match flag for this state and position: 0 means a literal follows.
				if (GameEngine.decodeBit((state << 4) + posState) == 0) {
					// Literal coder chosen from the top lc bits of the previous byte and the low
					// lp bits of the position.
					int literalBase = (((prevByte & 0xff) >> (8 - literalContextBits))
							+ ((outPos & literalPosMask) << literalContextBits)) * 768 + 1846;
					// After a literal the state moves back toward 0: states 0 to 3 go to 0, 4 to 9
					// drop by 3, and 10 and 11 drop by 6.
					if (state < 4) {
						state = 0;
					} else if (state < 10) {
						state -= 3;
					} else {
						state -= 6;
					}

					// Right after a match, the literal is decoded against the byte at the last
					// distance.
					if (afterMatch != 0) {
						prevByte = decodeLiteral(literalBase,
								decompressBuffer[outPos - rep0]) & 255;
						afterMatch = 0;
					} else {
						prevByte = decodeBitTree(literalBase) & 255;
					}

					decompressBuffer[outPos] = (byte) prevByte;
					++outPos;
					continue;
				}

				int distance;
				int length;
				// Rep flag: the match reuses one of the four previous distances.
				if (GameEngine.decodeBit(state + 192) == 1) {
					if (GameEngine.decodeBit(state + 204) == 0) {
						// Short rep: a single byte copied from distance rep0, with no length
						// coded.
						if (GameEngine.decodeBit((state << 4) + 240 + posState) == 0) {
							state = state < 7 ? 9 : 11;
							prevByte = decompressBuffer[outPos - rep0] & 255;
							decompressBuffer[outPos] = (byte) prevByte;
							++outPos;
							afterMatch = 1;
							continue;
						}
					} else {
						// Picks rep1, rep2 or rep3 and rotates it forward. This shuffle, together
						// with the shift below and the one after the copy, leaves the chosen
						// distance first; e.g. choosing rep1 turns (r0, r1, r2, r3) into (r1, r0,
						// r2, r3).
						if (GameEngine.decodeBit(state + 216) == 0) {
							int tmp = rep1;
							rep1 = rep2;
							rep2 = rep3;
							rep3 = tmp;
						} else if (GameEngine.decodeBit(state + 228) == 0) {
							int tmp = rep2;
							rep2 = rep3;
							rep3 = tmp;
						}
						int tmp = rep2;
						rep2 = rep1;
						rep1 = rep0;
						rep0 = rep3;
						rep3 = tmp;
					}
					// Rep lengths use the coder at 1332. The state becomes 8 from a literal state
					// and 11 from a match state.
					length = decodeRepLength(1332, posState);
					state = state < 7 ? 8 : 11;
					// Shifts the history down; the shift after the copy puts it back with distance
					// in front, so choosing rep0 leaves the history unchanged.
					distance = rep0;
					rep0 = rep1;
					rep1 = rep2;
					rep2 = rep3;
				} else {
					// New match: the state becomes 7 or 10, and the length is decoded before the
					// distance because the distance slot tree depends on it.
					state = state < 7 ? 7 : 10;
					length = decodeRepLength(818, posState);
					// One of four slot trees, chosen by the decoded length: 0, 1, 2, or 3 and
					// above.
					distance = decodeBitTreeBits(((length < 4 ? length : 3) << 6) + 432, 6);
					// Slots 0 to 3 are the distance itself. From slot 4 on, the slot gives the top
					// two bits and the number of extra bits; e.g. slot 9 means 3 extra bits over
					// base 3 << 3 = 24, covering 24..31.
					if (distance >= 4) {
						int directBits = (distance >> 1) - 1;
						int base = (distance & 1 | 2) << directBits;
						// Below slot 14 the extra bits are reverse-coded with their own
						// probabilities. Above it, the middle bits are direct and the low four use
						// the shared align tree at 802.
						if (distance < 14) {
							distance = decodeReverse(base + 688 - distance - 1, directBits) + base;
						} else {
							distance = (decodeDirect(directBits - 4) << 4) + base + decodeReverse(802, 4);
						}
					}
					// Makes the distance 1-based, matching the stored history.
					distance++;
				}
				// Lengths decode as 0..271 and mean 2..273 bytes.
				length += 2;
				// Copies byte by byte so that a match shorter in distance than in length repeats
				// recent output. The copy stops at outputSize even if the length runs past it.
				do {
					prevByte = decompressBuffer[outPos - distance] & 255;
					decompressBuffer[outPos++] = (byte) prevByte;
				} while (--length > 0 && outPos < outputSize);
				rep3 = rep2;
				rep2 = rep1;
				rep1 = rep0;
				rep0 = distance;
				afterMatch = 1;
			}
		}
	}

	/**
	 * Sets the flag's bit in filterMask. When filtersEnabled is off, setting a flag whose bit lies
	 * in the 639 mask clears all bits of that mask again. Flags 0 to 4 are mirrored into
	 * effectMask. With b set, the flag's parameters are reset to their defaults.
	 */
	final static void enableFlag(int flag, boolean b) {
		GameEngine.filterMask |= 1 << flag;
		if (!GameEngine.filtersEnabled && (1 << flag & 639) != 0) {
			GameEngine.filterMask &= ~639;
		}
		if ((1 << flag & 31) != 0) {
			setFeatureFlag(flag);
		}
		if (flag == 11 && !GameSettings.scaleEffectEnabled || flag == 10 && !GameSettings.alphaFadeEnabled
				|| flag == 7 && !GameSettings.grayscaleEnabled || flag == 8 && !GameSettings.shineEnabled
				|| flag == 5 && !GameSettings.additiveBlendEnabled || flag != 6
				|| GameSettings.multiplyBlendEnabled) {
		}
		if (b) {
			applyFeatureDefaults(flag);
		}
	}

	/**
	 * Draws part of an ARGB array with drawRGB after trimming it to the screen, moving the source
	 * offset along with the left and top edges. Trimming happens for the base target, or for any
	 * target when clipToGraphicsClip is on. A draw wholly off screen, or a clip wholly off screen,
	 * draws nothing. With resetTranslateForRgb, the translation is folded into x and y and
	 * restored before every return.
	 */
	public static final void drawPixelsClipped(Graphics g, int screenWidth, int screenHeight, int[] pixels,
			int scanLength, int srcX, int srcY, int x, int y, int width, int height,
			boolean hasTransparency) {
		int translateY;
		int translateX;
		if (GameSettings.resetTranslateForRgb) {
			translateX = g.getTranslateX();
			translateY = g.getTranslateY();
			g.translate(-translateX, -translateY);
			x += translateX;
			y += translateY;
		} else {
			translateY = 0;
			translateX = 0;
		}
		int offset = srcX + srcY * scanLength;
		int drawY;
		if (g != baseGraphics && !GameSettings.clipToGraphicsClip) {
			drawY = y;
		} else {
			if (x >= screenWidth || x + width <= 0 || y >= screenHeight || y + height <= 0) {
				if (GameSettings.resetTranslateForRgb) {
					g.translate(translateX, translateY);
				}
				return;
			}
			if (GameSettings.clipToGraphicsClip) {
				int clipX = getClipX();
				int clipY = getClipY();
				int clipWidth = getClipWidth();
				int clipHeight = getClipHeight();
				if (clipX >= screenWidth || clipX + clipWidth <= 0 || clipY >= screenHeight
						|| clipY + clipHeight <= 0) {
					if (GameSettings.resetTranslateForRgb) {
						g.translate(translateX, translateY);
					}
					return;
				}
			}
			// Left trim: for example, x = -5 with width 20 skips 5 source columns and draws 15 at
			// x = 0.
			if (x <= 0) {
				offset -= x;
				width += x;
				x = 0;
			}
			if (x + width >= screenWidth) {
				width = screenWidth - x;
			}
			if (y + height >= screenHeight) {
				height = screenHeight - y;
			}
			// Top trim moves the source offset down by whole rows of scanLength.
			if (y <= 0) {
				height += y;
				drawY = 0;
				offset -= y * scanLength;
			} else {
				drawY = y;
			}
		}
		// Moves the pixels from offset onward to the start of the same array, so the caller's
		// array is overwritten.
		if (GameSettings.compactRgbOffset && offset > 0) {
			int length = pixels.length;
			int dst = 0;
			while (offset < length) {
				pixels[dst] = pixels[offset];
				offset++;
				dst++;
			}
			offset = 0;
		}
		g.drawRGB(pixels, offset, scanLength, x, drawY, width, height, hasTransparency);
		if (GameSettings.resetTranslateForRgb) {
			g.translate(translateX, translateY);
		}
	}

	public static final void drawPixelsFull(Graphics g, int[] pixels, int scanLength,
			int srcX, int srcY, int x, int y, int width, int height,
			boolean hasTransparency) {
		drawPixelsClipped(g, getScreenWidth(), getScreenHeight(), pixels, scanLength,
				srcX, srcY, x, y, width, height, hasTransparency);
	}

	/**
	 * Draws width by height pixels at (x, y) by one of four routes: blit into ImageSet's target
	 * buffer, build an image and draw it, plain drawRGB, or the clipping path. The clipping path
	 * needs the offset split back into a source column and row, offset % scanLength and offset /
	 * scanLength.
	 */
	static final void drawPixelsRaw(Graphics g, int[] pixels, int offset,
			int scanLength, int x, int y, int width, int height,
			boolean hasTransparency) {
		if (GameSettings.blitToTargetBuffer && ImageSet.targetPixels != null) {
			ImageSet.blitPixels(ImageSet.targetPixels, ImageSet.targetWidth, ImageSet.targetHeight,
					x, y, pixels, width, height, hasTransparency);
		} else if (GameSettings.drawRgbViaImage) {
			g.drawImage(makeImage(pixels, width, height, hasTransparency), x, y, 0);
		} else if (!GameSettings.manualRgbClip && !GameSettings.forceManualRgbClip) {
			if (GameSettings.resetTranslateForRgb) {
				int viewportX = g.getTranslateX();
				int viewportY = g.getTranslateY();
				g.translate(-viewportX,
						-viewportY);
				g.drawRGB(pixels, offset, scanLength, x
						+ viewportX, y + viewportY, width,
						height, hasTransparency);
				g.translate(viewportX,
						viewportY);
			} else {
				g.drawRGB(pixels, offset, scanLength, x, y,
						width, height, hasTransparency);
			}
		} else {
			drawPixelsFull(g, pixels, scanLength, offset % scanLength,
					offset / scanLength, x, y, width, height, hasTransparency);
		}
	}

	/**
	 * With normalizeMagenta, every magenta pixel gets alpha 0 whatever alpha it was read with, so
	 * later code can compare the whole ARGB value against magenta.
	 */
	public static final void getRGBCopy(Image image, int[] pixels, int offset, int scanLength, int x,
			int y, int width, int height) {
		image.getRGB(pixels, offset, scanLength, x, y, width, height);
		if (GameSettings.normalizeMagenta) {
			for (int i = width * height + offset - 1; i >= offset; i--) {
				if ((pixels[i] & 16777215) == 16711935) {
					pixels[i] = 16711935;
				}
			}
		}
	}

	/**
	 * Reads an LZMA entry: a 13-byte header, then compressedSize - 13 bytes of data, leaving the
	 * output in decompressBuffer. Header byte 0 packs the bit counts; e.g. 93 gives pb 2 (93 /
	 * 45), lp 0 and lc 3. Bytes 5 to 8 give the output size, little-endian.
	 */
	private static void loadCompressed(InputStream stream, int compressedSize) {
		if (GameSettings.compressionEnabled) {
			byte[] headerBuffer = new byte[13];
			byte[] inputBuffer = new byte[compressedSize - 13];
			readFully(stream, headerBuffer, 0, 13);
			readFully(stream, inputBuffer, 0, compressedSize - 13);

			int[] properties = new int[5];

			for (int iter = 0; iter < 5; iter++) {
				properties[iter] = headerBuffer[iter] & 255;
			}
			int outputSize = 0;

			for (int iter = 0; iter < 4; iter++) {
				outputSize = ((headerBuffer[iter + 5] & 255) << (iter << 3)) + outputSize;
			}
			int props = properties[0];
			int posBits = props / 45;
			int remainder = props % 45;
			int literalPosBits = remainder / 9;
			int literalContextBits = remainder % 9;
			int probBufferSize = (768 << (literalContextBits + literalPosBits)) + 1846;
			decompressBuffer = new byte[outputSize];
			probs = new short[probBufferSize];
			// Passing twice the table length meets decompressLzma's size check.
			decompressLzma(probBufferSize * 2, literalContextBits, literalPosBits, posBits,
					inputBuffer, outputSize);
			// The decoder tables are dropped at once; only decompressBuffer stays, for the caller.
			probs = null;
			rangeData = null;
			collectGarbage();
		}
	}

	static void copyArray(Object source, int sourcePos, Object dest,
			int destPos, int length) {
		System.arraycopy(source, sourcePos, dest, destPos, length);
	}

	/**
	 * With recordChunkSize set, data is split across records key0, key1, and so on; e.g. 250 bytes
	 * at 100 per record gives 100, 100 and 50. Empty data then writes nothing, while the
	 * single-record path writes an empty record.
	 */
	static void saveRecords(String key, byte[] data) {
		if (GameSettings.recordChunkSize > 0) {
			int remaining = data.length;
			int offset = 0;
			int index = 0;
			while (remaining > 0) {
				writeRecord(key + index, data, offset,
						GameSettings.recordChunkSize < remaining ? GameSettings.recordChunkSize : remaining);
				offset += GameSettings.recordChunkSize;
				remaining -= GameSettings.recordChunkSize;
				index++;
			}
		} else {
			writeRecord(key, data, 0, data.length);
		}
	}

	/**
	 * Opens the store named key and writes the slice. When getValue() is positive, slot 1 is
	 * overwritten; otherwise save is called. The store is closed whether or not the write raised
	 * the GraphicsException, which is swallowed.
	 */
	private static void writeRecord(String key, byte[] data, int offset,
			int length) {
		try {
			openSaveStore(key);
			if (saveStore.getValue() > 0) {
				saveStore.saveSlot(1, data, offset, length);
			} else {
				saveStore.save(data, offset, length);
			}
		} catch (GraphicsException e) {
		}
		closeSaveStore();
	}

	/**
	 * Maps a key code to a game key index, in keyMapAlt2 when b is set and in keyMapAlt otherwise.
	 * An existing mapping for the code is replaced.
	 */
	public static void putFlagValue(boolean b, int key, int value) {
		Integer integer = new Integer(key);
		Hashtable table = b ? keyMapAlt2 : keyMapAlt;
		if ((Integer) table.get(integer) != null) {
			table.remove(integer);
		}
		table.put(integer, new Integer(value));
	}

	static void addDebugToFlag(boolean flag, String label) {
	}

	// saturating per-channel addition of the source pixels onto the buffer
	private static final void blendAdd(int[] image, int srcRow,
			int srcCol, int srcRowStep, int[] temp, int row, int rowStep,
			int rowEnd, int lastCol, int srcColStep) {
		// row only counts rows, stepping by rowStep until rowEnd. image is read from srcRow +
		// srcCol, stepping by srcColStep over lastCol + 1 columns, while temp is filled in order.
		// Channels are added in place without shifting, e.g. red 0xC0 + 0x60 passes 0xFF0000 and
		// is clamped. The result carries no alpha bits.
		int i = 0;
		while (row != rowEnd) {
			int offset = srcRow + srcCol;

			for (int j = lastCol; j >= 0; --j) {
				int argbImage = image[offset];
				int argbTemp = temp[i];
				int grnImage = argbImage & 65280;
				int bluImage = argbImage & 255;
				int grnTemp = argbTemp & 65280;
				int bluTemp = argbTemp & 255;
				int redSum = (argbImage & 16711680) + (argbTemp & 16711680);
				if (redSum > 16711680) {
					redSum = 16711680;
				}
				int grnSum = grnImage + grnTemp;
				if (grnSum > 65280) {
					grnSum = 65280;
				}
				int bluSum = bluImage + bluTemp;
				if (bluSum > 255) {
					bluSum = 255;
				}

				temp[i] = bluSum | (redSum | grnSum);
				offset += srcColStep;
				++i;
			}
			row += rowStep;
			srcRow += srcRowStep;
		}
	}

	// per-channel modulation of the buffer by the source pixels, clamped to 255
	private static final void blendMultiply(int[] image, int srcRow,
			int srcCol, int srcRowStep, int[] temp, int row, int rowStep,
			int rowEnd, int lastCol, int srcColStep) {
		// Each channel becomes dst + src * dst / 64, clamped to 255. Source 0 leaves dst unchanged
		// and 64 doubles it; e.g. dst 100 with src 64 gives 200. temp is the destination, and its
		// alpha is dropped.
		int i = 0;
		while (row != rowEnd) {
			int offset = srcRow + srcCol;

			for (int j = lastCol; j >= 0; --j) {
				int argbImage = image[offset];
				int argbTemp = temp[i];
				int grnImage = (argbImage & 65280) >> 8;
				int bluImage = argbImage & 255;
				int redTemp = (argbTemp & 16711680) >> 16;
				int grnTemp = (argbTemp & 65280) >> 8;
				int bluTemp = argbTemp & 255;
				int red = (((argbImage & 16711680) >> 16) * redTemp >> 6) + redTemp;
				if (red > 255) {
					red = 255;
				}
				int green = (grnImage * grnTemp >> 6) + grnTemp;
				if (green > 255) {
					green = 255;
				}
				int blue = (bluImage * bluTemp >> 6) + bluTemp;
				if (blue > 255) {
					blue = 255;
				}

				temp[i] = blue | (red << 16 | green << 8);
				offset += srcColStep;
				++i;
			}
			row += rowStep;
			srcRow += srcRowStep;
		}
	}

	/**
	 * The XOR has its top bit set only when the signs differ; zero counts as positive.
	 */
	static final boolean sameSign(long valA, long valB) {
		return (valA ^ valB) >= 0L;
	}

	/**
	 * Copies the image's pixels into ImageSet's pixel buffer, then runs them through
	 * drawPixelsFromArray.
	 */
	static final int[] drawPixelsFromImage(Graphics g, Image image,
			int x, int y, int width, int height,
			int transform, boolean gradientMode, boolean keepAlpha) {
		int[] pix = ImageSet.getPixelBuffer(null);
		GameEngine.getRGBCopy(image, pix, 0, width, 0, 0, width,
				height);
		return GameEngine.drawPixelsFromArray(g, pix, x,
				y, width, height, transform, gradientMode, keepAlpha);
	}

	/**
	 * Applies one pixel filter, chosen by priority: flag 11 (scale), 10 (alpha), 7 (gray), 8
	 * (shine), then 5 or 6 (add or multiply blend). The first set flag is the one chosen; if its
	 * setting is off, nothing is done. Returns null when nothing applies or the filter drew
	 * itself. Otherwise it returns a buffer for the caller to draw, sized filterWidth by
	 * filterHeight and using alpha when filterAlpha is true.
	 */
	static final int[] drawPixelsFromArray(Graphics g, int[] pixels, int x,
			int y, int srcWidth, int srcHeight, int transform,
			boolean gradientMode, boolean keepAlpha) {
		filterAlpha = gradientMode;
		filterWidth = srcWidth;
		filterHeight = srcHeight;

		int[] transformedPixels;
		// Flags 7, 8, 10 and 11 (mask 0xd80) need the pixels in their final orientation first.
		// Transform bit 4 swaps width and height.
		if ((filterMask & 0xd80) != 0) {
			if ((transform & 4) != 0) {
				filterWidth = srcHeight;
				filterHeight = srcWidth;
				srcWidth = filterWidth;
				srcHeight = filterHeight;
			}

			transformedPixels = ImageSet.transformPixels(pixels, srcWidth, srcHeight, transform);
		} else {
			transformedPixels = pixels;
		}

		int[] tempBuffer;
		// allocateFilterBuffer gives each call its own buffer; otherwise the shared pixel buffer
		// is reused, so the result is overwritten by the next filter call.
		if (GameSettings.allocateFilterBuffer) {
			tempBuffer = new int[srcWidth * srcHeight];
		} else {
			tempBuffer = ImageSet.getPixelBuffer(transformedPixels);
		}

		if ((filterMask & 2048) != 0) {
			if (GameSettings.scaleEffectEnabled) {
				// Parameter [0] of each filter can force keepAlpha off (1) or on (2).
				boolean keep = chooseFlag(keepAlpha, filterParams[11][0]);
				return filterParams[11][1] == 100 && filterParams[11][2] == -1 ? transformedPixels
						: GameEngine.drawPixelsWithFilter(g, transformedPixels,
								tempBuffer, x, y, srcWidth,
								srcHeight, filterParams[11][1], filterParams[11][2], gradientMode, keep);
			}
		} else if ((filterMask & 1024) != 0) {
			if (GameSettings.alphaFadeEnabled) {
				boolean keep = chooseFlag(keepAlpha, filterParams[10][0]);
				return alphaFilter(transformedPixels, tempBuffer, srcWidth
						* srcHeight, filterParams[10][1], gradientMode, keep);
			}
		} else if ((filterMask & 128) != 0) {
			if (GameSettings.grayscaleEnabled) {
				boolean keep = chooseFlag(keepAlpha, filterParams[7][0]);
				return blendFilter(transformedPixels, tempBuffer, srcWidth
						* srcHeight, filterParams[7][2], filterParams[7][1], gradientMode, keep);
			}
		} else if ((filterMask & 256) != 0) {
			if (GameSettings.shineEnabled) {
				return drawShineFilter(g, transformedPixels,
						tempBuffer, x, y, srcWidth, srcHeight,
						transform, chooseFlag(keepAlpha, filterParams[8][0]));
			}
		} else if ((filterMask & 32) != 0) {
			if (GameSettings.additiveBlendEnabled) {
				return drawBlendFilter(g, transformedPixels,
						tempBuffer, x, y, srcWidth, srcHeight,
						transform, (filterMask & 32) != 0, (filterMask & 64) != 0, true);
			}
		} else if ((filterMask & 64) != 0 && GameSettings.multiplyBlendEnabled) {
			return drawBlendFilter(g, transformedPixels,
					tempBuffer, x, y, srcWidth, srcHeight,
					transform, (filterMask & 32) != 0, (filterMask & 64) != 0, true);
		}

		return null;
	}

	// draws the pixels scaled by a percentage, one buffer of rows at a time
	private static final int[] drawPixelsWithFilter(Graphics g, int[] pixels,
			int[] temp, int x, int y, int srcWidth, int srcHeight,
			int percent, int alpha, boolean gradientMode, boolean keepAlpha) {
		// Nearest-neighbour scaling by percent, adding one to each size; e.g. 40 by 20 at 50%
		// gives 21 by 11. Rows are built in temp and drawn in blocks of temp.length / dstWidth
		// rows, so temp must hold at least one row. A negative alpha keeps the pixels as they are.
		// Otherwise alpha replaces their alpha (with magenta keyed out in gradientMode), or, with
		// keepAlpha, scales each pixel's own alpha by alpha / 256. Source indices past the array
		// give 0.
		int arraySize = pixels.length;
		int dstWidth = srcWidth * percent / 100 + 1;
		int dstHeight = percent * srcHeight / 100 + 1;
		int rowsPerBlock = temp.length / dstWidth;
		int rowsLeft;
		if (alpha < 0) {
			int tempOffset = 0;
			rowsLeft = rowsPerBlock;

			for (int row = 0; row < dstHeight; ++row) {
				int srcRow = scaleValue(row, srcHeight, dstHeight) * srcWidth;

				for (int col = 0; col < dstWidth; ++col) {
					int src = scaleValue(col, srcWidth, dstWidth) + srcRow;
					if (src < arraySize) {
						temp[tempOffset++] = pixels[src];
					} else {
						temp[tempOffset++] = 0;
					}
				}

				if (--rowsLeft == 0) {
					drawPixelsRows(g, temp, 0, dstWidth, x,
							y, dstWidth, rowsPerBlock, gradientMode);
					y += rowsPerBlock;
					tempOffset = 0;
					rowsLeft = rowsPerBlock;
				}
			}
		} else if (!keepAlpha && !gradientMode) {
			gradientMode = true;
			int alphaBits = alpha << 24;
			int tempOffset = 0;
			rowsLeft = rowsPerBlock;

			for (int row = 0; row < dstHeight; ++row) {
				int srcRow = scaleValue(row, srcHeight, dstHeight) * srcWidth;

				for (int col = 0; col < dstWidth; ++col) {
					int src = scaleValue(col, srcWidth, dstWidth) + srcRow;
					if (src < arraySize) {
						temp[tempOffset++] = pixels[src] & 16777215 | alphaBits;
					} else {
						temp[tempOffset++] = 0;
					}
				}

				if (--rowsLeft == 0) {
					drawPixelsRows(g, temp, 0, dstWidth, x,
							y, dstWidth, rowsPerBlock, true);
					y += rowsPerBlock;
					tempOffset = 0;
					rowsLeft = rowsPerBlock;
				}
			}
		} else if (!keepAlpha && gradientMode) {
			gradientMode = true;
			int alphaBits = alpha << 24;
			int tempOffset = 0;
			rowsLeft = rowsPerBlock;

			for (int row = 0; row < dstHeight; ++row) {
				int srcRow = scaleValue(row, srcHeight, dstHeight) * srcWidth;

				for (int col = 0; col < dstWidth; ++col) {
					int src = scaleValue(col, srcWidth, dstWidth) + srcRow;
					if (src < arraySize) {
						int pixel = pixels[src] & 16777215;
						if (pixel != 16711935) {
							temp[tempOffset++] = pixel | alphaBits;
						} else {
							temp[tempOffset++] = 0;
						}
					} else {
						temp[tempOffset++] = 0;
					}
				}

				if (--rowsLeft == 0) {
					drawPixelsRows(g, temp, 0, dstWidth, x,
							y, dstWidth, rowsPerBlock, true);
					y += rowsPerBlock;
					tempOffset = 0;
					rowsLeft = rowsPerBlock;
				}
			}
		} else {
			gradientMode = true;
			int tempOffset = 0;
			rowsLeft = rowsPerBlock;

			for (int row = 0; row < dstHeight; ++row) {
				int srcRow = scaleValue(row, srcHeight, dstHeight) * srcWidth;

				for (int col = 0; col < dstWidth; ++col) {
					int src = scaleValue(col, srcWidth, dstWidth) + srcRow;
					if (src < arraySize) {
						int scaledAlpha = ((pixels[src] >> 24 & 255) * alpha >> 8 & 255) << 24;
						temp[tempOffset++] = pixels[src] & 16777215 | scaledAlpha;
					} else {
						temp[tempOffset++] = 0;
					}
				}

				if (--rowsLeft == 0) {
					drawPixelsRows(g, temp, 0, dstWidth, x,
							y, dstWidth, rowsPerBlock, true);
					y += rowsPerBlock;
					tempOffset = 0;
					rowsLeft = rowsPerBlock;
				}
			}
		}

		// Draws the rows left in the last, partly filled block.
		if (rowsLeft != rowsPerBlock) {
			drawPixelsRows(g, temp, 0, dstWidth, x, y,
					dstWidth, rowsPerBlock - rowsLeft, gradientMode);
		}

		return null;
	}

	// draws the pixels, then builds a vertical light band over their opaque part
	private static final int[] drawShineFilter(Graphics g, int[] pixels,
			int[] temp, int x, int y, int width, int height,
			int transform, boolean reverseMask) {
		// Parameters from filterParams[8]: [1] the band start column; [2] band width; [3] RGB
		// tint; [4] non-zero to treat [1] as the x position of the band centre; [5] fade precision
		// in bits. The source is drawn first. temp then receives a tint layer whose alpha peaks at
		// the band centre and falls off linearly, only over source pixels that are not fully
		// transparent.
		if (GameSettings.shineEnabled) {
			int offset = filterParams[8][1];
			int bandWidth = filterParams[8][2];
			int baseTint = filterParams[8][3] & 16777215;
			int fadeSteps = filterParams[8][5];
			int stepRange = (1 << fadeSteps) - 1;
			if (filterParams[8][4] != 0) {
				offset = offset - x - (bandWidth >> 1);
			}

			drawPixelsRows(g, pixels, 0, width, x, y,
					width, height, true);
			if (!reverseMask) {
				int index = 0;

				for (int row = 0; row < height; ++row) {
					for (int col = 0; col < width; ++col) {
						int alpha = 0;
						if (col > offset && col < offset + bandWidth
								&& (pixels[index] & -16777216) != 0) {
							int distance = col - ((bandWidth >> 1) + offset);
							if (distance < 0) {
								distance = -distance;
							}

							// For example, with width 40 and 8 bits: distance 0 gives 255,
							// distance 10 gives 255 - 2559 / 20 = 128, and distance 19 gives 12.
							alpha = stepRange - ((distance << fadeSteps) - 1)
									/ (bandWidth >> 1);
						}

						temp[index] = (alpha & 255) << 24 | baseTint;
						++index;
					}
				}
			} else {
				int index = 0;

				for (int row = 0; row < height; ++row) {
					for (int col = 0; col < width; ++col) {
						int alpha = 0;
						if (col > offset && col < offset + bandWidth
								&& (pixels[index] & -16777216) != 0) {
							int distance = col - ((bandWidth >> 1) + offset);
							if (distance < 0) {
								distance = -distance;
							}

							alpha = stepRange - (distance << fadeSteps)
									/ (bandWidth >> 1);
						}

						// Reverse mode also scales the shine by the source pixel's alpha / 256,
						// and its fall-off has no -1 term.
						temp[index] = (alpha * (pixels[index] >> 24 & 255) >> 8 & 255) << 24
								| baseTint;
						++index;
					}
				}
			}

			filterAlpha = true;
			return temp;
		} else {
			return null;
		}
	}

	/**
	 * Blends the source pixels onto what is already drawn. It reads the destination from
	 * filterImage into temp for the part inside the clip, spreads that into full-row layout, then
	 * adds and/or multiplies the source in, walking the source in the order transform asks (bit 4
	 * swaps axes, bits 1 and 2 reverse the walk). Returns temp, sized rowLength by height with
	 * filterAlpha false, or the source unchanged when nothing is visible.
	 */
	static final int[] drawBlendFilter(Graphics g, int[] pixels, int[] temp,
			int x, int y, int width, int height,
			int transform, boolean additive, boolean multiply, boolean captureFirst) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int rowLength;
		if ((transform & 4) != 0) {
			rowLength = height;
			height = width;
		} else {
			rowLength = width;
		}

		// Trims the right and bottom edges against the clip. Left and top trims below replace the
		// width and height with the parts past the clip start.
		int visibleHeight = (y + height > clipY + clipH) ? (clipY + clipH - y)
				: height;
		int visibleWidth = (x + rowLength > clipX + clipW) ? (clipX + clipW - x)
				: rowLength;

		int skipX;
		if (x < clipX) {
			skipX = clipX - x;
			x = 0;
			visibleWidth = rowLength - skipX;
		} else {
			skipX = 0;
		}

		int skipY;
		if (y < clipY) {
			skipY = clipY - y;
			visibleHeight = height - skipY;
			y = 0;
		} else {
			skipY = 0;
		}

		if (rowLength > 0 && visibleWidth > 0) {
			if (height > 0 && visibleHeight > 0) {
				if (captureFirst) {
					captureFilterImage(temp, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
				}

				if (visibleWidth != rowLength || visibleHeight != height) {
					// Rows are moved last to first because each destination index is at or past
					// its source index, so no row is overwritten before it moves.
					for (int row = visibleHeight - 1; row >= 0; --row) {
						System.arraycopy(temp, row * visibleWidth, temp,
								(row + skipY) * rowLength + skipX, visibleWidth);
					}
				}

				int rowEnd;
				int rowStep;
				int rowStart;
				int lastCol = rowLength - 1;
				int colStep;
				int colStart;
				if ((transform & 4) != 0) {
					if ((transform & 1) != 0) {
						rowEnd = -1;
						rowStep = -1;
						rowStart = height - 1;
					} else {
						rowEnd = height;
						rowStep = 1;
						rowStart = 0;
					}

					// With swapped axes, one step along an output row moves a whole source row of
					// height pixels.
					colStep = -height;
					colStart = (rowLength - 1) * height;
					if ((transform & 2) != 0) {
						colStep = height;
						colStart = 0;
					}

					if (additive) {
						blendAdd(pixels, rowStart, colStart, rowStep, temp,
								rowStart, rowStep, rowEnd, lastCol, colStep);
					}

					if (multiply) {
						blendMultiply(pixels, rowStart, colStart, rowStep, temp,
								rowStart, rowStep, rowEnd, lastCol, colStep);
					}
				} else {
					if ((transform & 2) != 0) {
						rowEnd = -1;
						rowStep = -1;
						rowStart = height - 1;
					} else {
						rowEnd = height;
						rowStep = 1;
						rowStart = 0;
					}

					if ((transform & 1) != 0) {
						colStep = -1;
						colStart = rowLength - 1;
					} else {
						colStep = 1;
						colStart = 0;
					}

					int srcRowStep = rowStep * width;
					int srcRowStart = rowStart * width;
					if (additive) {
						blendAdd(pixels, srcRowStart, colStart, srcRowStep, temp,
								rowStart, rowStep, rowEnd, lastCol, colStep);
					}

					if (multiply) {
						blendMultiply(pixels, srcRowStart, colStart, srcRowStep, temp,
								rowStart, rowStep, rowEnd, lastCol, colStep);
					}
				}

				GameEngine.filterWidth = rowLength;
				GameEngine.filterHeight = height;
				filterAlpha = false;
				return temp;
			} else {
				return pixels;
			}
		} else {
			return pixels;
		}
	}

	// grayscale from the red channel, optionally blended back towards the original colours
	private static final int[] blendFilter(int[] pixels, int[] temp, int length,
			int amount, int maskValue, boolean hasAlpha, boolean reverseMask) {
		// Gray comes from the red channel alone. With a negative maskValue, alpha and red are
		// kept: amount 0 or less gives pure gray, 255 or more returns the source, and in between
		// green and blue move from gray toward their own values by amount / 256; e.g. red 200,
		// green 100, amount 128 gives green 150. With maskValue 0 or more, the output is gray with
		// alpha maskValue, or with the source alpha scaled by maskValue / 256 in reverseMask mode.
		if (maskValue < 0) {
			if (amount <= 0) {
				while (length != 0) {
					--length;
					int pixel = pixels[length];
					int comp = (pixel & 16711680) >> 16 & 255;
					temp[length] = pixel & ~0xffff | comp << 8 | comp;
				}
			} else {
				if (amount >= 255) {
					return pixels;
				}

				while (length != 0) {
					--length;
					int pixel = pixels[length];
					int comp = (pixel & 16711680) >> 16 & 255;
					temp[length] = pixel & ~0xffff;
					temp[length] = (((((pixel & 65280) >> 8 & 255) - comp)
							* amount >> 8) + comp & 255) << 8 | temp[length];
					temp[length] = (((pixel & 255) - comp) * amount >> 8)
							+ comp & 255 | temp[length];
				}
			}
		} else {
			filterAlpha = true;
			if (reverseMask) {
				while (length != 0) {
					--length;
					int comp = (pixels[length] & 16711680) >> 16 & 255;
					temp[length] = comp | (((pixels[length] >> 24 & 255) * maskValue >> 8 & 255) << 24
							| comp << 16 | comp << 8);
				}
			} else if (hasAlpha) {
				int alphaBits = maskValue << 24;

				while (length != 0) {
					--length;
					int pixel = pixels[length];
					// Only pure magenta (red and blue at 255, green at 0) is treated as the
					// transparent key.
					if ((pixel & 16777215) != 16711935) {
						int comp = (pixel & 16711680) >> 16 & 255;
						temp[length] = comp | (comp << 16 | alphaBits | comp << 8);
					} else {
						temp[length] = 0;
					}
				}
			} else {
				int alphaBits = maskValue << 24;

				while (length != 0) {
					--length;
					int comp = (pixels[length] & 16711680) >> 16 & 255;
					temp[length] = comp | (comp << 16 | alphaBits | comp << 8);
				}
			}
		}

		return temp;
	}

	/**
	 * Sets the alpha of each pixel to baseTint clamped to 0..255 (e.g. 300 becomes 255 and -5
	 * becomes 0), keeping the RGB. preserveAlpha instead scales each pixel's own alpha by that
	 * level / 256, and hasAlpha makes magenta pixels fully transparent. The result is marked as
	 * needing alpha.
	 */
	private static final int[] alphaFilter(int[] pixels, int[] temp, int length,
			int baseTint, boolean hasAlpha, boolean preserveAlpha) {
		int maxTint = 255;
		if (baseTint < 0) {
			maxTint = 0;
		} else if (baseTint <= 255) {
			maxTint = baseTint;
		}

		int level = maxTint & 255;

		if (preserveAlpha) {
			while (length > 0) {
				--length;
				temp[length] = ((pixels[length] >> 24 & 255) * level >> 8 & 255) << 24
						| pixels[length] & 16777215;
			}
		} else if (hasAlpha) {
			int alphaBits = level << 24;

			while (length > 0) {
				--length;
				if ((pixels[length] & 16777215) != 16711935) {
					temp[length] = pixels[length] & 16777215 | alphaBits;
				} else {
					temp[length] = 0;
				}
			}
		} else {
			int alphaBits = level << 24;

			while (length > 0) {
				--length;
				temp[length] = pixels[length] & 16777215 | alphaBits;
			}
		}

		filterAlpha = true;
		return temp;
	}

	/**
	 * For max > min, returns a value from min to max - 1 using the absolute value of a random int;
	 * e.g. (3, 7) gives rnd % 4 + 3, one of 3 to 6. Equal bounds return that value. random must be
	 * seeded first.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int rnd = random.nextInt();
			if (rnd < 0) {
				rnd *= -1;
			}

			max = rnd % (max - min) + min;
		}

		return max;
	}

	/**
	 * Product of two fixed-point values, rounded by adding half a unit before the shift; the long
	 * keeps the intermediate from overflowing. With 8 fraction bits, 1.5 times 2 is (384 * 512 +
	 * 128) >> 8 = 768, i.e. 3.0.
	 */
	static int mulFixed(int a, int b) {
		return (int) ((a * (long) b + (fixedOne >> 1)) >> GameSettings.fixedBits);
	}

	/**
	 * Fixed-point quotient rounded to nearest: the dividend gets one extra bit, and adding 1 then
	 * halving rounds. With 8 fraction bits, 1.0 / 2.0 is ((256 << 9) / 512 + 1) >> 1 = 128, i.e.
	 * 0.5. A zero b throws ArithmeticException.
	 */
	static int divFixed(int a, int b) {
		return (int) ((((long) a << GameSettings.fixedBits) << 1) / b + 1) >> 1;
	}

	static final int maxInt(int a, int b) {
		return Math.max(a, b);
	}

	static final int minInt(int a, int b) {
		return Math.min(a, b);
	}

	/**
	 * Decodes numBits bits, high bit first, through a tree of probabilities at base + node, with
	 * the node starting at 1. Subtracting the leading 1 gives 0 to 2^numBits - 1.
	 */
	private static int decodeBitTreeBits(int base, int numBits) {
		int symbol = 1;
		for (int i = numBits; i > 0; i--) {
			symbol = decodeBit(symbol + base) + (symbol << 1);
		}
		return symbol - (1 << numBits);
	}

	/**
	 * LZMA length coder at base. Choice bit 0 picks the low tree (3 bits per posState at base +
	 * 2). Choice bit 1 picks the mid tree (3 bits at base + 130, plus 8). Otherwise the high tree
	 * is used (8 bits at base + 258, plus 16). The result is 0..271.
	 */
	private static int decodeRepLength(int base, int posState) {
		return decodeBit(base + 0) == 0 ? decodeBitTreeBits(base + 2 + (posState << 3), 3)
				: decodeBit(base + 1) == 0 ? decodeBitTreeBits(base + 130 + (posState << 3), 3) + 8
						: decodeBitTreeBits(base + 258, 8) + 16;
	}

	/**
	 * Bits come low first, so bit i lands at position i while the tree index still grows from the
	 * root.
	 */
	private static int decodeReverse(int base, int numBits) {
		int result = 0;
		int index = 1;
		for (int i = 0; i < numBits; i++) {
			int bit = decodeBit(base + index);
			index = (index << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	static final int getFilterParam(int i, int i1) {
		return filterParams[i][i1];
	}

	/**
	 * Counts only bytes actually read; end of stream returns -1 and is not counted.
	 */
	static int readUnsignedByte(InputStream stream) throws IOException {
		int read = stream.read();
		if (read >= 0) {
			bytesRead++;
		}
		return read;
	}

	/**
	 * forceRgbAlpha makes every image keep alpha regardless of the argument.
	 */
	static final Image makeImage(int[] pixels, int width, int height, boolean alpha) {
		return GameSettings.forceRgbAlpha ? Image.createRgbImage(pixels, width, height, true)
				: Image.createRgbImage(pixels, width, height, alpha);
	}

	// point on a quadratic curve; t is fixed-point, result in curveX/curveY
	static void bezierPoint(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
		// Weights (1 - t)^2, 2(1 - t)t and t^2 in squared fixed-point scale. t runs from 0 to
		// fixedOne, giving (x0, y0) at 0 and (x2, y2) at fixedOne. With 8 fraction bits, t = 128
		// weights the three points 1/4, 1/2 and 1/4.
		int tSquared = t * t;
		int inverse = fixedOne - t;
		int inverseSquared = inverse * inverse;
		int cross = inverse * t;
		curveX = weightedAverage(x0, x1, x2, cross, inverseSquared, tSquared);
		curveY = weightedAverage(y0, y1, y2, cross, inverseSquared, tSquared);
	}

	/**
	 * Clears a flag's bit, its effectMask copy for flags 0 to 4, and, for flag 1, the running
	 * marker. With effect0Enabled, flag 0 is treated differently unless filterParams[0][3] is 3:
	 * its bit stays set and that parameter is raised to at least 2. With b set, defaults are
	 * reapplied.
	 */
	static final void disableFlag(int flag, boolean b) {
		if (GameSettings.effect0Enabled && flag == 0 && filterParams[0][3] != 3) {
			if (filterParams[0][3] < 2) {
				filterParams[0][3] = 2;
			}
		} else {
			GameEngine.filterMask &= ~(1 << flag);
			if ((1 << flag & 31) != 0) {
				clearFeatureFlag(flag);
			}
			if (GameSettings.effect1Enabled && flag == 1) {
				effect1Running = false;
			}
		}
		if (b) {
			applyFeatureDefaults(flag);
		}
	}

	/**
	 * Creates the generator on first use; later calls reseed it, so the same seed repeats the same
	 * sequence.
	 */
	static void seedRandom(long seed) {
		if (random == null) {
			random = new Random(seed);
		} else {
			random.setSeed(seed);
		}
	}

	private static final void drawPixelsRows(Graphics g, int[] pixels,
			int offset, int scanLength, int x, int y, int width,
			int numRows, boolean hasMagenta) {

		drawPixelsRaw(g, pixels, offset, scanLength, x, y, width,
				numRows, hasMagenta);
	}

	/**
	 * Exceptions while drawing are swallowed, so a failed draw just leaves the image out of the
	 * frame.
	 */
	static final void drawImageSafe(Image img, int x, int y, int anchor) {
		try {
			GameEngine.graphics.drawImage(img, x, y, anchor);
		} catch (Exception e) {
		}
	}

	static final void drawImageRegionSafe(Image image, int x, int y, int width,
			int height, int transform, int dstX, int dstY, int anchor) {
		// Trims the source rectangle to the image, e.g. x = -3 with width 10 becomes x 0, width 7,
		// and skips the draw when nothing is left. The destination point is not moved to follow a
		// left or top trim.
		if (GameSettings.clampDrawRegion) {
			if (x < 0) {
				width += x;
				x = 0;
			}

			if (x + width >= image.getWidth()) {
				width += image.getWidth() - (x + width);
			}

			if (y < 0) {
				height += y;
				y = 0;
			}

			if (y + height >= image.getHeight()) {
				height += image.getHeight() - (y + height);
			}

			if (height <= 0 || width <= 0) {
				return;
			}
		}

		try {
			if (GameSettings.drawRegionViaImage) {
				Image newImage = Image.createSubImage(image, x, y, width, height,
						transform);
				GameEngine.graphics.drawImage(newImage, dstX, dstY, anchor);
			} else {
				GameEngine.graphics.drawImageRegion(image, x, y, width, height,
						transform, dstX, dstY, anchor);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Loads the string table stored as pack entry resourceId of fileName. Earlier strings are
	 * released first (only that id's chunk in chunked mode, otherwise all). The entry is then
	 * located, read from the stream or from its decompressed bytes, and the pack stream closed.
	 * With cacheStrings, every string is decoded at once and the raw bytes dropped. In chunked
	 * mode, the chunk number read from the entry is recorded in chunkSlots[resourceId].
	 */
	static void openDataFileIndexed(String fileName, int resourceId) {
		if (GameSettings.chunkedStrings) {
			releaseChunk(resourceId);
		} else {
			unloadStrings();
		}

		openPack(fileName);
		findResourceIndex(resourceId);
		if (GameSettings.chunkedStrings) {
			if (chunkSlots == null) {
				chunkSlots = new int[GameSettings.stringChunkCount];

				for (int i = 0; i < GameSettings.stringChunkCount; ++i) {
					chunkSlots[i] = -1;
				}

				chunkStringData = new byte[GameSettings.stringChunkCount][];
				chunkStringOffsets = new int[GameSettings.stringChunkCount][];
				chunkStringCounts = new int[GameSettings.stringChunkCount];
				if (GameSettings.cacheStrings) {
					chunkStringCache = new String[GameSettings.stringChunkCount][];
				}
			}

			if (GameSettings.compressionEnabled && compressedChunk) {
				// readResourceBytes locates the entry again; the second seek reopens the stream
				// and skips from the start, so the repeated lookup still lands on the entry.
				byte[] buffer = readResourceBytes(resourceId);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				chunkSlots[resourceId] = loadChunk(bais);
			} else {
				chunkSlots[resourceId] = loadChunk(dataStream);
			}

			closeDataStream();
			if (GameSettings.cacheStrings) {
				loadChunkStrings(chunkSlots[resourceId]);
			}
		} else {
			if (GameSettings.compressionEnabled && compressedChunk) {
				byte[] buffer = readResourceBytes(resourceId);
				loadChunk(new ByteArrayInputStream(buffer));
			} else {
				loadChunk(dataStream);
			}

			closeDataStream();
			if (GameSettings.cacheStrings) {
				loadAllStrings();
			}
		}
	}

	/**
	 * Loads the int[] sine and cosine tables from the given pack entries; a negative id clears
	 * that table. The cast throws if the entry is not an int array.
	 */
	static void openDataFileSimple(String resourceName, int sinId, int cosId) {
		openPack(resourceName);
		if (sinId >= 0) {
			sinTable = (int[]) readResourceObject(sinId);
		} else {
			sinTable = null;
		}

		if (cosId >= 0) {
			cosTable = (int[]) readResourceObject(cosId);
		} else {
			cosTable = null;
		}

		closeDataStream();
	}

	static final void drawStringSafe(String str, int x, int y, int anchor) {
		// Only the position is scaled; errors while drawing are swallowed.
		anchor = adjustFlags(anchor);
		if (GameSettings.scaleCoordinates && ImageSet.scalingEnabled) {
			x = ImageSet.scaleX(x);
			y = ImageSet.scaleY(y);
		}

		try {
			GameEngine.graphics.drawString(str, x, y, anchor);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the given area of filterImage into pixels so blends can combine with what is already
	 * drawn. With filtersEnabled off, pixels are left as they are.
	 */
	private static final void captureFilterImage(int[] pixels, int offset, int scanLength,
			int x, int y, int width, int height) {
		if (filtersEnabled) {
			getRGBCopy(filterImage, pixels, offset, scanLength, x, y, width, height);
		}
	}

	// fades the alpha of opaque pixels along a direction (4/8 horizontal, 16/32 vertical)
	static final void applyGradientAlpha(int[] pixels, int width, int height, int direction,
			int alphaA, int alphaB, int marginA, int marginB) {
		// Replaces the alpha of each pixel that is not fully transparent, stepping it linearly
		// across the image. Direction 4 or 16 puts alphaA at the right or bottom edge and alphaB
		// at the opposite one; 8 or 32 reverse this, and other directions change nothing. Negative
		// margins are percentages of the width or height, e.g. -10 on 200 columns gives 20. Alpha
		// is held in 16.16 fixed point and changes only while the column or row lies between the
		// margins.
		if (direction != 32 && direction != 16) {
			if (direction == 4 || direction == 8) {
				if (marginA < 0) {
					marginA = -marginA;
					marginA = marginA * width / 100;
				}
				if (marginB < 0) {
					marginB = -marginB;
					marginB = marginB * width / 100;
				}
				int startMargin;
				int startAlpha;
				if (direction == 8) {
					startMargin = marginA;
					startAlpha = alphaB;
					alphaB = alphaA;
				} else {
					startMargin = marginB;
					startAlpha = alphaA;
					marginB = marginA;
				}
				int steps = width - 1 - (marginB - 1 < 0 ? 0 : marginB - 1)
						- (startMargin - 1 < 0 ? 0 : startMargin - 1);
				int endColumn = width - marginB;
				int alphaStep = steps == 0 ? 0 : (alphaB - startAlpha << 16) / steps;
				int alphaFixed = startAlpha << 16;
				// Takes the integer part of the 16.16 alpha into bits 24..31; e.g. 200 << 16
				// becomes 200 << 24.
				int alphaBits = alphaFixed << 8 & ~0xffffff;
				int index = height * width;
				int column = width;
				while (column > 0) {
					column--;
					index--;
					// Walks one column from bottom to top, a whole row width apart each step.
					for (int p = index; p >= 0; p -= width) {
						if ((pixels[p] & ~0xffffff) != 0) {
							pixels[p] = pixels[p] & 0xffffff | alphaBits;
						}
					}
					if (column >= startMargin && column <= endColumn) {
						alphaFixed += alphaStep;
						alphaBits = alphaFixed << 8 & ~0xffffff;
					}
				}
			}
		} else {
			if (marginA < 0) {
				marginA = -marginA;
				marginA = marginA * height / 100;
			}
			if (marginB < 0) {
				marginB = -marginB;
				marginB = marginB * height / 100;
			}
			int startMargin;
			int startAlpha;
			if (direction == 32) {
				startMargin = marginA;
				startAlpha = alphaB;
				alphaB = alphaA;
			} else {
				startMargin = marginB;
				startAlpha = alphaA;
				marginB = marginA;
			}
			int steps = height - 1 - (marginB - 1 < 0 ? 0 : marginB - 1)
					- (startMargin - 1 < 0 ? 0 : startMargin - 1);
			int endRow = height - marginB;
			int alphaStep = steps == 0 ? 0 : (alphaB - startAlpha << 16) / steps;
			int alphaFixed = startAlpha << 16;
			int alphaBits = alphaFixed << 8 & ~0xffffff;
			int index = width * height;
			while (height > 0) {
				height--;
				int column = width;
				while (column > 0) {
					column--;
					index--;
					if ((pixels[index] & ~0xffffff) != 0) {
						pixels[index] = pixels[index] & 0xffffff | alphaBits;
					}
				}
				if (height >= startMargin && height <= endRow) {
					alphaFixed += alphaStep;
					alphaBits = alphaFixed << 8 & ~0xffffff;
				}
			}
		}
	}

	// 1 forces false, 2 forces true, anything else keeps the given value
	private static final boolean chooseFlag(boolean value, int mode) {
		return mode == 1 ? false : mode == 2 ? true : value;
	}

	/**
	 * Little-endian: low byte first.
	 */
	static int readUnsignedShort(InputStream stream) throws IOException {
		return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8;
	}

	/**
	 * Fills the rectangle with one line per column (direction 4 right to left, 8 left to right) or
	 * per row (16 bottom up, 32 top down), starting at fromColor and stepping each channel in
	 * 16.16 fixed point toward toColor. For example, red 0 to 255 over 255 columns steps exactly
	 * one level per line. The span must be non-zero for the chosen direction, or the step division
	 * throws; any other direction draws nothing.
	 */
	public static void fillGradient(int x, int y, int width, int height, int fromColor,
			int toColor, int direction) {
		int red = fromColor >> 16 & 0xff;
		int green = fromColor >> 8 & 0xff;
		int blue = fromColor >> 0 & 0xff;
		int redDelta = (toColor >> 16 & 0xff) - red;
		int greenDelta = (toColor >> 8 & 0xff) - green;
		int blueDelta = (toColor >> 0 & 0xff) - blue;
		int right = width + x;
		int bottom = height + y;
		int redFixed = red << 16;
		int greenFixed = green << 16;
		int blueFixed = blue << 16;
		if (direction == 4) {
			int span = right - x;
			int redStep = (redDelta << 16) / span;
			int greenStep = (greenDelta << 16) / span;
			int blueStep = (blueDelta << 16) / span;
			for (int lineX = right - 1; lineX >= x; lineX--) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineSafe(lineX, y, lineX, bottom);
				redFixed += redStep;
				greenFixed += greenStep;
				blueFixed += blueStep;
			}
		} else if (direction == 8) {
			int span = right - x;
			int redStep = (redDelta << 16) / span;
			int greenStep = (greenDelta << 16) / span;
			int blueStep = (blueDelta << 16) / span;
			for (; x < right; x++) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineSafe(x, y, x, bottom);
				redFixed += redStep;
				greenFixed += greenStep;
				blueFixed += blueStep;
			}
		} else if (direction == 16) {
			int span = bottom - y;
			int redStep = (redDelta << 16) / span;
			int greenStep = (greenDelta << 16) / span;
			int blueStep = (blueDelta << 16) / span;
			for (int lineY = bottom - 1; lineY >= y; lineY--) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineSafe(x, lineY, right, lineY);
				redFixed += redStep;
				greenFixed += greenStep;
				blueFixed += blueStep;
			}
		} else if (direction == 32) {
			int span = bottom - y;
			int redStep = (redDelta << 16) / span;
			int greenStep = (greenDelta << 16) / span;
			int blueStep = (blueDelta << 16) / span;
			for (; y < bottom; y++) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineSafe(x, y, right, y);
				redFixed += redStep;
				greenFixed += greenStep;
				blueFixed += blueStep;
			}
		}
	}

	/**
	 * Little-endian 32-bit value, lowest byte first.
	 */
	static int readInt(InputStream stream) throws IOException {
		return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8
				| ((readUnsignedByte(stream) & 0xff) << 16 | (readUnsignedByte(stream) & 0xff) << 24);
	}

	/**
	 * Same looping read as readFully, but on dataStream, and it advances dataStreamPosition
	 * instead of bytesRead.
	 */
	static int readDataInt(byte[] buffer, int offset, int length) {
		int remaining = length;
		while (remaining > 0) {
			try {
				int read = dataStream.read(buffer, offset, remaining);
				remaining -= read;
				offset += read;
			} catch (Exception e) {
				break;
			}
		}
		dataStreamPosition += length;
		return length;
	}

	// fills the clipped rectangle with fillColor, tiled when large
	public static void fillRectCached(Graphics g, int x, int y, int width, int height) {
		// Intersects the rectangle with the current clip, narrows the clip to the result, and
		// restores the old clip afterwards. Below one tile in area, it draws fillPixels once with
		// the visible width as scan length, which stays inside the tile-sized array. Larger areas,
		// or fillUsesImage, are covered by tile-sized draws that the narrowed clip trims at the
		// edges. setFillColor must have run first.
		if (GameSettings.scaleCoordinates && ImageSet.scalingEnabled) {
			x = ImageSet.scaleX(x);
			y = ImageSet.scaleY(y);
			width = ImageSet.scaleX(width);
			height = ImageSet.scaleY(height);
		}
		int clipX = getClipX();
		int clipY = getClipY();
		int clipWidth = getClipWidth();
		int clipHeight = getClipHeight();
		int left;
		if (x > clipX) {
			left = x;
		} else {
			left = clipX;
		}
		int top;
		if (y > clipY) {
			top = y;
		} else {
			top = clipY;
		}
		int visibleWidth = (x + width < clipX + clipWidth ? width + x : clipX + clipWidth) - left;
		int visibleHeight = (y + height < clipY + clipHeight ? height + y : clipY + clipHeight) - top;
		if (visibleWidth > 0 && visibleHeight > 0) {
			GameEngine.graphics.setClip(left, top, visibleWidth, visibleHeight);
			if (!GameSettings.fillUsesImage
					&& visibleWidth * visibleHeight < GameSettings.fillTileSize * GameSettings.fillTileSize) {
				drawPixelsRaw(g, fillPixels, 0, visibleWidth, left, top, visibleWidth, visibleHeight, true);
			} else {
				int right = visibleWidth + left;
				int bottom = visibleHeight + top;
				for (; left < right; left = GameSettings.fillTileSize + left) {
					for (int tileY = top; tileY < bottom; tileY = GameSettings.fillTileSize + tileY) {
						if (GameSettings.fillUsesImage) {
							g.drawImage(fillImage, left, tileY, 0);
						} else {
							drawPixelsRaw(g, fillPixels, 0, GameSettings.fillTileSize, left, tileY,
									GameSettings.fillTileSize, GameSettings.fillTileSize, true);
						}
					}
				}
			}
			GameEngine.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	static void noopString(String value) {
	}

	/**
	 * Reads a string table. Chunked mode has a chunk number byte, a count (capped at 1 <<
	 * stringChunkBits), count end offsets (start 0 implied) and the bytes, and returns the chunk
	 * number. Plain mode has no chunk byte and returns the bytes held: the data plus 4 per offset.
	 * For example, count 3 with offsets 5, 9, 12 holds strings at 0..5, 5..9 and 9..12.
	 */
	private static int loadChunk(InputStream stream) {
		int result = 0;
		if (GameSettings.chunkedStrings) {
			try {
				result = readUnsignedByte(stream);
				chunkStringCounts[result] = readInt(stream);
				if (chunkStringCounts[result] > 1 << GameSettings.stringChunkBits) {
					chunkStringCounts[result] = 1 << GameSettings.stringChunkBits;
				}

				chunkStringOffsets[result] = new int[chunkStringCounts[result] + 1];

				for (int i = 1; i < chunkStringCounts[result] + 1; ++i) {
					chunkStringOffsets[result][i] = readInt(stream);
				}

				chunkStringData[result] = new byte[chunkStringOffsets[result][chunkStringCounts[result]]];
				readFully(stream, chunkStringData[result], 0, chunkStringData[result].length);
			} catch (Exception e) {
				noopString("exception during loading " + e);
			}
		} else {
			try {
				stringCount = readInt(stream);
				stringOffsets = new int[stringCount + 1];

				for (int i = 1; i < stringCount + 1; ++i) {
					stringOffsets[i] = readInt(stream);
				}

				stringData = new byte[stringOffsets[stringCount]];
				readFully(stream, stringData, 0, stringData.length);
			} catch (Exception e) {
			}

			result = stringData.length + (stringCount + 1 << 2);
		}
		return result;
	}

	/**
	 * With makeImagesTransparent, decoded images go through the magenta key so they gain alpha.
	 */
	public static final Image createImageFromBytes(byte[] imageData, int offset,
			int length) {
		return GameSettings.makeImagesTransparent
				? makeMagentaTransparent(Image.createImageFromBytes(imageData, offset, length))
				: Image.createImageFromBytes(imageData, offset, length);
	}

	static void noopString2(String value) {
	}

	/**
	 * Inclusive overlap of two rectangles given by corners, each with x1 <= x2 and y1 <= y2;
	 * touching edges count as overlapping.
	 */
	static boolean inBounds(int ax1, int ay1, int ax2, int ay2, int bx1,
			int by1, int bx2, int by2) {
		return ax2 >= bx1 && ax1 <= bx2 && ay2 >= by1 && ay1 <= by2;
	}

	// intersection of two segments; result in intersectX/intersectY, -1 when parallel
	static int clipLineToRect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1,
			int bx2, int by2) {
		// First rejects on the two segments' x and y extents. It then checks the crossing
		// parameters numA / denom along the first segment and numB / denom along the second, both
		// required to lie in 0..1, without division and for either sign of denom. Returns 0 for no
		// crossing, or 1 with the point in intersectX and intersectY. Returns -1 when denom and
		// both numerators are zero, i.e. the segments lie on one line with overlapping extents.
		long dxA = ax2 - ax1;
		long dxB = bx1 - bx2;
		int minAx;
		int maxAx;
		if (dxA < 0L) {
			minAx = ax2;
			maxAx = ax1;
		} else {
			minAx = ax1;
			maxAx = ax2;
		}

		if (dxB > 0L) {
			if (maxAx < bx2 || bx1 < minAx) {
				return 0;
			}
		} else if (maxAx < bx1 || bx2 < minAx) {
			return 0;
		}

		long dyA = ay2 - ay1;
		long dyB = by1 - by2;
		int maxAy;
		int minAy;
		if (dyA < 0L) {
			maxAy = ay1;
			minAy = ay2;
		} else {
			maxAy = ay2;
			minAy = ay1;
		}

		if (dyB > 0L) {
			if (maxAy < by2 || by1 < minAy) {
				return 0;
			}
		} else if (maxAy < by1 || by2 < minAy) {
			return 0;
		}

		long ox = ax1 - bx1;
		long oy = ay1 - by1;
		long numA = dyB * ox - dxB * oy;
		long denom = dxB * dyA - dyB * dxA;
		if (denom > 0L) {
			if (numA < 0L || numA > denom) {
				return 0;
			}
		} else if (numA > 0L || numA < denom) {
			return 0;
		}

		long numB = oy * dxA - ox * dyA;
		if (denom > 0L) {
			if (numB < 0L || numB > denom) {
				return 0;
			}
		} else if (numB > 0L || numB < denom) {
			return 0;
		}

		int result;
		if (denom == 0L) {
			result = -1;
		} else {
			long offsetX = numA * dxA;
			// Adds half of denom with the quotient's sign, so the division rounds half away from
			// zero.
			long roundX = sameSign(offsetX, denom) ? denom >> 1 : -denom >> 1;
			long startX = ax1;
			intersectX = (int) ((offsetX + roundX) / denom + startX);
			long offsetY = numA * dyA;
			intersectY = (int) (ay1 + (offsetY + (sameSign(offsetY, denom) ? denom >> 1 : -denom >> 1)) / denom);
			result = 1;
		}

		return result;
	}

	/**
	 * Little-endian, lowest byte first; returns the offset just past the four bytes.
	 */
	static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 0xff);
		buffer[offset++] = (byte) ((value >>> 8) & 0xff);
		buffer[offset++] = (byte) ((value >>> 16) & 0xff);
		buffer[offset++] = (byte) ((value >>> 24) & 0xff);
		return offset;
	}

	/**
	 * One frame, driven by onPaint: input snapshot, timing, paint() into the chosen target, then
	 * the overlay or back-buffer copy.
	 */
	private void updateFrame(Graphics canvas) {
		activeCanvas = canvas;
		// After a gap longer than longGapMs between paints, a pause and resume pair restarts the
		// timers and clears input, so the gap is not counted as one long frame.
		if (GameSettings.resetAfterLongGap) {
			long dt = System.currentTimeMillis() - lastFrameTime;
			if (dt > GameSettings.longGapMs && lastFrameTime != 0L) {
				pause();
				resume();
			}
			lastFrameTime = System.currentTimeMillis();
		}

		// Skipped while paused, while run() has not yet started, or while a frame is already in
		// progress.
		if (!paused2 && !updating) {
			updating = true;
			updateInputState();
			if (GameSettings.debugToggleKey && isKeyPressed(6)) {
				ImageSet.showDebugInfo = !ImageSet.showDebugInfo;
			}

			frameStartTime = System.currentTimeMillis();
			if (GameSettings.trackFrameTime) {
				frameTime = (int) (frameStartTime - lastTime);
				if (frameTime < 0) {
					frameTime = 0;
				}

				if (frameTime > 1000) {
					frameTime = 1000;
				}

				lastTime = frameStartTime;
				frameDelta += frameTime;
				// Average frames per second times 100; the +1 avoids dividing by zero on the first
				// frame.
				fps = (int) (100000L * frameCount / (frameDelta + 1));
			}

			++frameCount;

			try {
				if (GameSettings.doubleBuffered && useOffscreen) {
					// Drawing goes to the back buffer, which is then copied, or scaled with
					// scaleBackBuffer, onto the canvas.
					graphics = baseGraphics = offscreenGraphics;
					paint();
					if (GameSettings.scaleBackBuffer) {
						ImageSet.drawScaledBuffer(canvas, offscreenImage);
					} else {
						canvas.drawImage(offscreenImage, 0, 0, 20);
					}
				} else {

					// Without the back buffer, paint() draws into filterGraphics while an effect
					// is active, so the result can be laid over the canvas afterwards.
					if (filtersEnabled && isFeatureActive()) {
						graphics = baseGraphics = filterGraphics;
					} else {
						baseGraphics = canvas;
						graphics = canvas;
					}

					paint();
					if (filtersEnabled && filterOverlay) {
						boolean skipOverlay;
						if (GameSettings.effect1Enabled) {
							// A non-zero filterParams[1][4] skips the overlay for this one frame
							// and is reset.
							skipOverlay = filterParams[1][4] != 0;
							filterParams[1][4] = 0;
						} else {
							skipOverlay = false;
						}

						if (isFeatureActive()) {
							if (!skipOverlay) {
								canvas.drawImage(filterImage, 0, 0, 20);
							}

							pendingEffects = 0;
						}
					}
				}
			} catch (Exception e) {
				// A paint exception stops the engine: run() sees the negative state and ends.
				engineState = -1;
			}

			// Collects garbage when free memory falls below the configured floor.
			if (GameSettings.minFreeMemory > 0) {
				if (Runtime.getRuntime().freeMemory() < GameSettings.minFreeMemory) {
					System.gc();
				}
			}

			resumed = false;
			updating = false;
			activeCanvas = null;
		}
	}

	static final void setColorInt(int color) {
		GameEngine.graphics.setColor(color);
	}

	/**
	 * Turns a platform key code into a game key index. Unmapped codes, or maps not yet built, give
	 * 0, so index 0 collects every unknown key. absoluteKeyCodes treats negative codes as their
	 * positive value.
	 */
	private byte getKeyIndex(int keyCode) {
		if (GameSettings.absoluteKeyCodes && keyCode < 0) {
			keyCode *= -1;
		}

		Integer key = new Integer(keyCode);
		byte result;
		if (keyMapAlt == null) {
			result = 0;
		} else {
			Integer mapped = (Integer) keyMapAlt.get(key);
			if (mapped != null) {
				result = mapped.byteValue();
			} else {
				mapped = (Integer) keyMapAlt2.get(key);
				result = mapped != null ? mapped.byteValue() : 0;
			}
		}

		return result;
	}

	/**
	 * Array mode accepts any positive state, pressed or held; mask mode uses the held bits latched
	 * at frame start.
	 */
	public static boolean isKeyDown(int code) {
		return GameSettings.keyStateArrays ? keyStates[code] > 0 : (keyHeldMask & 1 << code) != 0;
	}

	/**
	 * True only in the frame right after the press.
	 */
	public static boolean isKeyPressed(int code) {
		return GameSettings.keyStateArrays ? keyStates[code] == 1 : (keyPressedMask & 1 << code) != 0;
	}

	/**
	 * True only in the frame right after the release.
	 */
	public static boolean isKeyReleased(int code) {
		return GameSettings.keyStateArrays ? keyStates[code] < 0 : (keyReleasedMask & 1 << code) != 0;
	}

	static final int toFixed(int value) {
		return value << GameSettings.fixedBits;
	}

	/**
	 * Rounds a fixed-point value to the nearest integer; with 8 fraction bits, 384 (1.5) gives
	 * (128 + 384) >> 8 = 2.
	 */
	static final int roundFixed(int value) {
		return (fixedOne >> 1) + value >> GameSettings.fixedBits;
	}

	/**
	 * Floor of log base 2, and 0 for values up to 1; e.g. 10 gives 3 because 10 >> 3 is 1.
	 */
	static final int log2(int value) {
		int i;
		for (i = 0; (value >> i) > 1; ++i) {
		}

		return i;
	}

	/**
	 * Degrees to angle units, truncating; with angleFull 1024, 45 degrees is 128 and 1 degree is
	 * 2.
	 */
	static final int angleToFixed(int angle) {
		return angle * angleFull / 360;
	}

	/**
	 * cos a = sin(angle90 - a); the lookup's wrapping handles results below zero.
	 */
	static final int cosFixed(int angle) {
		return sinTableLookup(angle90 - angle);
	}

	/**
	 * The table covers only a quarter turn, 0..angle90. The others come by symmetry. The mask
	 * needs angleFull to be a power of two, which it is, being 1 shifted by angleBits.
	 */
	static int sinTableLookup(int angle) {
		// A negative angle wraps into the turn, so sin(-a) = -sin(a) and cos (sin(90 - a)) keeps
		// the sign of its quadrant.
		int index = angle & angle360 - 1;
		int value;
		// With angleFull 1024: 300 lies in the second quadrant and reads sinTable[212]; -100 wraps
		// to 924 and reads -sinTable[100].
		if (index <= angle90) {
			value = sinTable[index];
		} else if (index < angle180) {
			value = sinTable[angle180 - index];
		} else if (index <= angle270) {
			value = -sinTable[index - angle180];
		} else {
			value = -sinTable[angle360 - index];
		}
		return value;
	}

	static final int absInt(int value) {
		return Math.abs(value);
	}

	/**
	 * Positions dataStream at global entry offset and returns its payload size. The file chosen is
	 * the last one whose first entry is not past offset; e.g. first entries {0, 50, 120} put entry
	 * 75 in file 1 as local entry 25. Switching files reopens and reloads the offset table. The
	 * first byte is a type tag; with compression, 127 or more marks LZMA data. E.g. local offsets
	 * 1000 and 1400 give 400 bytes, 399 after the tag.
	 */
	static int findResourceIndex(int offset) {

		int v;

		for (v = entryCount - 1; v >= 0 && entryOffsets[v] > offset; --v) {
		}

		if (currentChunk != v) {
			currentChunk = v;

			closeDataStream();
			// Chunk 0 is the base file. dataFileName is cleared first so openPack does
			// not treat the name as already open, and it re-reads the header.
			if (currentChunk == 0) {
				String prevFile = dataFileName;
				dataFileName = null;
				openPack(prevFile);
			} else {
				dataStream = openStream(dataFileName + "." + currentChunk);
				buildChunkOffsets();
			}
		} else if (dataStream == null) {
			// Same file but the stream was closed: file 0 rereads its header through openPack, and
			// a split file is reopened with its offset table still current.
			if (currentChunk == 0) {
				String prevFile = dataFileName;
				dataFileName = null;
				openPack(prevFile);
			} else {
				dataStream = openStream(dataFileName + "." + currentChunk);
			}
		}

		int adjOffset = offset - entryOffsets[currentChunk];
		int tableOffset = chunkOffsets[adjOffset];
		int chunkSize = chunkOffsets[adjOffset + 1] - chunkOffsets[adjOffset];
		seekTo(tableOffset);
		compressedChunk = false;

		if (chunkSize > 0) {
			lastByte = readStreamByte() & 255;
			if (GameSettings.compressionEnabled && lastByte >= 127) {
				lastByte -= 127;
				compressedChunk = true;
			}

			--chunkSize;
		}
		return chunkSize;
	}

	/**
	 * Returns the entry's payload, decompressed when its tag marks LZMA, or null if decompression
	 * throws.
	 */
	static byte[] readResourceBytes(int offset) {
		int chunkSize = findResourceIndex(offset);

		byte[] resultData;
		if (GameSettings.compressionEnabled && compressedChunk) {
			resultData = null;
			try {
				loadCompressed(dataStream, chunkSize);

				// loadCompressed reads through readFully, which does not move dataStreamPosition,
				// so the position is advanced here.
				dataStreamPosition += chunkSize;
				resultData = decompressBuffer;
				decompressBuffer = null;
			} catch (Exception e) {
			}
		} else {
			resultData = new byte[chunkSize];
			readDataInt(resultData, 0, resultData.length);
		}

		return resultData;
	}

	/**
	 * The stream only goes forward: a target behind the position reopens the current file and
	 * skips from 0, while a target ahead skips the difference.
	 */
	static void seekTo(int targetOffset) {
		if (dataStreamPosition != targetOffset) {
			if (dataStreamPosition > targetOffset) {
				closeDataStream();
				if (currentChunk == 0) {
					dataStream = openStream(dataFileName);
				} else {
					dataStream = openStream(dataFileName + "." + currentChunk);
				}
			} else {
				targetOffset -= dataStreamPosition;
			}

			skipBytes(targetOffset);
		}

	}

	/**
	 * With skipBufferSize 0, uses InputStream.skip, looping because one skip may cover less.
	 * Otherwise it reads and discards through skipBuffer, at most its size at a time. Both routes
	 * advance dataStreamPosition by count.
	 */
	static void skipBytes(int count) {
		if (count != 0) {
			if (GameSettings.skipBufferSize == 0) {
				dataStreamPosition += count;

				while (count > 0) {
					long remaining = count;
					try {
						count = (int) (remaining - dataStream.skip(count));
					} catch (Exception e) {
						return;
					}
				}
				return;
			}

			if (skipBuffer == null) {
				skipBuffer = new byte[GameSettings.skipBufferSize];
			}

			for (; count > GameSettings.skipBufferSize; count -= GameSettings.skipBufferSize) {
				readDataInt(skipBuffer, 0, GameSettings.skipBufferSize);
			}

			if (count > 0) {
				readDataInt(skipBuffer, 0, count);
			}
		}

	}

	/**
	 * Reads a typed array entry, decoding LZMA data to bytes first when the tag asks.
	 */
	static Object readResourceObject(int offset) {
		findResourceIndex(offset);
		bytesRead = 0;
		Object result;
		if (GameSettings.compressionEnabled && compressedChunk) {
			byte[] data = readResourceBytes(offset);
			result = readObject(new ByteArrayInputStream(data));
		} else {
			result = readObject(dataStream);
			// readObject counts through bytesRead, not dataStreamPosition, so its total is added
			// here to keep later seeks right.
			dataStreamPosition += bytesRead;
		}
		return result;
	}

	/**
	 * Out-of-range or undecodable indices give an empty string; a negative index throws inside the
	 * try and also gives an empty string.
	 */
	static String getStringAt(int index) {
		String result;
		if (index >= strings.length) {
			result = "";
		} else {
			result = "";

			try {
				result = new String(strings[index], "UTF-8");
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * One range-decoded bit with adaptive probability probs[prob] on an 11-bit scale, where 2048
	 * means certain 0. The interval splits at bound, the probability moves 1/32 of the way toward
	 * the bit decoded, and the range is refilled a byte at a time when it falls below 2^24. With
	 * prob 1024 the split lies at about half the range.
	 */
	private static int decodeBit(int prob) {
		long bound = (rangeRange >> 11) * probs[prob];
		int result;
		if (rangeCode < bound) {
			rangeRange = bound;
			probs[prob] += 2048 - probs[prob] >> 5;
			if (rangeRange < 1L << 24) {
				rangeCode = (rangeCode << 8) | nextRangeByte();
				rangeRange <<= 8;
			}

			result = 0;
		} else {
			rangeRange -= bound;
			rangeCode -= bound;
			probs[prob] -= probs[prob] >> 5;
			if (rangeRange < 1L << 24) {
				rangeCode = (rangeCode << 8) | nextRangeByte();

				rangeRange <<= 8;
			}
			result = 1;
		}
		return result;
	}

	/**
	 * Eight bits, high first, returning 256..511; callers mask to the byte.
	 */
	private static int decodeBitTree(int startOffset) {
		int symbol = 1;
		int bit;
		do {
			bit = decodeBit(startOffset + symbol);
			symbol = (symbol << 1) | bit;
		} while (symbol < 256);
		return symbol;
	}

	/**
	 * Bits with a fixed even split and no probabilities, used for the middle bits of long
	 * distances. It works on locals and writes the state back at the end.
	 */
	private static int decodeDirect(int numBits) {
		long local_range = rangeRange;
		long local_code = rangeCode;
		int v = 0;

		for (; numBits > 0; numBits--) {

			local_range >>= 1;
			v <<= 1;

			if (local_code >= local_range) {
				local_code -= local_range;
				v |= 1;
			}

			if (local_range < 1L << 24) {
				local_range <<= 8;
				local_code = (local_code << 8) | nextRangeByte();
			}
		}
		rangeRange = local_range;
		rangeCode = local_code;
		return v;
	}

	// replaces anchor flag 2 with flag 0x40
	private static final int adjustFlags(int alignment) {
		// For example, 18 (bits 2 and 16) becomes 80 (bits 64 and 16).
		if ((alignment & 2) != 0) {
			alignment = alignment & ~2 | 0x40;
		}
		return alignment;
	}

	// clips the line through (x1,y1)-(x2,y2) to the rectangle; result in clipResult
	static int clipLineBounds(int x1, int y1, int x2, int y2, int left, int top,
			int width, int height) {
		// Treats the points as defining an unbounded line. A vertical line inside the x range
		// gives (x, top)-(x, bottom), and a horizontal one gives (left, y)-(right, y). Otherwise
		// slope is the fixed-point dy / dx and intercept the y at x = 0. Each end is taken at the
		// left or right edge, or where the line meets the top or bottom when that edge's y falls
		// outside. Returns 0 when the line misses, 2 when both ends coincide, else 4.
		int right = width + left;
		int bottom = height + top;
		int startX;
		if (x1 - x2 == 0) {
			if (x2 < left || x2 > right) {
				return 0;
			}

			startX = x2;
			y2 = top;
		} else {
			int slope = divFixed(y1 - y2, x1 - x2);
			// A line shallow enough for its slope to round to zero is handled as horizontal at y2.
			if (slope == 0) {
				if (y2 < top || y2 > bottom) {
					return 0;
				}

				bottom = y2;
				x2 = right;
				startX = left;
			} else {
				int intercept = -mulFixed(slope, x2) + y2;
				y2 = mulFixed(slope, left) + intercept;
				if (y2 >= top && y2 <= bottom) {
					startX = left;
				} else {
					if (y2 < top) {
						y2 = top;
					} else {
						y2 = bottom;
					}
					startX = divFixed(intercept - y2, -slope);
					if (startX < left || startX > right) {
						return 0;
					}
				}

				int endY = mulFixed(slope, right) + intercept;
				if (endY >= top && endY <= bottom) {
					bottom = endY;
					x2 = right;
				} else {
					if (endY >= top) {
						top = bottom;
					}
					x2 = divFixed(intercept - top, -slope);
					if (x2 < left || x2 > right) {
						return 0;
					}

					bottom = top;
				}
			}
		}

		clipResult[0][0] = startX;
		clipResult[0][1] = y2;
		clipResult[1][0] = x2;
		clipResult[1][1] = bottom;
		return startX == x2 && y2 == bottom ? 2 : 4;
	}

	/**
	 * Handles one-, two- and three-byte UTF-8 sequences; any lead byte with its top three bits set
	 * is read as a three-byte sequence. A malformed or cut-off sequence makes the whole result
	 * empty. For example, bytes C3 A9 give (3 << 6) | 0x29 = U+00E9.
	 */
	static String decodeUtf8(byte[] data, int start, int length) {
		char[] chars = new char[length];
		int end = start + length;
		int i = start;
		int charIndex = 0;
		String result;
		while (i < end) {
			if ((data[i] & 128) == 0) {
				chars[charIndex] = (char) data[i];
				++i;
				++charIndex;
			} else if ((data[i] & 224) == 224 && i + 2 < end
					&& (data[i + 1] & 192) == 128
					&& (data[i + 2] & 192) == 128) {
				chars[charIndex] = (char) ((data[i] & 15) << 12
						| (data[i + 1] & 63) << 6 | data[i + 2] & 63);

				i += 3;
				++charIndex;
			} else {
				if ((data[i] & 192) != 192 || i + 1 >= end
						|| (data[i + 1] & 192) != 128) {
					result = "";
					return result;
				}

				chars[charIndex] = (char) ((data[i] & 31) << 6 | data[i + 1] & 63);

				i += 2;
				++charIndex;
			}
		}

		result = new String(chars, 0, charIndex);
		return result;
	}

	/**
	 * Redirects the draw helpers to g; null goes back to the frame's base target.
	 */
	static final void setCurrentGraphics(Graphics g) {
		if (g == null) {
			graphics = baseGraphics;
		} else {
			graphics = g;
		}

	}

	/**
	 * Opens a pack and reads its header (entry total, file count, first entry of each file, then
	 * file 0's offset table), unless that name is already the open pack. The name stays set after
	 * closeDataStream, so a closed stream is reopened by findResourceIndex.
	 */
	static void openPack(String name) {

		if (dataFileName == null || name.compareTo(dataFileName) != 0) {
			closeDataStream();
			dataFileName = name;
			dataStream = openStream(dataFileName);
			dataSize = (short) readStreamShort();
			entryCount = (short) readStreamShort();
			entryOffsets = new short[entryCount];
			for (int i = 0; i < entryCount; ++i) {
				entryOffsets[i] = (short) readStreamShort();
			}
			currentChunk = 0;
			buildChunkOffsets();
		}
	}

	/**
	 * Returns the string at index, or null for an empty or failed string. In chunked mode the bits
	 * above stringChunkBits pick the chunk; e.g. with 10 bits, index 2053 is string 5 of chunk 2.
	 * Cached strings are returned when present. Otherwise the bytes are decoded with encoding,
	 * using decodeUtf8 when customUtf8 is on and the encoding is UTF-8.
	 */
	static String getString(int index) {

		String result;
		if (GameSettings.chunkedStrings) {
			int chunk = index >> GameSettings.stringChunkBits;
			index &= (1 << GameSettings.stringChunkBits) - 1;
			if (GameSettings.cacheStrings && chunkStringCache != null
					&& chunkStringCache[chunk] != null) {
				result = chunkStringCache[chunk][index];
			} else {
				result = null;

				try {
					int length = chunkStringOffsets[chunk][index + 1]
							- chunkStringOffsets[chunk][index];
					result = length == 0 ? null
							: (GameSettings.customUtf8 ? (!encoding
									.equals("UTF-8") ? new String(chunkStringData[chunk],
									chunkStringOffsets[chunk][index], length, encoding)
									: decodeUtf8(chunkStringData[chunk],
											chunkStringOffsets[chunk][index], length))
									: new String(chunkStringData[chunk], chunkStringOffsets[chunk][index],
											length, encoding));
				} catch (Exception e) {
				}
			}
		} else if (GameSettings.cacheStrings && stringCache != null) {
			result = stringCache[index];
		} else {
			result = null;

			try {
				int length = stringOffsets[index + 1] - stringOffsets[index];
				result = length == 0 ? null : (GameSettings.customUtf8 ? (!encoding
						.equals("UTF-8") ? new String(stringData, stringOffsets[index],
						length, encoding) : decodeUtf8(stringData, stringOffsets[index], length))
						: new String(stringData, stringOffsets[index], length, encoding));
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Decodes every string of a chunk into chunkStringCache, which must exist (it does only with
	 * cacheStrings), then drops the offsets and raw bytes. The decode must come before the drop
	 * because getString reads them.
	 */
	static void loadChunkStrings(int index) {

		if (GameSettings.chunkedStrings && chunkStringCounts[index] != 0) {
			String[] loaded = new String[chunkStringCounts[index]];

			for (int i = 0; i < chunkStringCounts[index]; ++i) {
				loaded[i] = getString((index << GameSettings.stringChunkBits)
						+ i);
			}

			chunkStringCache[index] = loaded;
			chunkStringOffsets[index] = null;
			chunkStringData[index] = null;
			collectGarbage();
		}
	}

	/**
	 * Frees the strings loaded for resource id index, found through chunkSlots, and marks the id
	 * as not loaded.
	 */
	static void releaseChunk(int index) {
		if (GameSettings.chunkedStrings && chunkSlots != null) {
			int slot = chunkSlots[index];
			if (slot != -1) {
				if (chunkStringCache != null && chunkStringCache[slot] != null) {
					for (int i = 0; i < chunkStringCounts[slot]; ++i) {
						chunkStringCache[slot][i] = null;
					}

					chunkStringCache[slot] = null;
				}

				chunkStringOffsets[slot] = null;
				chunkStringData[slot] = null;
				chunkStringCounts[slot] = 0;
				chunkSlots[index] = -1;
			}
		}
	}

	/**
	 * Rebuilds the fill tile when the colour changes or the tile that the current mode needs is
	 * missing. With fillUsesImage and a tile smaller than pixelBufferSize, ImageSet.pixelBuffer
	 * serves as the tile and is overwritten.
	 */
	public static void setFillColor(int color) {

		if (color != GameEngine.fillColor || GameSettings.fillUsesImage && fillImage == null
				|| !GameSettings.fillUsesImage && GameEngine.fillPixels == null) {
			GameEngine.fillColor = color;
			if (GameSettings.fillUsesImage
					&& GameSettings.fillTileSize * GameSettings.fillTileSize < GameSettings.pixelBufferSize) {
				GameEngine.fillPixels = ImageSet.pixelBuffer;
			}

			if (GameEngine.fillPixels == null) {
				GameEngine.fillPixels = new int[GameSettings.fillTileSize * GameSettings.fillTileSize];
			}

			// Fills indices from tileSize^2 - 1 down to 0, since the decrement runs before each
			// store.
			for (int i = GameSettings.fillTileSize * GameSettings.fillTileSize; i > 0; GameEngine.fillPixels[i] = color) {
				--i;
			}

			if (GameSettings.fillUsesImage) {
				fillImage = makeImage(GameEngine.fillPixels, GameSettings.fillTileSize,
						GameSettings.fillTileSize, true);
			}
		}
	}

	/**
	 * Resets one flag's filterParams row to its starting values, and only when that effect's
	 * setting is on.
	 */
	final static void applyFeatureDefaults(int flag) {
		switch (flag) {
		case 0:
			if (GameSettings.effect0Enabled) {
				filterParams[0][4] = 250;
			}
			break;
		case 1:
			if (GameSettings.effect1Enabled) {
				filterParams[1][3] = 250;
			}
			break;
		case 7:
			if (GameSettings.grayscaleEnabled) {
				filterParams[7][1] = -1;
				filterParams[7][0] = -1;
				filterParams[7][2] = 0;
			}
			break;
		case 8:
			if (GameSettings.shineEnabled) {
				filterParams[8][1] = 0;
				filterParams[8][2] = 40;
				filterParams[8][3] = 16777215;
				filterParams[8][4] = 0;
				filterParams[8][5] = 8;
				filterParams[8][0] = -1;
			}
			break;
		case 9:
			if (GameSettings.effect9Enabled) {
				filterParams[9][0] = 172;
				filterParams[9][1] = 104;
				filterParams[9][2] = 2;
				filterParams[9][3] = 0;
				filterParams[9][4] = 0;
				filterParams[9][5] = 0;
				filterParams[9][6] = toFixed(1);
				filterParams[9][7] = toFixed(2);
				filterParams[9][8] = 4;
				filterParams[9][9] = 4;
				filterParams[9][10] = 16;
				filterParams[9][11] = 112;
				filterParams[9][12] = 64;
				filterParams[9][13] = 72;
				filterParams[9][14] = 3;
			}
			break;
		case 10:
			if (GameSettings.alphaFadeEnabled) {
				filterParams[10][1] = 255;
				filterParams[10][0] = -1;
			}
			break;
		case 11:
			if (GameSettings.scaleEffectEnabled) {
				filterParams[11][1] = 100;
				filterParams[11][2] = -1;
				filterParams[11][0] = -1;
			}
			break;
		default:
			break;
		}

	}

	static final void setFeatureFlag(int index) {
		effectMask |= 1 << index;
	}

	static final void clearFeatureFlag(int index) {
		effectMask &= ~(1 << index);
	}

	/**
	 * Enables a flag without touching its parameters.
	 */
	static final void enableFeature(int feature) {
		enableFlag(feature, false);
	}

	static final void disableFeature(int feature) {
		disableFlag(feature, false);
	}

	static final boolean isFlagSet(int flag) {
		return (GameEngine.filterMask & 1 << flag) != 0;
	}

	/**
	 * Opens a named resource from one of three sources. With recordResources, paths without a
	 * leading slash come from saved records. With cacheFiles, the whole file is read once into
	 * cacheBlocks and then served from memory. Otherwise it is a plain resource stream.
	 */
	private static InputStream openStream(String path) {
		InputStream stream;
		if (GameSettings.recordResources && !path.startsWith("/")) {
			stream = openStreamFromCache(path);
		} else if (GameSettings.cacheFiles) {
			if (fileIndexTable == null) {
				fileIndexTable = new Hashtable();
				fileSizeTable = new Hashtable();

				// The index at "/999" holds the file count, then for each file a name length, the
				// name bytes and the byte size, as little-endian ints. It is read through the
				// dataStream field and closeDataStream, which resets the stream position.
				try {
					dataStream = instance
							.getResourceStream("/999");
					int count = readStreamIntLE();
					cacheBlocks = new byte[count][];

					for (int i = 0; i < count; ++i) {
						byte[] nameBytes = new byte[readStreamIntLE()];
						dataStream.read(nameBytes);
						String inputString = new String(nameBytes);
						int size = readStreamIntLE();
						fileIndexTable.put("/" + inputString, new Integer(i));
						fileSizeTable.put("/" + inputString, new Integer(size));
					}

					closeDataStream();
				} catch (Exception e) {
					noopString("   Exception while reading file INDEX");
				}
			}

			int index = (Integer) fileIndexTable.get(path);
			if (cacheBlocks[index] == null) {
				int size = (Integer) fileSizeTable.get(path);
				cacheBlocks[index] = new byte[size];

				try {
					dataStream = instance.getResourceStream(path);
					dataStream.read(cacheBlocks[index]);
					dataStream.close();
					dataStream = null;
				} catch (Exception e) {
					noopString("   Exception while reading file to cache : " + path);
				}
			}

			stream = new ByteArrayInputStream(cacheBlocks[index]);
		} else {
			stream = instance.getResourceStream(path);
		}

		return stream;
	}

	/**
	 * Loads the strings table once: a count byte, then for each string a length byte and its
	 * bytes, so at most 255 strings of 255 bytes. The current pack stream and its position are set
	 * aside and restored, so an open pack can be read on afterwards.
	 */
	static void loadAllStringsFrom(String resourcePath) {
		if (GameEngine.strings == null) {
			InputStream previous = GameEngine.dataStream;
			int previousPosition = dataStreamPosition;
			GameEngine.dataStream = openStream(resourcePath);
			int count = readStreamByte();
			strings = new byte[count][];

			for (int i = 0; i < count; ++i) {
				int length = readStreamByte();
				strings[i] = new byte[length];
				readDataInt(strings[i], 0, length);
			}

			try {
				GameEngine.dataStream.close();
			} catch (Exception e) {
			}

			GameEngine.dataStream = previous;
			dataStreamPosition = previousPosition;
		}
	}

	static int readStreamIntLE() {
		return readStreamByte() & 255 | (readStreamByte() & 255) << 8
				| (readStreamByte() & 255) << 16 | (readStreamByte() & 255) << 24;
	}

	static int getDataSize() {
		return dataSize;
	}

	/**
	 * Past the end of the input, it flags the overrun and returns 255 instead of throwing.
	 */
	private static int nextRangeByte() {
		int result;

		if (rangePos == rangeLength) {
			rangeOverrun = 1;
			result = 255;
		} else {
			result = rangeData[rangePos++] & 255;
		}

		return result;
	}

	static final int getScreenWidth() {
		return GameEngine.canvasWidth;
	}

	static final int getScreenHeight() {
		return GameEngine.canvasHeight;
	}

	static final void collectGarbage() {
		if (GameSettings.gcAfterLoad) {
			System.gc();
		}
	}

	static final int getClipX() {
		return GameEngine.graphics.getClipX();
	}

	static final int getClipY() {
		return GameEngine.graphics.getClipY();
	}

	static final int getClipWidth() {
		return GameEngine.graphics.getClipWidth();
	}

	static final int getClipHeight() {
		return GameEngine.graphics.getClipHeight();
	}

	/**
	 * Decodes all strings into caches; the plain table drops its raw bytes afterwards.
	 */
	static void loadAllStrings() {

		int i = 0;
		if (GameSettings.chunkedStrings) {
			for (int chunk = 0; chunk < GameSettings.stringChunkCount; ++chunk) {
				loadChunkStrings(chunk);
			}
		} else {
			String[] loaded = new String[stringCount];

			for (; i < stringCount; ++i) {
				loaded[i] = getString(i);
			}

			stringCache = loaded;
			stringOffsets = null;
			stringData = null;
			collectGarbage();
		}
	}

	/**
	 * Drops every string table; in plain mode it also resets stringCount to 0.
	 */
	static void unloadStrings() {

		if (GameSettings.chunkedStrings) {
			for (int i = 0; i < GameSettings.stringChunkCount; ++i) {
				releaseChunk(i);
			}
		} else {
			if (stringCache != null) {
				for (int i = 0; i < stringCount; ++i) {
					stringCache[i] = null;
				}

				stringCache = null;
			}

			stringOffsets = null;
			stringData = null;
			stringCount = 0;
		}
	}

	private static void closeSaveStore() {
		if (saveStore != null) {
			saveStore.flush();
			saveStore = null;
		}
	}

	static final boolean isFeatureActive() {
		return GameEngine.pendingEffects != 0 || GameEngine.effectMask != 0;
	}

	/**
	 * Bits of flags 5, 6, 7, 8, 10 and 11, the ones drawPixelsFromArray acts on.
	 */
	static final int getFeatureMask() {
		return GameEngine.filterMask & 0xde0;
	}

	static final void clearFeatureMask() {
		GameEngine.filterMask &= ~0xde0;
	}

	/**
	 * Codes 48 to 57 are the characters '0' to '9', 35 is '#' and 42 is '*'. The soft key codes
	 * map to 18 and 19, swapped by swapSoftKeys. The configured direction and fire codes go into
	 * the second table.
	 */
	protected static void initKeyMappings() {
		initKeyTables();
		keyMapAlt.put(new Integer(48), new Integer(6));
		keyMapAlt.put(new Integer(49), new Integer(7));
		keyMapAlt.put(new Integer(50), new Integer(1));
		keyMapAlt.put(new Integer(51), new Integer(9));
		keyMapAlt.put(new Integer(52), new Integer(3));
		keyMapAlt.put(new Integer(53), new Integer(5));
		keyMapAlt.put(new Integer(54), new Integer(4));
		keyMapAlt.put(new Integer(55), new Integer(13));
		keyMapAlt.put(new Integer(56), new Integer(2));
		keyMapAlt.put(new Integer(57), new Integer(15));
		keyMapAlt.put(new Integer(35), new Integer(17));
		keyMapAlt.put(new Integer(42), new Integer(16));
		if (GameSettings.swapSoftKeys) {
			keyMapAlt.put(new Integer(GameSettings.softKeyLeft), new Integer(18));
			keyMapAlt.put(new Integer(GameSettings.softKeyRight), new Integer(19));
		} else {
			keyMapAlt.put(new Integer(GameSettings.softKeyLeft), new Integer(19));
			keyMapAlt.put(new Integer(GameSettings.softKeyRight), new Integer(18));
		}

		keyMapAlt2.put(new Integer(GameSettings.keyCodeFire), new Integer(5));
		keyMapAlt2.put(new Integer(GameSettings.keyCodeUp), new Integer(1));
		keyMapAlt2.put(new Integer(GameSettings.keyCodeDown), new Integer(2));
		keyMapAlt2.put(new Integer(GameSettings.keyCodeLeft), new Integer(3));
		keyMapAlt2.put(new Integer(GameSettings.keyCodeRight), new Integer(4));
	}

	protected static final void resetEngineState() {
		engineState = -1;
	}

	public static final Graphics getCurrentCanvas() {
		return activeCanvas;
	}

	/**
	 * Turns input gathered by the key callbacks since the last frame into this frame's state.
	 */
	private void updateInputState() {
		int i;
		if (GameSettings.keyStateArrays) {
			lastKey = -1;
			keyDownMask = -1;

			for (i = 0; i < 20; ++i) {
				// Snapshot first, then advance the live counter: a key pressed since the last
				// frame shows 1 now, 2 in the next frame, and so on while held.
				keyStates[i] = keyBuffer[i];
				if (keyBuffer[i] != 0) {
					lastKey = i;
					// A release is visible for exactly one frame and is then cleared.
					if (keyBuffer[i] < 0) {
						keyBuffer[i] = 0;
					} else if (keyBuffer[i] < 126) {
						if (keyBuffer[i] == 1) {
							keyDownMask = i;
							lastPressTime = frameStartTime;
						}

						++keyBuffer[i];
						// Indices 18 and 19 are negated after their first frame, so they report a
						// release on the next frame even while still held.
						if (i >= 18) {
							keyBuffer[i] *= -1;
						}
					}
				}
			}
		} else {
			// Mask mode latches the edges and held bits and clears the edges for the next frame.
			keyPressedMask = keyDown2;
			keyReleasedMask = keyUp2;
			keyHeldMask = keyHeldBits;
			keyDown2 = 0;
			keyUp2 = 0;
			lastPressTime = frameStartTime;
		}

		// While the timer runs, everything just latched is wiped, so input has no effect.
		if (keyTimer > 0) {
			if (GameSettings.trackFrameTime && keyTimer != Integer.MAX_VALUE) {
				keyTimer -= frameTime;
			}

			clearInputState();
		}

	}

	public static void initKeyTables() {
		keyMapAlt2 = new Hashtable();
		keyMapAlt = new Hashtable();
	}

	/**
	 * Clears both the live and latched key state; in array mode it needs the arrays that
	 * startEngine allocates.
	 */
	public static void clearInputState() {
		int i;
		if (GameSettings.keyStateArrays) {
			if (keyStates != null && keyBuffer != null) {
				for (i = 0; i < 20; ++i) {
					keyStates[i] = 0;
					keyBuffer[i] = 0;
				}
			}
		} else {
			keyPressedMask = 0;
			keyReleasedMask = 0;
			keyHeldMask = 0;
			keyHeldBits = 0;
			keyDown2 = 0;
			keyUp2 = 0;
		}

	}

	/**
	 * Highest key index pressed this frame, or -1.
	 */
	public static int findPressedKey() {
		int i;
		if (GameSettings.keyStateArrays) {
			for (i = 20; --i >= 0;) {
				if (keyStates[i] == 1) {
					return i;
				}
			}
		} else if (keyPressedMask != 0) {
			for (i = 20; --i >= 0;) {
				if ((keyPressedMask & 1 << i) != 0) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Highest key index released this frame, or -1.
	 */
	public static int findReleasedKey() {
		int i;
		if (GameSettings.keyStateArrays) {
			for (i = 20; --i >= 0;) {
				if (keyStates[i] < 0) {
					return i;
				}
			}
		} else if (keyReleasedMask != 0) {
			for (i = 20; --i >= 0;) {
				if ((keyReleasedMask & 1 << i) != 0) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Reads the current file's offset table: one int per entry plus a final end offset. The last
	 * file's entry count comes from dataSize.
	 */
	private static void buildChunkOffsets() {
		int count;
		if (currentChunk == entryCount - 1) {
			count = dataSize - entryOffsets[currentChunk];
		} else {
			count = entryOffsets[currentChunk + 1]
					- entryOffsets[currentChunk];
		}

		chunkOffsets = new int[count + 1];

		for (int i = 0; i < count + 1; ++i) {
			chunkOffsets[i] = readStreamIntLE();
		}
	}

	/**
	 * Also resets dataStreamPosition, so every newly opened stream counts from 0.
	 */
	static void closeDataStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}

			dataStream = null;
		}

		dataStreamPosition = 0;
		if (GameSettings.recordResources) {
			cachedRecordData = null;
		}

		collectGarbage();
	}

	/**
	 * An exception gives 0 and end of stream gives -1; the position advances either way.
	 */
	static int readStreamByte() {
		int value = 0;

		try {
			value = dataStream.read();
		} catch (Exception e) {
		}

		++dataStreamPosition;
		return value;
	}

	static int readStreamShort() {
		return readStreamByte() & 255 | (readStreamByte() & 255)
				<< 8;
	}

	static final void setEncoding(String encoding) {
		GameEngine.encoding = encoding;
	}

	/**
	 * Uses the shared store when both names are set, otherwise opens key directly, passing true to
	 * open.
	 */
	private static void openSaveStore(String key) {
		if (GameSettings.sharedRecordStore) {
			if (GameEngine.recordVendor != null) {
				if (GameEngine.recordSuite != null) {
					saveStore = SaveStore.load(key, GameEngine.recordVendor, GameEngine.recordSuite);
					return;
				}
			}
		}

		saveStore = SaveStore.open(key, true);
	}

	/**
	 * With chunking, counts the parts key0, key1, and so on until one has no value, summing each
	 * part's readSlotInt(1) as its size, then reads and joins them; no parts gives null. Without
	 * chunking, it reads the single record.
	 */
	static byte[] readRecordBytes(String key) {
		if (GameSettings.recordChunkSize > 0) {
			int totalSize = 0;
			int chunkCount = 0;
			int done = 0;

			while (done == 0) {
				try {
					openSaveStore(key + chunkCount);
					if (saveStore.getValue() > 0) {
						totalSize += saveStore.readSlotInt(1);
						++chunkCount;
					} else {
						done = 1;
					}
					closeSaveStore();
				} catch (Exception e) {
					noopString("ERROR! Failed reading from RMS: " + e);
					break;
				}
			}

			if (totalSize > 0) {
				byte[] data = new byte[totalSize];
				int offset = 0;

				for (int i = 0; i < chunkCount; ++i) {
					byte[] temp = readSingleRecord(key + i);
					System.arraycopy(temp, 0, data, offset, temp.length);
					offset += temp.length;
				}

				return data;
			}

			return null;
		}
		return readSingleRecord(key);
	}

	static final void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		if (GameSettings.scaleCoordinates && ImageSet.scalingEnabled) {
			x = ImageSet.scaleX(x);
			y = ImageSet.scaleY(y);
			width = ImageSet.scaleX(width);
			height = ImageSet.scaleY(height);
		}
		GameEngine.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Reads slot 1 of the record, or returns null when the store has no value or reading throws;
	 * the store is closed either way.
	 */
	private static byte[] readSingleRecord(String key) {
		byte[] result;
		try {
			openSaveStore(key);
			if (saveStore.getValue() > 0) {
				result = saveStore.readSlotBytes(1);
			} else {
				result = null;
			}
		} catch (GraphicsException e) {
			noopString("ERROR! Failed reading from RMS: " + e);
			result = null;
		}
		closeSaveStore();
		return result;
	}

	/**
	 * Returns null when the record is missing or cannot be read.
	 */
	private static InputStream openStreamFromCache(String name) {
		cachedRecordData = null;

		try {
			cachedRecordData = readRecordBytes(name);
		} catch (Exception e) {
		}

		return cachedRecordData != null ? new ByteArrayInputStream(cachedRecordData) : null;
	}

	static final void drawArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		if (GameSettings.scaleCoordinates && ImageSet.scalingEnabled) {
			x = ImageSet.scaleX(x);
			y = ImageSet.scaleY(y);
			width = ImageSet.scaleX(width);
			height = ImageSet.scaleY(height);
		}
		GameEngine.graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		GameEngine.graphics.drawTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * The range starts at the full 32-bit width, and the code is primed with the first five input
	 * bytes.
	 */
	private static void initRangeDecoder(byte[] data, int length) {
		rangeData = data;
		rangeLength = length;
		rangePos = 0;
		rangeOverrun = 0;
		rangeCode = 0L;
		rangeRange = 4294967295L;

		for (int i = 0; i < 5; ++i) {
			rangeCode = (rangeCode << 8) | nextRangeByte();
		}
	}

	/**
	 * Little-endian 16-bit value, read as signed.
	 */
	static short readShort(byte[] data, int offset) {
		short value = (short) (data[offset++] & 255);
		value = (short) (value | (data[offset++] & 255) << 8);
		return value;
	}

	static int readIntLE(byte[] data, int offset) {
		int value = data[offset++] & 255;
		value |= (data[offset++] & 255) << 8;
		value |= (data[offset++] & 255) << 16;
		value |= (data[offset++] & 255) << 24;
		return value;
	}

	@Override
	public void onSizeChanged(int newWidth, int newHeight) {
		canvasWidth = newWidth;
		canvasHeight = newHeight;
	}

	/**
	 * Array mode ignores the press while the key is already down. A release not yet seen by a
	 * frame is dropped, so the press shows as new. Mask mode records a press edge and the held
	 * bit; with singleKeyHeld, pressing a second key first releases the one held.
	 */
	@Override
	protected void onKeyDown(int keyCode) {
		if (GameSettings.keyStateArrays) {
			lastMouseX = keyCode;
			byte index = getKeyIndex(keyCode);
			if (keyBuffer == null || keyBuffer[index] > 0) {
				return;
			}

			if (keyBuffer[index] < 0) {
				keyBuffer[index] = 0;
			}

			if (keyBuffer[index] < 126) {
				++keyBuffer[index];
			}
		} else {
			if (GameSettings.singleKeyHeld) {
				if (lastMouseY != keyCode && lastMouseY != -9999) {
					onKeyUp(lastMouseY);
				}

				lastMouseY = keyCode;
			}

			int bit = 1 << getKeyIndex(keyCode);
			keyDown2 |= bit;
			keyHeldBits |= bit;
		}

	}

	@Override
	protected void onKeyUp(int keyCode) {
		if (GameSettings.keyStateArrays) {
			byte index = getKeyIndex(keyCode);
			if (keyBuffer == null || keyBuffer[index] <= 0) {
				return;
			}

			keyBuffer[index] *= -1;
		} else {
			if (GameSettings.singleKeyHeld && keyCode == lastMouseY) {
				lastMouseY = -9999;
			}

			int bit = 1 << getKeyIndex(keyCode);
			keyUp2 |= bit;
			keyHeldBits &= ~bit;
		}

	}

	/**
	 * Draws the frame into graphics; updateFrame calls it once per frame.
	 */
	abstract void paint();

	@Override
	public void onPaint(Graphics g) {
		updateFrame(g);
	}

	public InputStream getResourceStream(String path) {
		return openResource("".getClass(), path);
	}

	/** MIME type of a sound by its pack type tag. */
	static String getContentType(int type) {
		return type == 1 ? "audio/midi" : type == 2 ? "audio/mpeg" : "audio/x-wav";
	}

	/**
	 * Language index 0..14 to its code; any other index gives null.
	 */
	String getLanguageCode(int langCode) {
		String code;
		switch (langCode) {
		case 0:
			code = langEN;
			break;
		case 1:
			code = langDE;
			break;
		case 2:
			code = langFR;
			break;
		case 3:
			code = langIT;
			break;
		case 4:
			code = langES;
			break;
		case 5:
			code = langBR;
			break;
		case 6:
			code = langPT;
			break;
		case 7:
			code = langJP;
			break;
		case 8:
			code = langCN;
			break;
		case 9:
			code = langKR;
			break;
		case 10:
			code = langRU;
			break;
		case 11:
			code = langTR;
			break;
		case 12:
			code = langPL;
			break;
		case 13:
			code = langCZ;
			break;
		case 14:
			code = langNL;
			break;
		default:
			code = null;
		}

		return code;
	}

	/**
	 * Game logic step, run once per loop iteration after the repaint request; empty here.
	 */
	public void tick() {
	}

	/**
	 * Acts only while stopped: resets the screen size, allocates key arrays and the back buffer,
	 * seeds the random source and marks the engine running. The loop then starts on a new thread,
	 * or under serialCallbacks is handed to deviceManager.
	 */
	protected void startEngine() {
		if (engineState < 0) {
			canvasWidth = GameSettings.screenWidth;
			canvasHeight = GameSettings.screenHeight;

			if (GameSettings.keyStateArrays) {
				keyStates = new byte[20];
				keyBuffer = new byte[20];
			}

			if (GameSettings.doubleBuffered) {
				if (GameSettings.squareBackBuffer) {
					int size;
					if (getWidth() > getHeight()) {
						size = getWidth();
					} else {
						size = getHeight();
					}

					offscreenImage = Image.createEmptyImage(size, size);
				} else {
					offscreenImage = Image.createEmptyImage(getWidth(), getHeight());
				}

				offscreenGraphics = offscreenImage.getGraphics();
			}

			GameEngine.seedRandom(System.currentTimeMillis());
			engineState = 0;
			if (GameSettings.serialCallbacks) {
				if (GameEngine.deviceManager != null) {
					GameEngine.deviceManager.runOrQueue((Runnable) this);
				}
			} else {
				new Thread(this).start();
			}
		}
	}

	/**
	 * Frees the key arrays, back buffer and strings when the loop ends.
	 */
	protected void releaseEngine() {
		if (GameSettings.keyStateArrays) {
			keyStates = null;
			keyBuffer = null;
		}

		if (GameSettings.doubleBuffered) {
			offscreenImage = null;
			offscreenGraphics = null;
		}

		GameEngine.strings = null;
		collectGarbage();
	}

	@Override
	public void onPauseGame() {
		pause();
	}

	@Override
	public void onResumeGame() {
		resume();
	}

	/**
	 * Makes this view the current screen if it is not already, and goes full screen unless
	 * skipFullScreen is set.
	 */
	protected void showOnDisplay() {
		if (GameEngine.deviceManager != null
				&& GameEngine.deviceManager.getScreen() != this) {
			GameEngine.deviceManager.setScreen((Screen) this);
		}

		if (!GameSettings.skipFullScreen) {
			setFullScreenMode(true);
		}

	}

	/**
	 * Frame loop: request a repaint, run tick(), then wait out the rest of the frame period. Its
	 * own thread loops until engineState turns negative; under serialCallbacks each call runs one
	 * iteration.
	 */
	@Override
	public void run() {
		boolean serial = GameSettings.serialCallbacks;

		stopped: {
			try {

				if (!GameSettings.serialCallbacks) {
					showOnDisplay();
				}

				// Frames may be drawn from here on.
				GameEngine.updating = false;

				do {
					if (engineState < 0) {
						break stopped;
					}

					if (!paused2) {
						refresh();
						if (GameSettings.serviceRepaintsEachFrame) {
							sleepFrame();
						}

						tick();
						long cur_time = System.currentTimeMillis();
						// Taking the minimum keeps a clock that moved backwards from making the
						// elapsed time negative.
						lastTickTime = Math.min(lastTickTime, cur_time);
						if (GameSettings.sleepBetweenFrames) {
							// Sleeps what is left of the frame period, at least 1 ms; e.g. a 50 ms
							// period after 12 ms of work sleeps 38.
							Thread.sleep(Math.max(1L, (long) frameIntervalMs
									- (cur_time - lastTickTime)));
						} else {
							while (cur_time - lastTickTime < frameIntervalMs) {
								Thread.yield();
								cur_time = System.currentTimeMillis();
								lastTickTime = Math.min(lastTickTime, cur_time);
							}
						}

						lastTickTime = System.currentTimeMillis();
					} else {
						lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
						if (GameSettings.sleepBetweenFrames) {
							Thread.sleep(1L);
						} else {
							Thread.yield();
						}
					}
				} while (!GameSettings.serialCallbacks);

				// Serial mode runs one iteration per call and queues itself again for the next.
				deviceManager.runOrQueue((Runnable) this);
				return;
			} catch (Exception e) {
				engineState = -1;
			}
		}

		// Reached when the state turned negative or the loop threw.
		releaseEngine();
		if (!GameSettings.noExitOnStop) {
			gameScreen.quit();
		}

	}

	/**
	 * Resets every timer to now so the pause is not counted as frame time, clears keys held during
	 * the pause, and may repaint at once.
	 */
	protected void resume() {
		if (paused2) {
			long now = System.currentTimeMillis();
			frameStartTime = lastTime = lastTickTime = now;
			paused2 = false;
			showOnDisplay();
			resumed = true;
			if (GameSettings.repaintOnResume && !updating) {
				refresh();
			}

			clearInputState();
		}

	}

	/**
	 * Marks the engine paused once and pauses all sound channels.
	 */
	protected void pause() {
		if (!paused2) {
			paused2 = true;
			SoundChannelManager.pauseAll();
		}
	}

    // Names the game calls these by
    static final int fixedToInt(int value) { return roundFixed(value); }
    /**
     * Each of these rounds a fixed-point value to the nearest integer.
     */
    static final int zoneTable(int value) { return roundFixed(value); }
    static final int fromPixels(int value) { return roundFixed(value); }
    static final int fromFixed(int value) { return roundFixed(value); }
    static final int toInt(int value) { return roundFixed(value); }
    static final void setColor(int color) { setColorInt(color); }
    static final void setDrawColor(int color) { setColorInt(color); }
    /**
     * Each of these converts degrees to angle units, truncating.
     */
    static final int fixedAngle(int angle) { return angleToFixed(angle); }
    static final int fromIntScaled(int angle) { return angleToFixed(angle); }
    static final int toAngle(int angle) { return angleToFixed(angle); }
    static final int degreesToFixed(int angle) { return angleToFixed(angle); }
    static final int toFixedAngle(int angle) { return angleToFixed(angle); }
    /**
     * Each of these shifts an integer into fixed point; large values overflow without warning.
     */
    static final int fromInt(int value) { return toFixed(value); }
    static final int intToFixed(int value) { return toFixed(value); }
    static final int fixedFromInt(int value) { return toFixed(value); }
    static final int fixedTable(int value) { return toFixed(value); }
    static final int fixedScale(int value) { return toFixed(value); }
    static final void clipRect(int x, int y, int w, int h) { setClipRect(x, y, w, h); }
    static final void setClip(int x, int y, int w, int h) { setClipRect(x, y, w, h); }
    static final void drawLine(int x1, int y1, int x2, int y2) { drawLineSafe(x1, y1, x2, y2); }
    /**
     * Each of these closes the pack stream; the pack name stays, so findResourceIndex reopens the
     * stream on the next read.
     */
    static void closeArchive() { closeDataStream(); }
    static void finishLoading() { closeDataStream(); }
    static void endStage() { closeDataStream(); }
    static void flush() { closeDataStream(); }
    static void closePack() { closeDataStream(); }
    static void clearAssetCache() { closeDataStream(); }
    static void closeResourcePack() { closeDataStream(); }
    static void releaseResource() { closeDataStream(); }
    static final void fillRect(int x, int y, int w, int h) { drawRectFilled(x, y, w, h); }
    /**
     * Angles are in angle units; the result is in the sine table's own scale.
     */
    static int sine(int angle) { return sinTableLookup(angle); }
    static int fixedSin(int angle) { return sinTableLookup(angle); }
    static int sinFixed(int angle) { return sinTableLookup(angle); }
    static int sinTable(int angle) { return sinTableLookup(angle); }
    static int sin(int angle) { return sinTableLookup(angle); }
    static final int fixedCos(int angle) { return cosFixed(angle); }
    static final int cos(int angle) { return cosFixed(angle); }
    static final int cosine(int angle) { return cosFixed(angle); }
    static final int cosTable(int angle) { return cosFixed(angle); }
    static int getPackEntryCount() { return getDataSize(); }
    /**
     * Each of these returns the highest key index pressed this frame, or -1.
     */
    public static int getKey() { return findPressedKey(); }
    public static int getKeyAction() { return findPressedKey(); }
    public static int getKeyPressed() { return findPressedKey(); }
    public static int getTouchIndex() { return findPressedKey(); }
    public static int getKeyCode() { return findPressedKey(); }
    public static int getPressedKey() { return findPressedKey(); }
    public static int lastKeyCode() { return findPressedKey(); }
    public static int pollKey() { return findPressedKey(); }
    static final int minOf(int a, int b) { return minInt(a, b); }
    static final int min(int a, int b) { return minInt(a, b); }
    static final int countItems(int a, int b) { return minInt(a, b); }
    static final int minValue(int a, int b) { return minInt(a, b); }
    public static void clearFrameState() { clearInputState(); }
    public static void clearInput() { clearInputState(); }
    public static void clearKeys() { clearInputState(); }
    public static void resetKeys() { clearInputState(); }
    public static void resetInput() { clearInputState(); }
    /**
     * Each of these returns an entry's payload bytes, decompressed when needed.
     */
    static byte[] readPackBytes(int offset) { return readResourceBytes(offset); }
    static byte[] readArchiveEntry(int offset) { return readResourceBytes(offset); }
    static byte[] readPackEntry(int offset) { return readResourceBytes(offset); }
    static byte[] readAsset(int offset) { return readResourceBytes(offset); }
    static byte[] readPackData(int offset) { return readResourceBytes(offset); }
    static byte[] readResource(int offset) { return readResourceBytes(offset); }
    static byte[] loadResource(int offset) { return readResourceBytes(offset); }
    static void copyBytes(Object source, int sourcePos, Object dest, int destPos, int length) { copyArray(source, sourcePos, dest, destPos, length); }
    static void debug(String value) { noopString(value); }
    static void log(String value) { noopString(value); }
    /**
     * Each of these returns a value from min up to max - 1.
     */
    static int randomInt(int min, int max) { return randomRange(min, max); }
    static int random(int min, int max) { return randomRange(min, max); }
    static int randomInRange(int min, int max) { return randomRange(min, max); }
    public static boolean isKeyHeld(int code) { return isKeyDown(code); }
    public static boolean isKeyActive(int code) { return isKeyDown(code); }
    static final int max(int a, int b) { return maxInt(a, b); }
    static final int canvasHeight() { return getScreenHeight(); }
    static final int viewportHeight() { return getScreenHeight(); }
    static final int screenHeight() { return getScreenHeight(); }
    static final int getCanvasHeight() { return getScreenHeight(); }
    static Object loadPackObject(int offset) { return readResourceObject(offset); }
    static Object readPackObject(int offset) { return readResourceObject(offset); }
    static void loadTextPack(String fileName, int resourceId) { openDataFileIndexed(fileName, resourceId); }
    static final int getCanvasWidth() { return getScreenWidth(); }
    static final int canvasWidth() { return getScreenWidth(); }
    static final int viewportWidth() { return getScreenWidth(); }
    static final int screenWidth() { return getScreenWidth(); }
    static boolean rectsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) { return inBounds(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2); }
    static int readStoredInt(byte[] data, int offset) { return readIntLE(data, offset); }
    static void check(boolean flag, String label) { addDebugToFlag(flag, label); }
    static void assertTrue(boolean flag, String label) { addDebugToFlag(flag, label); }
    static void debugAssert(boolean flag, String label) { addDebugToFlag(flag, label); }
    static final void releaseMemory() { collectGarbage(); }
    static void openResourcePack(String name) { openPack(name); }
    static void openArchive(String name) { openPack(name); }
    static void beginResource(String name) { openPack(name); }
    static void markStage(String name) { openPack(name); }
    static void openAsset(String name) { openPack(name); }
    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { drawTriangle(x1, y1, x2, y2, x3, y3); }
    /**
     * Returns 0, 1 or -1 as clipLineToRect does.
     */
    static int segmentHit(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) { return clipLineToRect(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2); }
    public static void setClearColor(int color) { setFillColor(color); }
    public static void setOverlayColor(int color) { setFillColor(color); }
    static final void drawString(String str, int x, int y, int anchor) { drawStringSafe(str, x, y, anchor); }
    static void loadConfig(String resourcePath) { loadAllStringsFrom(resourcePath); }
    static void loadPackIndex(String resourceName, int sinId, int cosId) { openDataFileSimple(resourceName, sinId, cosId); }
    static void loadSoundPack(String resourceName, int sinId, int cosId) { openDataFileSimple(resourceName, sinId, cosId); }
    /**
     * Splits data across several records when recordChunkSize is set.
     */
    static void saveRecord(String key, byte[] data) { saveRecords(key, data); }
    static void unloadTextPack() { unloadStrings(); }
    static byte[] loadRecord(String key) { return readRecordBytes(key); }
    static final void drawImage(Image img, int x, int y, int anchor) { drawImageSafe(img, x, y, anchor); }
    static void interpolate(int x0, int y0, int x1, int y1, int x2, int y2, int t) { bezierPoint(x0, y0, x1, y1, x2, y2, t); }
    public static void fillGradientRect(int x, int y, int width, int height, int fromColor, int toColor, int direction) { fillGradient(x, y, width, height, fromColor, toColor, direction); }
    static final void drawRect(int x, int y, int w, int h) { drawRectOutline(x, y, w, h); }
    /**
     * Enables a filter flag without resetting its parameters.
     */
    static final void setRenderMode(int feature) { enableFeature(feature); }
    static final int fixedRatio(int value) { return absInt(value); }
    static final int sign(int value) { return absInt(value); }
    static String getText(int index) { return getString(index); }
    String getLanguageFile(int langCode) { return getLanguageCode(langCode); }
    public static int releasedKey() { return findReleasedKey(); }

	// Members the game's pieces use

	/**
	 * The key updateInputState found active this frame: the highest key whose state is not zero
	 * (just pressed, held or just released), or -1 when none is. Only the array mode keeps it.
	 */
	static int getLastKey() {
		return lastKey;
	}

	static int nextRandom() { return getLastKey(); }
	static int currentTime() { return getLastKey(); }

	/**
	 * The frame's main drawing target (offscreen, filter or canvas), the one
	 * setCurrentGraphics(null) goes back to.
	 */
	static final Graphics getMainGraphics() {
		return baseGraphics;
	}

	/** Set when a touch should act on the current menu entry; nothing sets it yet. */
	static boolean touchTriggered = false;
	/** Set while input comes from touch instead of keys; nothing sets it yet. */
	static boolean touchInput = false;

    // Other names the pieces call these by
    static final int angleStep(int value) { return toFixed(value); }
    public static int pressedKey() { return findPressedKey(); }
    static final void setArgbColor(int color) { setFillColor(color); }
    static final void setGraphics(Graphics g) { setCurrentGraphics(g); }

	// Members the game's pieces use (2)
	// Restarts frame timing so a long load or set-up does not count as one frame.
	static void resetFrameTimer() { frameStartTime = lastTime = System.currentTimeMillis(); }

    // Names the state layer and the actors call these by
    public static int readTicks() { return findPressedKey(); }
    /** Cursor speed from a key's hold count: grows while the key is held, up to cap. */
    static final int scaleInput(int held, int cap) { return minInt(held, cap); }
    /**
     * Little-endian 32-bit value from a byte array.
     */
    static int readInt(byte[] data, int offset) { return readIntLE(data, offset); }
    static final int maxValue(int a, int b) { return maxInt(a, b); }
    public static void setAlphaColor(int color) { setFillColor(color); }
    /**
     * Both fill with the colour last given to setFillColor, within the current clip.
     */
    public static void fillAlphaRect(Graphics g, int x, int y, int width, int height) { fillRectCached(g, x, y, width, height); }
    static void clearRegion(Graphics g, int x, int y, int width, int height) { fillRectCached(g, x, y, width, height); }
}
