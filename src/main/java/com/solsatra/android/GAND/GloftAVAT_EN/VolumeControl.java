package com.solsatra.android.GAND.GloftAVAT_EN;

public interface VolumeControl extends Marker
{
    /**
     * Sets the volume to a percentage and returns the level reached.
     */
    abstract public int setLevel( int level );
}
