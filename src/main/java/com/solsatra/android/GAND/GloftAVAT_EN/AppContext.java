package com.solsatra.android.GAND.GloftAVAT_EN;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's Context, set by GameScreen when it is created, the debug flags, and the game's data
 * packs, which ship as the app's assets ("/2" is the asset "2").
 */
public class AppContext {
    public static boolean debug = false;
    public static boolean debugLog = false;
    static Context context;

    public static Context getContext() {
        return context;
    }

    /** Null when the pack does not exist, as a MIDlet's resource lookup gives. */
    public static InputStream getResourceAsStream(String path) {
        try {
            return context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        } catch (IOException e) {
            return null;
        }
    }
}
