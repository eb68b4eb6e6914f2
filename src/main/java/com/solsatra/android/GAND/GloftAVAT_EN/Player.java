/*
 * Contract for a playable sound: lifecycle control, rewinding and seeking, a loop count, and an
 * integer state. SoundFactory hands out its sounds through this type.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

abstract public interface Player
{
    public abstract void close();
    public abstract void prepare();
    public abstract void rewind();    
    public abstract void reset();
    public abstract int getState();    
    public abstract long seek(long p0);    
    public abstract void setLoopCount(int p0);    
    public abstract void start();
    public abstract void stop();
}
