/*
 * Runs IcyStreamMeta against a RadioServer on a free local port, with Main.urlPublic pointed at
 * its /stream before each test and the server stopped after each test. The tests check the title
 * and its split, and that a title without " - " makes getArtist throw.
 */
package com.VelvoNo.dubstepmusicplayer;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class IcyStreamMetaTest {
	RadioServer radio;

	@Before
	public void pointAtStandIn() throws Exception {
		// Port 0 lets the system choose a free port, which port() then reports.
		radio = new RadioServer(0);
		Main.urlPublic = new URL("http://127.0.0.1:" + radio.port() + "/stream");
	}

	@After
	public void stopStandIn() {
		radio.stop();
	}

	@Test
	public void refreshMetaReadsStreamTitle() throws Exception {
		radio.song = "Skrill - Bass Cannon";
		IcyStreamMeta meta = new IcyStreamMeta();
		meta.refreshMeta();
		assertEquals("Skrill - Bass Cannon", meta.getStreamTitle());
		assertEquals("Skrill", meta.getArtist());
		assertEquals("Bass Cannon", meta.getTitle());
	}

	@Test(expected = StringIndexOutOfBoundsException.class)
	public void titleWithoutSeparatorHasNoArtist() throws Exception {
		radio.song = "Station Jingle";
		IcyStreamMeta meta = new IcyStreamMeta();
		meta.refreshMeta();
		meta.getArtist();
	}
}
