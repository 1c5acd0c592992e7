package app.ads.view;

import app.core.ContentLoader;

/**
 * A loader for ad resources.
 */
final class AdLoader implements Runnable {
	
	/** The image url. */
	String imageUrl;
	
	/** The beacon url. */
	private String beaconUrl;
	
	/** The text. */
	String text;
	
	/** The url. */
	String url;
	
	/** The state: 0 idle, 1 loading, 2 preparing, 3 ready, 4 error. */
	private int state;
	
	/** The image data. */
	byte imageData[];
	
	/** The owner. */
	private final AdView owner;

	/**
	 * Instantiates a new ad loader.
	 * 
	 * @param owner
	 *            the ad view that owns this loader
	 */
	AdLoader(final AdView owner) {
		this.owner = owner;
		state = 0;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Every ad key is emptied before the request, so a key the new response leaves out reads
		// back empty instead of keeping the previous ad's value.
		setState(1);
		/* Define all parameters received from ad server */
		Globals.setString("ad.beacon", "", true);
		Globals.setString("ad.img", "", true);
		Globals.setString("ad.text", "", true);
		Globals.setString("ad.url", "", true);
		Globals.setString("ad.madi", "", true);
		Globals.setString("ad.time", "", true);
		Globals.setString("ad.lsk-label", "", true);
		Globals.setString("ad.rsk-label", "", true);
		Globals.setString("ad.lsk-view", "", true);
		Globals.setString("ad.rsk-view", "", true);
		Globals.setString("ad.bg-color", "", true);
		Globals.setString("ad.box-color", "", true);
		Globals.setString("ad.font-color", "", true);
		Globals.setString("ad.force-click", "", true);
		final String requestUrl = owner.buildUrl();
		/* Check for possible url-preparation errors */
		if (requestUrl != null && requestUrl.length() > 0) {
			try {
				byte[] data = null;
				/* Load data from network */
				if ((data = ContentLoader.load(requestUrl, null)) == null) {
					/* Nothing came from the server */
					this.setState(4);
				} else { /* Data received from the network */
					final String header = new String(data);
					/* Check for validity */
					if (header.indexOf(":") != -1) {
						AdView.parseAdResponse(this.owner, header);
						imageUrl = Globals.getString("ad.img");
						beaconUrl = Globals.getString("ad.beacon");
						text = Globals.getString("ad.text");
						url = Globals.getString("ad.url");

					} else { /* Invalid response -> Error */
						setState(4);
					}
				}
			} catch (final Exception e) {
				setState(4);
			}
		}

		/* Check for errors caused by server-response */
		if (this.getState() != 4) {
			// This is also reached when no request was made because the request url was null or
			// empty; the fields then keep values from an earlier run, or are null on the first run
			// and end in state 4.
			this.setState(2);
			{
				/* Check the basic requirement - the link */
				if (url != null && url.length() > 0) {

					/* Try to load the beacon */
					preloadBeacon();

					/* Image must be defined */
					if (imageUrl != null && imageUrl.length() > 0) {
						// loadImage sets state 4 when the image cannot be fetched, which is why
						// state 3 is set only after checking.
						loadImage();
						/* No errors occurred */
						if (state != 4) {
							this.setState(3);
						}
					} else if (text != null && text.length() > 0) {
						/* Without an image the text is shown */
						this.setState(3);
					} else {
						this.setState(4);
					}

				} else {
					this.setState(4);
				}
			}
		}
	}

	/**
	 * Gets the state.
	 * 
	 * @return the state
	 */
	final synchronized int getState() {
		return state;
	}

	/**
	 * Sets the state.
	 * 
	 * @param i
	 *            the new state
	 */
	private synchronized void setState(int i) {
		// Synchronized together with getState, so a thread polling the loader sees the states that
		// run writes.
		this.state = i;
	}

	/**
	 * Pre-fetches webbeacon. Errors are ignored silently.
	 */
	private void preloadBeacon() {
		try {
			if (beaconUrl != null && beaconUrl.length() > 0) {
				ContentLoader.load(beaconUrl, null);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Load image.
	 */
	private void loadImage() {
		try {
			// owner.loadingImage is cleared on success and on failure alike.
			if ((imageData = ContentLoader.load(imageUrl, null)) != null) {
				owner.loadingImage = false;
				return;
			}
		} catch (final Exception e) {
		}
		/* Go to fail state */
		this.setState(4);
		owner.loadingImage = false;
	}
}
