/*
 * Signals a configuration error as a GraphicsException, with or without a string argument.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class ConfigException extends GraphicsException{
	public ConfigException() {
	}
	public ConfigException(String s) {
	}
}
