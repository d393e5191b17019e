package com.VelvoNo.dubstepmusicplayer;

import android.media.MediaPlayer;

/**
 * Callbacks for a player that reacts to audio focus changes and MediaPlayer preparation,
 * completion and error events.
 */
public interface MusicFocusable {
    //signals that audio focus was gained
    public void onGainedAudioFocus();
	public void onPrepared(MediaPlayer mp);
	public void onCompletion(MediaPlayer mp);
    public void onMusicRetrieverPrepared();
    public boolean onError(MediaPlayer mp, int what, int extra);
    //signals that audio focus was lost.
    //If canDuck is true, then you can lower the volume instead
    //of stopping playback, otherwise, you must stop playback now.
    public void onLostAudioFocus(boolean canDuck);
    

}
