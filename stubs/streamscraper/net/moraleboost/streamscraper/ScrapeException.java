// Replacement for the streamscraper library, which no registry here serves: written from Main's calls alone.
package net.moraleboost.streamscraper;

public class ScrapeException extends Exception {
	public ScrapeException(Throwable cause) {
		super(cause);
	}
}
