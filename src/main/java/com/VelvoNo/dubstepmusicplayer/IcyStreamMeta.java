/*
 * Opens a new connection to the stream at Main.urlPublic, skips the audio up to the first ICY
 * metadata block and keeps its StreamTitle. getArtist and getTitle split that title at the first "
 * - ", so refreshMeta must run before them.
 */
package com.VelvoNo.dubstepmusicplayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The in-band (ICY) metadata of the stream at Main.urlPublic: StreamTitle, and the artist and title
 * it holds either side of " - ".
 */
public class IcyStreamMeta {
	private String streamTitle;

	//reads one metadata block of the stream and keeps its StreamTitle
	public void refreshMeta() throws IOException {
		URLConnection connection = Main.urlPublic.openConnection();
		// RadioServer sends icy-metaint only for this request header; without it getHeaderField
		// gives null and parseInt throws.
		connection.setRequestProperty("Icy-MetaData", "1");
		try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
			// icy-metaint audio bytes come before each metadata block; its first byte is its length in 16s.
			in.readFully(new byte[Integer.parseInt(connection.getHeaderField("icy-metaint"))]);
			// For example, a length byte of 3 gives a 48-byte block, with the text padded by zero
			// bytes that the "';" search below stops short of.
			byte[] block = new byte[in.readUnsignedByte() * 16];
			in.readFully(block);
			String meta = new String(block, StandardCharsets.UTF_8);
			int start = meta.indexOf("StreamTitle='") + 13;
			streamTitle = meta.substring(start, meta.indexOf("';", start));
		}
	}

	public String getStreamTitle() throws IOException {
		return streamTitle;
	}

	public String getArtist() throws IOException {
		// With no " - " in the title, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException, as IcyStreamMetaTest expects.
		return streamTitle.substring(0, streamTitle.indexOf(" - "));
	}

	public String getTitle() throws IOException {
		return streamTitle.substring(streamTitle.indexOf(" - ") + 3);
	}
}
