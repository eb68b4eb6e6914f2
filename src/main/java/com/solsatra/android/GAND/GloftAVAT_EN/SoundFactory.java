/*
 * Builds a SoundPlayer from a stream, passing it a file name built from the stream's hash code,
 * such as SndDmp12345.tmp. A stream reporting no available bytes yields null, and loadSound always
 * returns null.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import java.io.IOException;
import java.io.InputStream;

public final class SoundFactory
{
    static int tempFileCount = 0;
    
    public static Player createSound(InputStream stream, String type)
        throws MediaException, IOException
    {
		SoundPlayer soundplayer = null;
		if (stream.available() > 0) {
			int hash = stream.hashCode();
			String tempFile = new String("SndDmp" + hash + ".tmp");
			soundplayer = new SoundPlayer(tempFile, stream);
			String msg = "created temp file '" + tempFile + "' for sound";
		}    	
        
        return soundplayer;  
    }

    public static Player loadSound(String s){
    	return null;
    }
}
