/*
 * Builds Main, registers the stream address with ShadowMediaPlayer, clicks play, and then creates
 * MusicService by hand from the intent Main started, because Robolectric only records
 * startService. Each test idles the main looper to run the prepare callback and Main's handler
 * messages. It then checks the foreground notification, player states, focus changes, error
 * signalling and stopping. endPolling resets Main's static polling state.
 */
package com.VelvoNo.dubstepmusicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** MusicService as Main's play and stop buttons drive it; the host's MediaPlayer knows the stream. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	Main main;
	MusicService service;

	@Before
	public void play() {
		// No server listens here; the address only keys the ShadowMediaPlayer entry below.
		Main.streamUrl = "http://127.0.0.1:1/stream";
		main = Robolectric.buildActivity(Main.class).setup().get();
		// MediaInfo(600000, 0) gives this source a 600 s duration and no preparation delay;
		// without an entry ShadowMediaPlayer does not know the source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, android.net.Uri.parse(Main.streamUrl)), new MediaInfo(600000, 0));
		main.findViewById(R.id.imageView1).performClick();
		// startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, which takes the
		// ACTION_URL branch and calls prepareAsync.
		service = Robolectric.buildService(MusicService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
	}

	@After
	public void endPolling() {
		Main.timerIsOn1 = false;
		Main.timer1.cancel();
	}

	@Test
	public void urlPlaysInForegroundAndClosesConnectDialog() {
		Dialog connect = ShadowDialog.getLatestDialog();
		// Idling runs the prepared callback, which starts the player and sends the message that
		// closes the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_launcher, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
		assertEquals(State.STARTED, shadowOf(service.mPlayer).getState());
		assertFalse(connect.isShowing());
	}

	@Test
	public void stopReleasesPlayerAndStops() {
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = service.mPlayer;
		main.findViewById(R.id.imageView2).performClick();
		// Robolectric only records the STOP intent, so it is delivered by hand, here with start id
		// 2.
		service.onStartCommand(shadowOf(main).getNextStartedService(), 0, 2);
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void audioFocusDucksPausesAndResumes() {
		shadowOf(Looper.getMainLooper()).idle();
		// The service asked for focus with itself as the listener, so this is the service's own
		// callback.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(main.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
		// A duck keeps playing at volume 0.1, a full loss pauses, and a gain restores volume 1 and
		// starts again.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(service.mPlayer).getLeftVolume(), 0);
		assertEquals(State.STARTED, shadowOf(service.mPlayer).getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(State.PAUSED, shadowOf(service.mPlayer).getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, shadowOf(service.mPlayer).getLeftVolume(), 0);
		assertEquals(State.STARTED, shadowOf(service.mPlayer).getState());
	}

	@Test
	public void errorTellsMainAndReleasesPlayer() {
		MediaPlayer player = service.mPlayer;
		// No idle has run yet, so the error comes during preparation, and the errorHandler message
		// stays queued for hasMessages.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertTrue(Main.errorHandler.hasMessages(0));
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void streamEndReleasesPlayerAndStops() {
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = service.mPlayer;
		// Completion goes through stopPlaying and stopSelf, just as ACTION_STOP does.
		shadowOf(player).invokeCompletionListener();
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
