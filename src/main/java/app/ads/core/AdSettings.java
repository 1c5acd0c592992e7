package app.ads.core;

/**
 * What an ad is told while its content loads.
 */
public interface AdSettings {

	/** The share of the content loaded, in percent. */
	void setProgress(int percent);
}
