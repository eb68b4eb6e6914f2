package com.solsatra.android.GAND.GloftAVAT_EN;

/**
 * Every field is a mutable static shared by the whole process, so a write from any class changes
 * it for all readers. Fields declared with no initializer (flagYb, flagYc, flagYe, flagZJ, flagZK,
 * flagAA, flagAB, flagAI, flagAM, flagBb to flagBd, flagBE, flagBF) start as false by Java
 * default.
 */
class GameSettings {
    /**
     * Default 480 by 320. ScreenLayout and ScreenSize read the size through GameEngine, not these
     * fields, so setting these does not move the constants held there.
     */
    public static int screenWidth = 480, screenHeight = 320;
    public static boolean fullScreenMode = false;
    public static int currentMode = 0;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean debugMode = false;
    public static boolean isPaused = false;
    public static boolean vibrationEnabled = true;
    public static boolean flagYb;
    public static boolean flagYc;
    public static boolean flagYd = true;
    public static boolean flagYe;
    public static boolean flagYf = false;
    public static boolean flagYg = false;
    public static int frameRate = 25;
    public static boolean flagYi = true;
    public static boolean flagYj = true;
    public static boolean flagYk = false;
    public static boolean flagYl = false;
    /**
     * Kept at or below MAX_CONNECT_TIMEOUT (3000 versus 30000). Keep that order if either changes,
     * in case code clamps one against the other.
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
     * These match the Android KeyEvent codes: 82 is KEYCODE_MENU, 4 is KEYCODE_BACK, 23 is
     * KEYCODE_DPAD_CENTER, and 19 to 22 are DPAD_UP, DOWN, LEFT and RIGHT. Being mutable, they can
     * be remapped at run time, so compare key events against these fields rather than literals.
     */
    public static int keyMenu = 82;
    public static int keyBack = 4;
    public static int keyCenter = 23;
    public static int keyUp = 19;
    public static int keyDown = 20;
    public static int keyLeft = 21;
    public static int keyRight = 22;
    public static boolean flagYD = true;
    public static boolean flagYE = false;
    public static boolean flagYF = false;
    public static boolean flagYG = false;
    public static boolean flagYH = false;
    public static int redBits = 8;
    public static int greenBits = 8;
    public static boolean flagYK = true;
    public static boolean flagYL = true;
    public static boolean flagYM = false;
    public static boolean flagYN = false;
    public static int textureSize = 32;
    public static int maxRetries = 10;
    public static boolean flagYQ = true;
    public static int startLevel = 1;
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
     * -1 lies outside any valid zero-based index, so it can mark "no id". Real ids must not use
     * it.
     */
    public static int defaultId = -1;
    public static boolean flagZq = false;
    public static boolean flagZr = false;
    public static int retryCount = 5;
    public static boolean flagZt = true;
    public static boolean flagZu = false;
    public static boolean flagZv = false;
    public static int volumeLevel = 25;
    public static boolean flagZx = true;
    public static int colorDepth = 16;
    public static int version = 3;
    public static int memoryLimit = 48192;
    /**
     * Same -1 "nothing" value as defaultId. The noneValueB to noneValueE fields below repeat it
     * independently, so changing one leaves the others at -1.
     */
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
     * minLevel and startLevel both start at 1, and startIndex is also 1. Raising minLevel above
     * startLevel would make the starting level fall under the minimum.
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
     * Holds the same 320 as screenHeight but is a separate field. Updating one does not update the
     * other.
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
    public static int startIndex = 1;
    public static boolean flagBJ = true;
    public static boolean flagBK = false;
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
     * Named holders for 0, 1 and 4. Since they are mutable, reassigning one changes every use that
     * reads it in place of a literal.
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
}
