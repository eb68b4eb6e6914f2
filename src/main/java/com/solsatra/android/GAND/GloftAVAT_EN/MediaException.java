/*
 * Checked exception whose message always starts with "MediaException", then a space and any given
 * text.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class MediaException extends Exception
{
    public MediaException(){
    	super("MediaException");
    }
    public MediaException(String s){
    	super("MediaException "+s);
    }
}
