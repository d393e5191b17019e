/*
 * Drives Main under Robolectric with Main.streamUrl set to a RadioServer on a free port. The tests
 * click Main's image views and dialog buttons, then check the services Main started or stopped,
 * its dialogs, texts and visibility. Main keeps timer1, timerIsOn1, streamMeta and the text views
 * in statics, so each test builds a new server and activity, and endPolling switches the polling
 * off before the server stops. Texts filled by Main's background polling are awaited with waitFor.
 */
package com.VelvoNo.dubstepmusicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import radioserver.RadioServer;

/** Main's screen jobs, with the stream address on the stand-in radio server; also the README's start. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	RadioServer radio;
	ActivityController<Main> screen;
	Main main;

	@Before
	public void launch() throws Exception {
		radio = new RadioServer(0);
		// Set before the activity is built; the play test expects this address as the data of the
		// service intent.
		Main.streamUrl = "http://127.0.0.1:" + radio.port() + "/stream";
		screen = Robolectric.buildActivity(Main.class).setup();
		main = screen.get();
	}

	@After
	public void endPolling() {
		// These are statics, so they are reset here and not left running into the next test.
		Main.timerIsOn1 = false;
		Main.timer1.cancel();
		radio.stop();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	View click(int id) {
		View view = main.findViewById(id);
		view.performClick();
		return view;
	}

	/**
	 * Tries at most 200 times with 50 ms sleeps, about 10 s, and idles the main looper each time
	 * so that posted text updates run. The final assert makes a timeout fail and show the last
	 * text.
	 */
	static void waitFor(String expected, TextView view) throws InterruptedException {
		for (int i = 0; i < 200 && !expected.equals(view.getText().toString()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, view.getText().toString());
	}

	@Test
	public void launchShowsPlayAndAsksForStorage() {
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.imageView2).getVisibility());
		// Robolectric records the permission request that was made while the activity launched.
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				shadowOf(main).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void playStartsServiceAndShowsConnectDialog() {
		View play = click(R.id.imageView1);
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals("com.VelvoNo.dubstepmusicplayer.action.URL", service.getAction());
		assertEquals(MusicService.class.getName(), service.getComponent().getClassName());
		assertEquals(Main.streamUrl, service.getDataString());
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(" Dubstep", text(dialog, R.id.textTitle));
		assertEquals("Connect to stream", text(dialog, R.id.text2));
		assertEquals("Dubstep Music by SampleAppStudio", text(main.getWindow().getDecorView(), R.id.textView1));
		assertEquals("scanning stream....", Main.tx3.getText().toString());
		assertEquals(View.INVISIBLE, play.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView2).getVisibility());
	}

	@Test
	public void cancelStopsServiceAndClosesDialog() {
		click(R.id.imageView1);
		// Kept so the test can check that cancel leaves a different IcyStreamMeta in
		// Main.streamMeta.
		IcyStreamMeta before = Main.streamMeta;
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialogButtonCancel).performClick();
		assertEquals(MusicService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertFalse(dialog.isShowing());
		assertFalse(Main.timerIsOn1);
		assertNotSame(before, Main.streamMeta);
	}

	@Test
	public void stopSendsStopActionAndShowsPlay() {
		click(R.id.imageView1);
		// Drains the URL start, so that the next started service read below is the STOP intent.
		shadowOf(main).getNextStartedService();
		View stop = click(R.id.imageView2);
		assertEquals("com.VelvoNo.dubstepmusicplayer.action.STOP", shadowOf(main).getNextStartedService().getAction());
		assertEquals("Stopped", Main.tx3.getText().toString());
		assertEquals("", Main.tx2.getText().toString());
		assertEquals(View.INVISIBLE, stop.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView1).getVisibility());
	}

	@Test
	public void promoOpensSearchInBrowser() {
		click(R.id.imageView3);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://www.google.com/search?q=dubstep+music"));
	}

	@Test
	public void backAsksBeforeEndingTheProcess() {
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button must leave both the activity and the process alive; the dialog is
		// then shown again to test the positive button.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		exit.show();
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void nowPlayingShowsServerStatusAndFollowsSongChange() throws Exception {
		click(R.id.imageView1);
		waitFor("Stand-in - First Song", Main.tx2);
		// RadioServer's default genre, bitrate and title, as served by /stats.
		assertEquals("Dubstep [bitrate: 128]  [listeners: 0] ", Main.tx3.getText().toString());
		assertEquals("Dubstep Radio", Main.tx100.getText().toString());
		// song is volatile, so the server's next /stats and metadata replies carry the new title
		// for the polling to show.
		radio.song = "Stand-in - Second Song";
		waitFor("Stand-in - Second Song", Main.tx2);
	}

	@Test
	public void nowPlayingEndsWhenTheScreenIsDestroyed() throws Exception {
		click(R.id.imageView1);
		waitFor("Stand-in - First Song", Main.tx2);
		screen.destroy();
		// A cancelled java.util.Timer throws IllegalStateException on schedule, which proves that
		// destroying the screen cancelled timer1.
		assertThrows(IllegalStateException.class, () -> Main.timer1.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void nowPlayingWithServerDownKeepsTheScreen() throws Exception {
		// With the server down every poll fails, and after a second the texts still hold what the
		// play click set.
		radio.stop();
		click(R.id.imageView1);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", Main.tx2.getText().toString());
		assertEquals("scanning stream....", Main.tx3.getText().toString());
	}
}
