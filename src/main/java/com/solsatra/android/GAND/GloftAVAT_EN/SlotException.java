/*
 * Signals a slot error as a GraphicsException, with or without a string argument.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class SlotException extends GraphicsException
{
    public SlotException(){}
    public SlotException(String s){}
}
