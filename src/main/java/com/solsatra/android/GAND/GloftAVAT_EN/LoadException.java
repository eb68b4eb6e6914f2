/*
 * Checked exception carrying no message or data of its own.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class LoadException extends Exception{}
