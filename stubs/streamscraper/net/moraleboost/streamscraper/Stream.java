// Replacement for the streamscraper library, which no registry here serves: written from Main's calls alone.
package net.moraleboost.streamscraper;

/** What a radio server's status tells of one stream. */
public class Stream {
	private final String title, genre, currentSong, bitRate;
	private final int currentListenerCount;

	public Stream(String title, String genre, String currentSong, String bitRate, int currentListenerCount) {
		this.title = title;
		this.genre = genre;
		this.currentSong = currentSong;
		this.bitRate = bitRate;
		this.currentListenerCount = currentListenerCount;
	}

	public String getTitle() { return title; }
	public String getGenre() { return genre; }
	public String getCurrentSong() { return currentSong; }
	public String getBitRate() { return bitRate; }
	public int getCurrentListenerCount() { return currentListenerCount; }
}
