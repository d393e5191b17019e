// Replacement for the streamscraper library, which no registry here serves: written from Main's calls alone.
package net.moraleboost.streamscraper.scraper;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;

/** Reads the ShoutCast 2 statistics XML (/stats?sid=1) of the server at the stream's host and port. */
public class ShoutCastScraper implements Scraper {
	public List<Stream> scrape(URI uri) throws ScrapeException {
		try (InputStream in = new URL("http", uri.getHost(), uri.getPort(), "/stats?sid=1").openStream()) {
			Document stats = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return Collections.singletonList(new Stream(value(stats, "SERVERTITLE"), value(stats, "SERVERGENRE"),
					value(stats, "SONGTITLE"), value(stats, "BITRATE"), Integer.parseInt(value(stats, "CURRENTLISTENERS"))));
		} catch (Exception e) {
			throw new ScrapeException(e);
		}
	}

	private static String value(Document stats, String tag) {
		return stats.getElementsByTagName(tag).item(0).getTextContent();
	}
}
