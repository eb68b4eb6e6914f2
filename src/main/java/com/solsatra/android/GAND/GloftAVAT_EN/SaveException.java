/*
 * Signals a save error as a GraphicsException, with or without a string argument.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class SaveException extends GraphicsException
{
    public SaveException(){}
    public SaveException(String s){}
}
