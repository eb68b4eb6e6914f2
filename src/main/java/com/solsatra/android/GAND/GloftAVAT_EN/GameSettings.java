/*
 * Holds the game's switches and tuning numbers as public static fields that classes in the package
 * read and may overwrite at run time; with no methods, the class initializer is the only code.
 * Initializers run in source order when the class is first used, and a few fields are computed
 * from earlier ones: pixelBufferSize from the screen size, and the soft-key and key-code fields
 * from the key bindings. Those values are copied once, so changing a source field later leaves its
 * derived fields as they were. None of the fields is final, so the compiler does not inline them
 * into readers.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.view.KeyEvent;

class GameSettings {
    /**
     * pixelBufferSize below reads these once: 480 × 320 gives 153600 ints. Assigning new sizes
     * afterwards leaves pixelBufferSize at 153600 unless it is set as well.
     */
    public static int screenWidth = 480, screenHeight = 320;
    public static boolean fullScreenMode = false;
    public static int currentMode = 0;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean debugMode = false;
    public static boolean isPaused = false;
    public static boolean vibrationEnabled = true;
    /**
     * Booleans with no initializer, such as flagYb and flagYc here, start false, the Java default
     * for fields.
     */
    public static boolean flagYb;
    public static boolean flagYc;
    public static boolean flagYd = true;
    public static boolean flagYe;
    public static boolean flagYf = false;
    public static boolean flagYg = false;
    /**
     * tickRate also starts at 25, but the two are separate fields and neither is computed from the
     * other, so changing one leaves the other as it was.
     */
    public static int frameRate = 25;
    public static boolean flagYi = true;
    public static boolean flagYj = true;
    public static boolean flagYk = false;
    public static boolean flagYl = false;
    /**
     * It is not final despite the constant-style name, so any code may overwrite it. The default
     * 3000 is a tenth of MAX_CONNECT_TIMEOUT (30000) and below DEF_READ_TIMEOUT (7000).
     */
    public static int DEF_CONNECT_TIMEOUT = 3000;
    public static boolean flagYn = false;
    public static boolean flagYo = false;
    public static boolean flagYp = false;
    public static boolean flagYq = false;
    public static boolean flagYr = false;
    public static int fontSize = 16;
    public static boolean flagYt = false;
    public static boolean flagYu = false;
    public static boolean flagYv = true;
    /**
     * Being mutable, these can be remapped at run time, so compare key events against these
     * fields rather than literals.
     */
    public static int keyMenu = KeyEvent.KEYCODE_MENU;
    /**
     * softKeyLeft, softKeyRight and the keyCode fields copy these bindings when the class
     * initializes. Remapping a binding at run time does not carry over to its copy unless that
     * copy is assigned too.
     */
    public static int keyBack = KeyEvent.KEYCODE_BACK;
    public static int keyCenter = KeyEvent.KEYCODE_DPAD_CENTER;
    public static int keyUp = KeyEvent.KEYCODE_DPAD_UP;
    public static int keyDown = KeyEvent.KEYCODE_DPAD_DOWN;
    public static int keyLeft = KeyEvent.KEYCODE_DPAD_LEFT;
    public static int keyRight = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static boolean flagYD = true;
    public static boolean flagYE = false;
    public static boolean flagYF = false;
    public static boolean flagYG = false;
    public static boolean flagYH = false;
    public static int fixedBits = 8;
    public static int angleBits = 8;
    public static boolean flagYK = true;
    public static boolean flagYL = true;
    public static boolean flagYM = false;
    public static boolean flagYN = false;
    public static int textureSize = 32;
    public static int maxRetries = 10;
    public static boolean flagYQ = true;
    public static int soundChannelCount = 1;
    public static boolean flagYS = false;
    public static boolean flagYT = false;
    public static boolean flagYU = false;
    public static boolean flagYV = true;
    public static boolean flagYW = true;
    public static boolean flagYX = true;
    public static boolean flagYY = true;
    public static boolean flagYZ = false;
    public static boolean flagZa = false;
    public static boolean flagZb = true;
    public static boolean flagZc = false;
    public static boolean flagZd = false;
    public static boolean flagZe = false;
    public static boolean flagZf = false;
    public static boolean flagZg = false;
    public static int bufferSize = 256;
    public static boolean flagZi = false;
    public static boolean flagZj = false;
    public static boolean flagZk = false;
    public static boolean flagZl = false;
    public static boolean flagZm = false;
    public static boolean flagZn = false;
    public static boolean flagZo = false;
    /**
     * This is one of several ints that start at -1, along with noneValue and noneValueB to
     * noneValueE. Each is a separate field, so setting one leaves the others at -1.
     */
    public static int defaultId = -1;
    public static boolean flagZq = false;
    public static boolean flagZr = false;
    public static int layerCount = 5;
    public static boolean flagZt = true;
    public static boolean flagZu = false;
    public static boolean flagZv = false;
    public static int tickRate = 25;
    public static boolean flagZx = true;
    public static int colorDepth = 16;
    public static int version = 3;
    public static int memoryLimit = 48192;
    public static int noneValue = -1;
    public static int cacheSize = 256;
    public static int channelCount = 8;
    public static boolean flagZE = false;
    public static boolean flagZF = false;
    public static boolean flagZG = false;
    public static boolean flagZH = true;
    public static boolean flagZI = true;
    public static boolean flagZJ;
    public static boolean flagZK;
    public static boolean flagZL = false;
    public static boolean flagZM = true;
    public static boolean flagZN = true;
    public static boolean flagZO = true;
    public static boolean flagZP = false;
    public static boolean flagZQ = false;
    public static boolean flagZR = false;
    public static boolean flagZS = false;
    public static boolean flagZT = false;
    public static boolean flagZU = false;
    public static boolean flagZV = false;
    public static boolean flagZW = false;
    /**
     * minLevel starts at 1, and startIndex is also 1.
     */
    public static int minLevel = 1;
    public static boolean flagZY = false;
    public static boolean flagZZ = false;
    public static boolean flagAa = false;
    public static boolean flagAb = false;
    public static boolean flagAc = false;
    public static boolean flagAd = false;
    public static boolean flagAe = true;
    public static boolean flagAf = false;
    public static boolean flagAg = false;
    public static boolean flagAh = false;
    public static boolean flagAi = true;
    public static boolean flagAj = false;
    public static boolean flagAk = false;
    public static boolean flagAl = true;
    public static boolean flagAm = false;
    public static boolean flagAn = false;
    public static boolean flagAo = false;
    public static boolean flagAp = true;
    public static int audioBits = 16;
    public static boolean flagAr = false;
    public static boolean flagAs = false;
    public static boolean flagAt = false;
    public static boolean flagAu = false;
    public static boolean flagAv = false;
    public static boolean flagAw = true;
    public static boolean flagAx = false;
    public static boolean flagAy = false;
    public static boolean flagAz = true;
    /**
     * With no initializer this stays false until some code sets it, as do flagAB, flagAI, flagAM
     * and the other booleans declared without a value.
     */
    public static boolean flagAA;
    public static boolean flagAB;
    public static boolean flagAC = true;
    public static boolean flagAD = true;
    public static boolean flagAE = true;
    public static boolean flagAF = true;
    public static boolean flagAG = true;
    public static boolean flagAH = true;
    public static boolean flagAI;
    public static boolean flagAJ = false;
    public static boolean flagAK = false;
    public static boolean flagAL = true;
    public static boolean flagAM;
    public static boolean flagAN = true;
    public static boolean flagAO = true;
    public static boolean flagAP = true;
    public static boolean flagAQ = true;
    public static boolean flagAR = true;
    public static boolean flagAS = false;
    public static boolean flagAT = false;
    public static boolean flagAU = true;
    public static boolean flagAV = false;
    public static boolean flagAW = true;
    public static boolean flagAX = false;
    public static boolean flagAY = true;
    public static boolean flagAZ = false;
    public static boolean flagBa = true;
    public static boolean flagBb;
    public static boolean flagBc;
    public static boolean flagBd;
    public static boolean flagBe = true;
    public static boolean flagBf = false;
    public static boolean flagBg = false;
    public static boolean flagBh = false;
    public static int pixelDepth = 16;
    public static boolean flagBj = true;
    public static boolean flagBk = false;
    public static boolean flagBl = false;
    public static boolean flagBm = true;
    public static boolean flagBn = false;
    public static boolean flagBo = false;
    public static boolean flagBp = false;
    public static boolean flagBq = false;
    public static boolean flagBr = false;
    public static boolean flagBs = false;
    public static boolean flagBt = false;
    public static boolean flagBu = false;
    public static boolean flagBv = false;
    public static boolean flagBw = true;
    public static boolean flagBx = false;
    /**
     * This is a literal 320, not derived from screenHeight, so changing screenHeight does not
     * change this field.
     */
    public static int screenHeightAlt = 320;
    public static boolean flagBz = true;
    public static boolean flagBA = false;
    public static boolean flagBB = false;
    public static boolean flagBC = false;
    public static boolean flagBD = false;
    public static boolean flagBE;
    public static boolean flagBF;
    public static boolean flagBG = true;
    public static boolean flagBH = true;
    /**
     * This is a separate field from minLevel. Both start at 1, but nothing in the initializer ties
     * one to the other.
     */
    public static int startIndex = 1;
    public static boolean flagBJ = true;
    public static boolean flagBK = false;
    /**
     * Like DEF_CONNECT_TIMEOUT this is mutable, and nothing here checks that the default timeouts
     * stay at or below it.
     */
    public static int MAX_CONNECT_TIMEOUT = 30000;
    public static boolean flagBM = false;
    public static boolean flagBN = false;
    public static boolean flagBO = false;
    public static boolean flagBP = false;
    public static boolean flagBQ = true;
    public static boolean flagBR = false;
    public static boolean flagBS = false;
    public static boolean flagBT = false;
    public static boolean flagBU = false;
    public static boolean flagBV = false;
    public static boolean flagBW = false;
    public static boolean flagBX = false;
    public static boolean flagBY = false;
    public static boolean flagBZ = false;
    public static int DEF_READ_TIMEOUT = 7000;
    public static int noneValueB = -1;
    public static int noneValueC = -1;
    public static int noneValueD = -1;
    public static int noneValueE = -1;
    /**
     * These hold 0, 1 and 4 only by default. Like every field here they can be reassigned, so a
     * reader cannot assume the values still match the names.
     */
    public static int zeroValue = 0;
    public static int oneValue = 1;
    public static int fourValue = 4;
    public static int maxItems = 400;
    public static boolean flagCj = false;
    public static boolean flagCk = true;
    public static boolean flagCl = true;
    public static boolean flagCm = true;
    public static boolean flagCn = false;
    public static boolean flagCo = false;
    public static boolean flagCp = true;
    public static boolean flagCq = true;
    public static boolean flagCr = false;
    public static boolean flagCs = true;
    public static boolean flagCt = true;
    public static boolean flagCu = true;
    public static boolean flagCv = true;
    public static boolean flagCw = true;
    public static boolean flagCx = true;
    public static boolean flagCy = false;
    public static boolean soundDebug = false;
    public static boolean fontDebug = false;
    public static boolean debugToggleKey = false;
    /** Fill tile edge in pixels; fillTileSize squared must stay below pixelBufferSize to share it. */
    public static int fillTileSize = 64;
    public static boolean fillUsesImage = true;
    /** Length of each ImageSet scratch buffer in ints: room for a frame the size of the screen. */
    public static int pixelBufferSize = screenWidth * screenHeight;
    /** The game's getKey reads lastKey and keyDownMask, which only the array mode keeps. */
    public static boolean keyStateArrays = true;
    public static boolean singleKeyHeld = false;
    public static boolean absoluteKeyCodes = false;
    /** Unswapped, softKeyLeft gives action 19 (back) and softKeyRight action 18 (select). */
    public static boolean swapSoftKeys = false;
    /**
     * These are filled from keyBack and keyMenu at class load, so by default the left soft key
     * code is KEYCODE_BACK and the right one is KEYCODE_MENU.
     */
    public static int softKeyLeft = keyBack;
    public static int softKeyRight = keyMenu;
    /**
     * The directional and fire codes start as copies of keyUp, keyDown, keyLeft, keyRight and
     * keyCenter, so fire defaults to the D-pad centre key.
     */
    public static int keyCodeUp = keyUp;
    public static int keyCodeDown = keyDown;
    public static int keyCodeLeft = keyLeft;
    public static int keyCodeRight = keyRight;
    public static int keyCodeFire = keyCenter;
    /** Text packs are read whole per resource; the chunk values apply only with chunkedStrings. */
    public static boolean chunkedStrings = false;
    public static int stringChunkBits = 10;
    public static int stringChunkCount = 4;
    public static boolean cacheStrings = true;
    /** GameEngine.decodeUtf8 drops a string ending in a three-byte character; use the platform. */
    public static boolean customUtf8 = false;
    public static boolean compressionEnabled = true;
    /** Read and discard in 4 KB steps: stops at end of stream, where skip() could return 0. */
    public static int skipBufferSize = 4096;
    public static int recordChunkSize = 0;
    public static boolean sharedRecordStore = false;
    public static boolean recordResources = false;
    public static boolean cacheFiles = false;
    public static boolean gcAfterLoad = false;
    public static int minFreeMemory = 0;
    public static boolean makeImagesTransparent = false;
    public static boolean normalizeMagenta = false;
    /** GameCanvasView scales the whole frame, so the engine draws at game coordinates. */
    public static boolean scaleCoordinates = false;
    public static boolean scaleGraphics = false;
    public static boolean scaleBackBuffer = false;
    /** GameCanvasView already paints into its own back buffer. */
    public static boolean doubleBuffered = false;
    public static boolean squareBackBuffer = false;
    public static boolean alsoClipRect = false;
    public static boolean sortLinePoints = false;
    public static boolean fillRectViaImage = false;
    public static boolean clampDrawRegion = false;
    public static boolean drawRegionViaImage = false;
    public static boolean resetTranslateForRgb = false;
    public static boolean clipToGraphicsClip = false;
    public static boolean compactRgbOffset = false;
    public static boolean blitToTargetBuffer = false;
    public static boolean drawRgbViaImage = false;
    public static boolean manualRgbClip = false;
    public static boolean forceManualRgbClip = false;
    public static boolean forceRgbAlpha = false;
    public static boolean allocateFilterBuffer = false;
    /** No game code drives the pixel filters, so they stay off. */
    public static boolean effectsSupported = false;
    public static boolean effect0Enabled = false;
    public static boolean effect1Enabled = false;
    public static boolean effect2Enabled = false;
    public static boolean effect3Enabled = false;
    public static boolean effect4Enabled = false;
    public static boolean effect9Enabled = false;
    public static boolean additiveBlendEnabled = false;
    public static boolean multiplyBlendEnabled = false;
    public static boolean grayscaleEnabled = false;
    public static boolean shineEnabled = false;
    public static boolean alphaFadeEnabled = false;
    public static boolean scaleEffectEnabled = false;
    public static boolean effectAEnabled = false;
    public static boolean effectBEnabled = false;
    /** BitmapFont's buffered path has no row buffer and draws at alpha 0x0F; draw pixels. */
    public static boolean usePixelFontRendering = true;
    /** Map tiles: 36-pixel cells, 16-bit indices (65535 is empty). */
    public static boolean powerOfTwoTiles = false;
    public static boolean wideTileIndices = true;
    public static boolean clipEachTile = false;
    /** ImageSet.drawTileFlipped takes the corner its flags mirror or flip to. */
    public static boolean offsetFlippedTiles = true;
    public static boolean overlayLayerEnabled = false;
    /** A sequence that played out stays on its last frame. */
    public static boolean paintWhenFinished = true;
    public static boolean skipZeroDurationFrames = true;
    public static boolean singleFrameStep = false;
    /** Only the worker thread drains the sound queue; the game just enqueues. */
    public static boolean soundThreadEnabled = true;
    public static boolean synchronizedSoundQueue = true;
    public static boolean soundUpdateEnabled = true;
    public static boolean preloadSounds = true;
    public static boolean prepareOnLoad = true;
    public static boolean rewindOnLoad = true;
    /** A stopped player is paused, so a new start rewinds it first. */
    public static boolean seekOnStart = true;
    public static boolean releaseOnStop = false;
    public static boolean timedSoundState = false;
    public static boolean loadSoundsByName = false;
    /** AudioVolumeControl sets the device's music stream, so the game leaves it to the user. */
    public static boolean volumeControlEnabled = false;
    public static boolean serialCallbacks = false;
    public static boolean sleepBetweenFrames = true;
    public static boolean serviceRepaintsEachFrame = false;
    public static boolean trackFrameTime = true;
    public static boolean resetAfterLongGap = false;
    /**
     * longGapMs starts at 3000, the same number as DEF_CONNECT_TIMEOUT's default, but the two are
     * separate fields with no link between them.
     */
    public static int longGapMs = 3000;
    public static boolean repaintOnResume = true;
    public static boolean skipFullScreen = false;
    public static boolean noExitOnStop = false;
}
