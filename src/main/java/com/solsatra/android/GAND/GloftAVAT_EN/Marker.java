package com.solsatra.android.GAND.GloftAVAT_EN;

/**
 * Empty interface with no methods, so implementing it only adds a type.
 */
abstract public interface Marker
{
}
