/*
 * Plays the address from an ACTION_URL intent as a foreground service. It takes audio focus and
 * prepares a MediaPlayer asynchronously; onPrepared then starts playback and signals
 * Main.closeHandler. ACTION_STOP, the stream's end, a player error and onDestroy all go through
 * stopPlaying, which releases the player, gives up focus and leaves the foreground, and an error
 * also signals Main.errorHandler. mPlayer is null before the first URL and after each release,
 * which the focus callbacks check.
 */
package com.VelvoNo.dubstepmusicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Foreground service that plays the stream Main hands it with action URL, and lets it go on action
 * STOP, on stopService, at the stream's end or on an error.
 */
public class MusicService extends Service implements MusicFocusable, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	public static final String ACTION_URL = "com.VelvoNo.dubstepmusicplayer.action.URL";
	public static final String ACTION_STOP = "com.VelvoNo.dubstepmusicplayer.action.STOP";
	final int NOTIFICATION_ID = 1;
	final String CHANNEL_ID = "stream";
	MediaPlayer mPlayer;
	AudioManager mAudioManager;
	Uri mStreamUri;

	@Override
	public IBinder onBind(Intent intent) {
		// Null makes the service unbindable, so it is driven only by start intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_URL.equals(intent.getAction())) {
			// A second URL intent replaces the address, and onMusicRetrieverPrepared releases the
			// old player before building a new one.
			mStreamUri = intent.getData();
			// Main starts this service with startForegroundService, which needs startForeground soon.
			startForeground(NOTIFICATION_ID, buildNotification());
			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// This service is the focus listener, so later focus changes arrive in
			// onAudioFocusChange.
			mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			onMusicRetrieverPrepared();
		}
		else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			stopPlaying();
			stopSelf();
		}
		// After its process is killed, the system does not recreate the service unless start
		// intents are pending.
		return START_NOT_STICKY;
	}

	private Notification buildNotification() {
		Notification.Builder builder = new Notification.Builder(this);
		// Channels exist only from Android O on; calling this again with an existing channel id
		// does not create a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Stream", NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId(CHANNEL_ID);
		}
		return builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("Dubstep Music").setContentText("Playing the stream").build();
	}

	//the stream's address is in hand: set up the player and prepare it for that address
	public void onMusicRetrieverPrepared() {
		if (mPlayer != null)
			mPlayer.release();
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(this, mStreamUri);
			// prepareAsync returns at once, and onPrepared or onError follows later.
			mPlayer.prepareAsync();
		}
		catch (IOException e) {
			// A failing setDataSource takes the same path as a player error, so Main is told and
			// the service stops.
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		mp.start();
		// MusicServiceTest sees this message close Main's connect dialog.
		Main.closeHandler.sendEmptyMessage(0);
	}

	//the stream has ended
	public void onCompletion(MediaPlayer mp) {
		stopPlaying();
		stopSelf();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Main.errorHandler.sendEmptyMessage(0);
		stopPlaying();
		stopSelf();
		// True marks the error handled, so MediaPlayer does not call onCompletion as well.
		return true;
	}

	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			onGainedAudioFocus();
		else
			onLostAudioFocus(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
	}

	public void onGainedAudioFocus() {
		if (mPlayer != null) {
			mPlayer.setVolume(1.0f, 1.0f);
			mPlayer.start();
		}
	}

	public void onLostAudioFocus(boolean canDuck) {
		if (mPlayer == null)
			return;
		if (canDuck)
			mPlayer.setVolume(0.1f, 0.1f);
		else
			mPlayer.pause();
	}

	@Override
	public void onDestroy() {
		stopPlaying();
		super.onDestroy();
	}

	//releases the player, gives up audio focus and leaves the foreground
	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mAudioManager != null)
			mAudioManager.abandonAudioFocus(this);
		// true also removes the notification.
		stopForeground(true);
	}
}
