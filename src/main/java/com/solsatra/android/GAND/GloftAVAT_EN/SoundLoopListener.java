/*
 * On playback completion, sets the owning SoundPlayer's state to 300 and seeks the MediaPlayer
 * back to position 0, ready for another start.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.media.MediaPlayer;

class SoundLoopListener implements MediaPlayer.OnCompletionListener
{

    final SoundPlayer target;

    SoundLoopListener(SoundPlayer _target)
    {
        target = _target;
    }

    public void onCompletion(MediaPlayer mediaplayer)
    {
        target.state = 300;
        if(mediaplayer != null)
            mediaplayer.seekTo(0);
    }
}
