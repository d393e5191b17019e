// Stand-in for the ShoutCast radio server that the app streams from; it serves no real audio.
// Run: java stubs/radioserver/radioserver/RadioServer.java [PORT [TITLE GENRE BITRATE SONG]]
package radioserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Serves /stats?sid=1 as ShoutCast 2 statistics XML and /stream as an ICY stream of filler bytes. */
public class RadioServer {
	public static final int META_INT = 1024;

	public volatile String title = "Dubstep Radio", genre = "Dubstep", bitRate = "128", song = "Stand-in - First Song";
	private final AtomicInteger listeners = new AtomicInteger();
	private final HttpServer server;

	public RadioServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/stats", this::stats);
		server.createContext("/stream", this::stream);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void stats(HttpExchange exchange) throws IOException {
		// These statistics hold only the five elements that the scraper reads, while a real
		// ShoutCast 2 /stats reply also carries others, such as peak and maximum listener counts.
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SHOUTCASTSERVER><CURRENTLISTENERS>" + listeners.get()
				+ "</CURRENTLISTENERS><SERVERGENRE>" + escape(genre) + "</SERVERGENRE><SERVERTITLE>" + escape(title)
				+ "</SERVERTITLE><SONGTITLE>" + escape(song) + "</SONGTITLE><BITRATE>" + bitRate
				+ "</BITRATE></SHOUTCASTSERVER>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// Sends META_INT filler bytes, then a metadata block whose first byte is its length in 16s, until the
	// client goes away.
	private void stream(HttpExchange exchange) throws IOException {
		boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		if (icy)
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		listeners.incrementAndGet();
		try (OutputStream out = exchange.getResponseBody()) {
			while (true) {
				out.write(new byte[META_INT]);
				if (icy) {
					byte[] text = ("StreamTitle='" + song + "';").getBytes(StandardCharsets.UTF_8);
					byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
					block[0] = (byte) ((block.length - 1) / 16);
					System.arraycopy(text, 0, block, 1, text.length);
					out.write(block);
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException gone) {
		} finally {
			listeners.decrementAndGet();
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}

	public static void main(String[] args) throws IOException {
		RadioServer radio = new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8018);
		if (args.length > 4) {
			radio.title = args[1];
			radio.genre = args[2];
			radio.bitRate = args[3];
			radio.song = args[4];
		}
		System.out.println("radio server on 127.0.0.1:" + radio.port());
	}
}
