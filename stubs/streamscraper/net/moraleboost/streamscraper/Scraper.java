// Replacement for the streamscraper library, which no registry here serves: written from Main's calls alone.
package net.moraleboost.streamscraper;

import java.net.URI;
import java.util.List;

public interface Scraper {
	List<Stream> scrape(URI uri) throws ScrapeException;
}
