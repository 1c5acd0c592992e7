package app.ads.view;

/**
 * Loads a preloaded ad view's ad in the background and shows it.
 */
final class AdRequestTask implements Runnable {

	/** The ad count when the request was made: a later request makes this one stale. */
	int hitCount;

	private final AdView view;

	AdRequestTask(final AdView view) {
		this.view = view;
	}

	public final void run() {
		if (hitCount != AdView.loadCount) {
			return;
		}
		view.loadAdFromServer();
		view.loadAdMedia();
		view.preloadMode = false;
		view.showSoftKeys();
	}
}
