package com.solsatra.android.GAND.GloftAVAT_EN;

public interface Sampler extends Marker
{
    /**
     * Returns one sample at the given resolution.
     */
    abstract public int readSample( int resolution );
}
