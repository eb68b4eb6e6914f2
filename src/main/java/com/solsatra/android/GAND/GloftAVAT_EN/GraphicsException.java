/*
 * A checked exception type for graphics failures, with two constructors.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GraphicsException extends Exception {
	public GraphicsException(){
		super();
	}
	
	public GraphicsException(String message) {
    }
}
