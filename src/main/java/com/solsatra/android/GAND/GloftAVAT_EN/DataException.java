/*
 * Signals a data error as a GraphicsException, with or without a string argument.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class DataException extends GraphicsException
{
    public DataException(){}
    public DataException(String s){}
}
