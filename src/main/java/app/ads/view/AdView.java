/*
 * Shows one advertisement, either full screen or embedded in a layout, by fetching a text
 * description from an ad server and then an image or a text. `init` reads the layout node's
 * attributes and, in the path it takes, loads right away with `loadAdFromServer` and then
 * `loadAdMedia`. After that, `update` runs a countdown and image animation on each tick, `draw`
 * paints the box, a loading label, progress, the image or wrapped text, and key or pointer input
 * opens the target URL. Ad fields travel through Globals "ad." properties: the parsed response
 * writes them and the load methods read them back. A static `instance` holding an `AdLoader` can
 * fetch the next ad in the background, and the load methods take its data when its state allows.
 */
package app.ads.view;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ads.core.AdSettings;
import app.core.ContentLoader;
import app.core.DesignView;
import app.design.DesignNode;

public final class AdView implements AdSettings, AdElement, Runnable {
	/**
	 * Current image or animation frame, drawn centred; the loaders replace it inside synchronized
	 * blocks and `update` swaps frames.
	 */
	Image adImage;

	/**
	 * Set by `init` to whether the last load completed without `loadFailed`; `isAvailable` reports
	 * it.
	 */
	private static boolean adAvailable = false;

	private String adType = "";

	boolean loadingImage;

	private String fontName;

	private String loadingLabel;

	private boolean hidden;

	private String textAd;

	private String imageUrl;

	private int posX;

	private int posY;

	private int width;

	private int height;

	/**
	 * Milliseconds counted by `update` in full-screen mode; -1 means the countdown ended and the
	 * soft keys were offered, which `handleKeyPress` checks before allowing exit.
	 */
	protected int elapsedMs;

	private Thread loaderThread;

	private int displayTime;

	private boolean drawEnabled;

	private int rskView;

	private int lskView;

	private AdElement textView;

	private boolean finished;

	private boolean fullScreen;

	/**
	 * View shown when loading fails, unless it equals `Globals.noView`.
	 */
	private static int fallbackAction = Globals.errorView;

	private String beaconUrl;

	private String targetUrl;

	int bgColor;

	int boxColor;

	int fontColor;

	private boolean forceClick;

	private String lskLabel;

	private String rskLabel;

	/**
	 * Percentage from 0 to 100; `draw` shows the loading label while it is 0 or less and "N%"
	 * otherwise.
	 */
	int progress;

	private String waitLabel;

	private static String customParams = "";

	private int defaultRsk = Globals.noView;

	private int defaultLsk = Globals.noView;

	private AnimatedImage imageSet;

	private int frameIndex;

	private long frameTime;

	private String[] wrappedText;

	private boolean animated;

	/**
	 * Starts at 1 and grows after each description received; sent as the hit parameter, and
	 * `startLoader` only preloads once it reaches 2.
	 */
	protected static int loadCount = 1;

	/**
	 * Shared across views: `init` sets it and `setBusy` clears it.
	 */
	protected static boolean busy = false;

	private boolean noAd = false;

	protected boolean preloadMode;

	private boolean preloaded;


	protected static Image leftIcon;

	protected static Image rightIcon;

	/**
	 * Background view owning the preloading `AdLoader`; dropped after its data is consumed or when
	 * its loader reports state 4, so `startLoader` can create a new one.
	 */
	private static AdView instance = null;

	private AdLoader loader = null;

	private boolean pendingStart;

	protected boolean loadFailed;

	/**
	 * Only full-screen ads use soft keys. The left label falls back from the ad's own label to
	 * "sys.str.open-ad" and then "sys.str.select". With forceClick the right key gets no view but
	 * an exit label, which `handleKeyPress` turns into application exit. Otherwise the right key
	 * is only set when `rskView` is a real view.
	 */
	protected final void showSoftKeys() {
		if (!fullScreen)
			return;

		String lblOpen = lskLabel;
		if (lblOpen == null || lblOpen.length() == 0) {
			lblOpen = Globals.getString("sys.str.open-ad");
		}

		if (lblOpen == null || lblOpen.length() == 0)
			lblOpen = Globals.getString("sys.str.select");

		Globals.setLeftSoftKeyView(lskView);
		Globals.setLeftSoftKeyLabel(lblOpen, false);
		Globals.setSoftKeyMode(1);

		if (forceClick) {
			Globals.setRightSoftKeyView(Globals.noView);

			String lblExit = rskLabel;
			if (lblExit == null || lblExit.length() == 0) {
				lblExit = Globals.getString("sys.str.exit");
			}
			Globals.setRightSoftKeyLabel(lblExit);
		} else {
			String lblContinue = rskLabel;
			if (rskView != Globals.noView) {
				if (lblContinue == null || lblContinue.length() == 0) {
					lblContinue = Globals.getString("sys.str.continue");
				}
				Globals.setRightSoftKeyView(rskView);
				Globals.setRightSoftKeyLabel(lblContinue);
			}
		}
	}

	public static boolean isAvailable() {
		if (adAvailable) {
			return true;
		} else
			return false;
	}

	/**
	 * Blanks every ad property so values from a previous ad are not read back. In preload mode it
	 * also fills labels, views and colours from those properties with their defaults, with a fixed
	 * 5000 ms display time and a wait label falling back to "sys.str.continue".
	 */
	private void setDefaults() {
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
		
		if (preloadMode) {
			lskLabel = Globals.getString("ad.lsk-label", Globals.getDefaultLeftLabel());
			rskLabel = Globals.getString("ad.rsk-label", Globals.getDefaultRightLabel());

			lskView = Globals.getInt("ad.lsk-view", defaultLsk);
			rskView = Globals.getInt("ad.rsk-view", defaultRsk);

			bgColor = Globals.getInt("ad.bg-color", -1);
			boxColor = Globals.getInt("ad.box-color", -1);
			fontColor = Globals.getInt("ad.font-color", 0x677696);

			displayTime = 5000;
			waitLabel = Globals.getDefaultRightLabel();

			if (waitLabel == null || waitLabel.length() == 0) {
				waitLabel = Globals.getString("sys.str.continue");
			}
		}
	}

	// Stores each "key: value" line with an "ad." key as a property and returns the first key found.
	private static String parseAdHeaders(String text) {
		String name = null;
		if (text != null) {
			text = text.trim();
			// `index` marks the end of the current row. Parsing stops at the first empty row, so
			// in "ad.img: x\n\nad.text: y" the empty second row (newline found at index+1) ends
			// the loop and ad.text is never stored.
			int index = text.indexOf("\n");
			if (index <= -1)
				index = text.length();

			String row = text.substring(0, index);
			while (row.length() > 0) {
				int sep = row.indexOf(":");
				// A separator at position 0 gives an empty key and the row is skipped. The
				// returned name is the first key seen, even one without the "ad." prefix.
				if (sep >= 1) {
					String key = row.substring(0, sep).trim();
					String value = row.substring(sep + 1, row.length()).trim();
					if (key.startsWith("ad.")) {
						Globals.setString(key, value, false);
					}
					if (name == null) {
						name = key;
					}
				}

				int newLineIndex = text.indexOf("\n", index + 1);
				if (newLineIndex <= -1)
					newLineIndex = text.length();

				if (newLineIndex <= (index + 1)) {
					row = "";
				} else {
					row = text.substring(index + 1, newLineIndex);
				}
				index = newLineIndex;
			}
		}

		return name;
	}

	/**
	 * A missing property still yields the parameter with an empty value, for example "&l=" when
	 * sys.lang is unset.
	 */
	private static String buildParam(String name, String key) {
		String val = Globals.getString(key);
		if (val == null)
			val = "";

		return "&" + name + "=" + Globals.urlEncode(val);
	}

	/**
	 * Appends app id, hit count and mode ("f" full screen, "e" embedded), then the encoded device
	 * parameters, ad type, size and encoded custom parameters. Ad type and sizes are appended
	 * without encoding.
	 */
	protected final String buildUrl() {
		final String PARAM_APP_ID = "app";
		final String PARAM_HIT = "hit";
		final String PARAM_AD_MODE = "adm";
		String adMode = (fullScreen) ? "f" : "e";

		String url = Globals.getString("url.ad-server", "http://ads.example/mobi/ads/");
		url += "?" + PARAM_APP_ID + "=" + Globals.appId;
		url += "&" + PARAM_HIT + "=" + loadCount;
		url += "&" + PARAM_AD_MODE + "=" + adMode;

		url += buildParam("uid", "sys.uid");
		url += buildParam("aid", "sys.aid");
		url += buildParam("mid", "sys.mid");
		url += buildParam("v", "sys.version");
		url += buildParam("bld", "sys.build");
		url += buildParam("l", "sys.lang");

		url += "&adt=" + adType;
		url += "&w=" + width;
		url += "&h=" + height;
		url += "&cus=" + Globals.urlEncode(customParams);

		if (noAd) {
			url += "&noad=true";
		}

		return url;
	}

	protected final void loadAdFromServer() {
		boolean isDirect = false;
		AdLoader activeLoader = currentLoader();
		if (activeLoader != null) {
			// wait until the background loader has received the ad description
			boolean isReady = (activeLoader.getState() > 1);
			while (!isReady) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}

				isReady = (activeLoader.getState() > 1);
			}

			// Any state other than 4 means the background loader already stored the ad properties,
			// so they are read without a new request.
			isDirect = (activeLoader.getState() != 4);
		}

		if (isDirect) {
			// Direct path: copies the ad description that the background loader left in the
			// properties, and counts the hit even though no request is made here.
			loadingImage = true;
			loadFailed = false;
			loadCount++;

			imageUrl = Globals.getString("ad.img");

			beaconUrl = Globals.getString("ad.beacon");
			textAd = Globals.getString("ad.text");
			targetUrl = Globals.getString("ad.url");
			displayTime = Globals.getInt("ad.time", 0);
			waitLabel = Globals.getString("ad.wait-label", "");
			lskLabel = Globals.getString("ad.lsk-label", Globals.getDefaultLeftLabel());
			rskLabel = Globals.getString("ad.rsk-label", Globals.getDefaultRightLabel());

			lskView = Globals.getInt("ad.lsk-view", defaultLsk);
			rskView = Globals.getInt("ad.rsk-view", defaultRsk);

			bgColor = Globals.getInt("ad.bg-color", -1);
			boxColor = Globals.getInt("ad.box-color", 0xFECC81);
			fontColor = Globals.getInt("ad.font-color", 0x677696);

			// Resolved colours are written back as decimal strings; for example, the default box
			// colour 0xFECC81 is stored as "16698497".
			Globals.setString("ad.bg-color", bgColor + "", false);
			Globals.setString("ad.box-color", boxColor + "", false);
			Globals.setString("ad.font-color", fontColor + "", false);

			// Matches "on" anywhere in the value. Once set, forceClick stays true until `init`
			// resets it.
			String strClick = Globals.getString("ad.force-click", "");
			if (strClick.indexOf("on") != -1) {
				forceClick = true;
			}
			return;
		}

		// Network path: blanks the properties first. Null data or any exception marks
		// `loadFailed`; a body without any ':' leaves the fields as they were.
		loadFailed = false;
		setDefaults();

		String url = buildUrl();
		if (url == null || url.length() <= 0)
			return;

		try {
			byte[] data = ContentLoader.load(url, null);
			if (data == null) {
				loadFailed = true;
				return;
			}

			loadCount++;

			String s = new String(data);


			if (s.indexOf(":") != -1) {
				parseAdHeaders(s);

				imageUrl = Globals.getString("ad.img");
				beaconUrl = Globals.getString("ad.beacon");
				textAd = Globals.getString("ad.text");
				targetUrl = Globals.getString("ad.url");
				displayTime = Globals.getInt("ad.time", 0);
				waitLabel = Globals.getString("ad.wait-label", "");
				lskLabel = Globals.getString("ad.lsk-label", Globals.getDefaultLeftLabel());
				rskLabel = Globals.getString("ad.rsk-label", Globals.getDefaultRightLabel());

				lskView = Globals.getInt("ad.lsk-view", defaultLsk);
				rskView = Globals.getInt("ad.rsk-view", defaultRsk);

				bgColor = Globals.getInt("ad.bg-color", -1);
				boxColor = Globals.getInt("ad.box-color", 0xFECC81);
				fontColor = Globals.getInt("ad.font-color", 0x677696);

				Globals.setString("ad.bg-color", bgColor + "", false);
				Globals.setString("ad.box-color", boxColor + "", false);
				Globals.setString("ad.font-color", fontColor + "", false);

				String strClick = Globals.getString("ad.force-click", "");
				if (strClick.indexOf("on") != -1) {
					forceClick = true;
				}
			}
		} catch (Exception ex) {
			loadFailed = true;
			return;
		}
	}

	/**
	 * State 3 means the background loader holds the media. Its image bytes are decoded first as an
	 * animation, where a load result of 0 means success, and otherwise as a plain image. Its text
	 * becomes a text view for embedded ads. Any decode failure switches the box to colour
	 * 0xFEFFB8. `instance` is then cleared so a later `startLoader` can preload again.
	 */
	protected final void loadAdMedia() {
		boolean isDirect = false;
		AdLoader activeLoader = currentLoader();
		if (activeLoader != null) {
			// wait until the background loader has finished with the media
			boolean isReady = (activeLoader.getState() > 2);
			while (!isReady) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}

				isReady = (activeLoader.getState() > 2);
			}

			isDirect = (activeLoader.getState() == 3);
		}

		if (isDirect) {
			hidden = true;
			progress = 0;
			textView = null;
			if (activeLoader.url != null && activeLoader.url.length() > 0) {
				if (activeLoader.imageUrl != null && activeLoader.imageUrl.length() > 0) {
					loadingImage = true;
					hidden = false;
					try {
						byte[] data = activeLoader.imageData;
						if (data != null) {
							animated = false;

							imageSet = new AnimatedImage(this);
							ByteArrayInputStream bin = new ByteArrayInputStream(data);
							int rc = imageSet.load(bin);
							if (rc == 0) {
								synchronized (this) {
									adImage = imageSet.getFrame(0);
									frameIndex = 0;
									frameTime = System.currentTimeMillis();
									animated = true;
								}
							} else {
								synchronized (this) {
									adImage = Globals.createImage(activeLoader.imageUrl, data, false);
									imageSet = null;
								}
							}

							if (adImage == null)
								boxColor = 0xFEFFB8;
						}
					} catch (Exception e) {
						boxColor = 0xFEFFB8;
					}
					synchronized (this) {
						this.progress = 100;
						this.loadingImage = false;
					}
				} else if(activeLoader.text != null && activeLoader.text.length() > 0) {
					loadingImage = false;
					hidden = false;

					if (!fullScreen)
						textView = DesignView.createTextView(activeLoader.text, posX, posY, width, height, true, false,
								(fontName == null) ? "" : fontName, fontColor, "center", "center");
				}
			}

			instance = null;
			return;
		}
		// From here the ad stays hidden unless a target URL exists and an image or text is
		// present; `init` treats a hidden result by moving on to `rskView`.
		hidden = true;
		loadingImage = false;
		progress = 0;
		textView = null;

		if (targetUrl == null || targetUrl.length() <= 0)
			return;

		if (imageUrl != null && imageUrl.length() > 0) {
			loadingImage = true;
			hidden = false;

			// With drawing disabled, `run` executes on the calling thread, so `init` returns with
			// the image already decoded; otherwise the thread loads it while `draw` shows
			// progress.
			loaderThread = new Thread(this);
			if (!drawEnabled) {
				loaderThread.run();
				return;
			}

			loaderThread.start();
		} else if (textAd != null && textAd.length() > 0) {
			hidden = false;
			if (!fullScreen)
				textView = DesignView.createTextView(textAd, posX, posY, width, height, true, false,
						(fontName == null) ? "" : fontName, fontColor, "center", "center");
		}
	}

	/**
	 * Fetches the beacon first, ignoring any failure, then downloads the image with this view
	 * passed to `ContentLoader`. It decodes the image the same way as the direct path, marking
	 * progress complete and clearing `loadingImage` even on failure.
	 */
	public final void run() {
		try {
			if (beaconUrl != null && beaconUrl.length() > 0) {
				ContentLoader.load(beaconUrl, null);
			}
		} catch (Exception ex) {
		}

		try {
			byte[] d = ContentLoader.load(imageUrl, this);

			if (d != null) {
				animated = false;

				imageSet = new AnimatedImage(this);
				ByteArrayInputStream bin = new ByteArrayInputStream(d);
				int rc = imageSet.load(bin);
				if (rc == 0) {
					synchronized (this) {
						adImage = imageSet.getFrame(0);
						frameIndex = 0;
						frameTime = System.currentTimeMillis();
						animated = true;
					}
				} else {
					synchronized (this) {
						adImage = Globals.createImage(imageUrl, d, false);
						imageSet = null;
					}
				}

				if (adImage == null)
					boxColor = 0xFEFFB8;
			}
		} catch (Exception e) {
			boxColor = 0xFEFFB8;
		}

		synchronized (this) {
			progress = 100;
			loadingImage = false;
		}
	}

	/**
	 * Clears the shared busy flag; for full-screen use it also marks the ad as no longer active.
	 */
	public final void setBusy(boolean fs) {
		if (fs) {
			Globals.setAdActive(false);
		}

		synchronized (this) {
			busy = false;
		}
	}

	/**
	 * Resets per-ad state and reads the node's "force-skip", "ad-type", "draw" and "font"
	 * attributes. It then either prepares a deferred start or loads at once. After a direct load
	 * the outcome decides the next view: a forced skip goes to the default right view, a failure
	 * to `fallbackAction`, and a hidden ad to `rskView`. Each of these sets `finished`, which
	 * stops `update`, `draw` and input. A shown ad gets its soft keys and starts the countdown at
	 * 0.
	 */
	public final void init(int w, int h, DesignNode n, boolean fs) {
		if (fs) {
			Globals.setAdActive(true);
		}

		synchronized (this) {
			busy = true;
		}

		AdLoader activeLoader = currentLoader();
		boolean isDirect = false;
		if (activeLoader != null) {
			// State 4 means the preloaded ad cannot be used, so the background instance is
			// released.
			isDirect = (activeLoader.getState() != 4);
			if (!isDirect) {
				instance = null;
			}
		}

		loadingLabel = Globals.getString("sys.str.loading-ad");
		if (loadingLabel == null || loadingLabel.length() == 0) {
			loadingLabel = Globals.getString("sys.str.loading");
		}

		defaultLsk = Globals.getDefaultLeftView();
		defaultRsk = Globals.getDefaultRightView();

		noAd = false;
		String forceSkip = Globals.getAttribute(n, "force-skip");
		if (forceSkip != null && forceSkip.toLowerCase().indexOf("true") > -1) {
			noAd = true;
		}

		preloadMode = preloaded = pendingStart = false;
		if (noAd)
			preloaded = false;


		animated = false;
		imageSet = null;
		wrappedText = null;
		loaderThread = null;
		loadingImage = false;
		hidden = true;
		fullScreen = fs;
		finished = false;
		forceClick = false;
		hidden = true;
		adImage = null;

		adType = Globals.getAttribute(n, "ad-type");
		// Embedded ads default to type "t" and full-screen ads to "a".
		if ((adType == null || adType.length() == 0) && !fullScreen) {
			adType = "t";
		}

		if (adType == null || adType.length() == 0) {
			adType = "a";
		}

		String draw = Globals.getAttribute(n, "draw");
		drawEnabled = true;
		if (draw != null && draw.toLowerCase().indexOf("false") >= 0) {
			drawEnabled = false;
		}

		fontName = Globals.getAttribute(n, "font");
		if (fontName != null && fontName.length() == 0)
			fontName = null;

		if (preloaded) {
			preloadMode = true;

			if (isDirect) {
				// A loader still at state 1 or below has no description yet, so placeholder
				// colours are used.
				boolean isLoading = (activeLoader != null && activeLoader.getState() <= 1);

				if (isLoading) {
					bgColor = -1;
					boxColor = 0xFCFF00;
					fontColor = 0x677696;
				}

				lskLabel = Globals.getString("ad.lsk-label", Globals.getDefaultLeftLabel());
				rskLabel = Globals.getString("ad.rsk-label", Globals.getDefaultRightLabel());

				lskView = Globals.getInt("ad.lsk-view", defaultLsk);
				rskView = Globals.getInt("ad.rsk-view", defaultRsk);

				displayTime = 5000;
				waitLabel = Globals.getDefaultRightLabel();

				if (waitLabel == null || waitLabel.length() == 0) {
					waitLabel = Globals.getString("sys.str.continue");
				}
			} else {
				setDefaults();
			}
			hidden = false;
			pendingStart = true;
		} else {

			loadAdFromServer();
			loadAdMedia();

			adAvailable = loadFailed == false;

			if (noAd) {
				Globals.showView(Globals.getDefaultRightView(), false);
				finished = true;
			} else if (loadFailed) {
				if (!finished) {
					if (fallbackAction != Globals.noView)
						Globals.showView(fallbackAction, false);
					finished = true;
				}
				return;
			} else if (hidden) {
				if (!finished) {
					if (rskView != Globals.noView)
						Globals.showView(rskView, false);
					finished = true;
				}
				return;
			}

			showSoftKeys();
			elapsedMs = 0;
		}

	}

	public final void setBounds(int ax, int ay, int w, int h) {
		posX = ax;
		posY = ay;
		width = w;
		height = h;
	}

	public final void onHide() {
	}

	/**
	 * In the countdown, with displayTime 5000 and elapsedMs 0 the right label reads "<wait> [ 6
	 * ]", and at 4900 it reads "[ 1 ]". The right key has no view until the time passes. A
	 * displayTime of 0 offers the keys on the first tick.
	 */
	public final void update() {
		if (finished)
			return;

		// count down before the soft keys are offered
		if (fullScreen && elapsedMs != -1) {
			if (elapsedMs >= displayTime) {
				showSoftKeys();
				elapsedMs = -1;
			} else {
				long s = ((displayTime - elapsedMs) / 1000) + 1;

				String lblTime = waitLabel + " [ " + s + " ]";

				Globals.setRightSoftKeyLabel(lblTime);
				Globals.setRightSoftKeyView(Globals.noView);

				elapsedMs += Globals.tickInterval;
			}
		}

		if (textView != null)
			textView.update();

		// Moves at most one frame per call once the current frame's delay has passed, wrapping to
		// frame 0 after the last.
		if (animated && imageSet != null) {
			int delay = imageSet.getDelay(frameIndex);
			if (System.currentTimeMillis() > (frameTime + delay)) {
				frameIndex++;
				if (frameIndex >= imageSet.getFrameCount()) {
					frameIndex = 0;
				}

				frameTime = System.currentTimeMillis();
				adImage = imageSet.getFrame(frameIndex);
			}
		}
	}

	/**
	 * Only ends the loading state; errorColor is not used.
	 */
	public final void clearLoading(int errorColor) {
		loadingImage = false;
	}

	public final void setProgress(int p) {
		progress = p;
	}

	public final void moveBy(int dx, int dy) {
		posX += dx;
		posY += dy;

		if (textView != null)
			textView.moveBy(dx, dy);
	}

	public final void onPointerMoved(int x, int y) {
	}

	/**
	 * A press strictly inside the ad's bounds (edges excluded) acts like the left soft key.
	 */
	public final void handlePointerDown(int x, int y) {
		if (finished)
			return;

		if (!loadFailed && !hidden) {
			if (x > posX && y > posY && x < (posX + width) && y < (posY + height)) {
				Globals.vibrate(20);
				handleKeyPress(Globals.leftSoftKey, Canvas.KEY_NUM5);
			}
		}
	}

	public final void onShow() {
	}

	public final void handleKeyRelease(int key, int vkey) {
	}

	public final void handlePointerUp(int x, int y) {
	}

	public final void handlePointerDrag(int x, int y) {
	}

	private static AdLoader currentLoader() {
		if (instance == null)
			return null;
		return instance.loader;
	}

	/**
	 * Preloads a full-screen image ad sized to the screen.
	 */
	public static void startDefault() {
		startLoader(true, Globals.screenWidth, Globals.screenHeight, false);
	}

	/**
	 * Full-screen ads fill with `bgColor`, embedded ones with `boxColor`. The default -1 paints
	 * white, because `Graphics.setColor` keeps only the low 24 bits.
	 */
	public final void draw(Graphics g) {
		if (finished)
			return;

		if (loadFailed || hidden)
			return;

		if (drawEnabled) {

			if (fullScreen) {
				g.setColor(bgColor);
			} else {
				g.setColor(boxColor);
			}

			g.fillRect(posX, posY, width, height);

			g.setColor(fontColor);
			Font f = null;
			if (fontName == null)
				f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			else
				f = Globals.getFont(fontName);
			g.setFont(f);

			// Text width is three quarters of the ad width, but at least 120 when the ad is wider
			// than 120: width 140 gives 105, raised to 120, while width 100 keeps 75.
			int reqTextWidth = width - (width >> 2);
			if (reqTextWidth < 120 && width > 120) {
				reqTextWidth = 120;
			}

			if (preloadMode) {
				g.drawString(loadingLabel, posX + (width >> 1), posY + (height >> 1) - (g.getFont().getHeight() >> 1),
						Graphics.HCENTER | Graphics.TOP);

				// On the first draw of a deferred start, an `AdRequestTask` is launched at minimum
				// priority with the current hit count. For full screen with no background loader,
				// the drawing thread then sleeps 2 seconds.
				if (pendingStart) {
					pendingStart = false;

					AdRequestTask th = new AdRequestTask(this);
					th.hitCount = loadCount;
					Thread thd = new Thread(th);

					thd.setPriority(Thread.MIN_PRIORITY);
					thd.start();

					if (fullScreen && currentLoader() == null) {
						try {
							Thread.sleep(2000);
						} catch (Exception ex) {
						}
					}
				}
				return;
			} else if (loadingImage || adImage != null) {
				if (loadingImage) {
					if (progress <= 0) {
						g.drawString(loadingLabel, posX + (width >> 1), posY + (height >> 1)
								- (g.getFont().getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
					} else {
						g.drawString(progress + "%", posX + (width >> 1), posY + (height >> 1)
								- (g.getFont().getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					g.drawImage(adImage, posX + (width >> 1), posY + (height >> 1), Graphics.HCENTER
							| Graphics.VCENTER);
				}
			} else if (textAd != null && textAd.length() > 0) {
				if (textView != null) {
					textView.draw(g);
				} else {
					int adY;

					if (wrappedText == null) {
						// Wrapped once from the "ad.text" property and cached until `init` clears
						// it.
						wrappedText = TextWrapper.wrap(Globals.getString("ad.text"), reqTextWidth, f);
					}

					// Centres the block of lines, each font height plus 1 tall. With height 200,
					// posY 0, font height 15 and 3 lines, adY is 100 - 24 = 76. The frame is drawn
					// 4 pixels above and 8 pixels taller.
					adY = ((height - posY) / 2) - (wrappedText.length * (f.getHeight() + 1) / 2);
					g.setColor(boxColor);
					g.fillRect(((width - reqTextWidth) / 2) - 2, adY - 4, reqTextWidth + 4, ((f
							.getHeight() + 1) * wrappedText.length) + 8);

					g.setColor(fontColor);
					g.drawRect(((width - reqTextWidth) / 2) - 2, adY - 4, reqTextWidth + 4, ((f
							.getHeight() + 1) * wrappedText.length) + 8);

					for (int i = 0; i < wrappedText.length; i++) {
						if (wrappedText[i] == null)
							continue;

						g.setColor(fontColor);
						g.drawString(wrappedText[i], posX + (width >> 1), adY, Graphics.HCENTER | Graphics.TOP);

						adY += f.getHeight() + 1;
					}
				}
			}
		}
	}

	// Starts loading the next ad in the background, but only after the first one was shown.
	public static void startLoader(boolean fs, int w, int h, boolean textOnly) {
		// Only one background instance exists at a time; its loader runs on its own thread.
		boolean repeatHit = loadCount >= 2;
		if (repeatHit && instance == null) {
			instance = new AdView();
			instance.fullScreen = fs;
			instance.width = w;
			instance.height = h;
			instance.adType = textOnly ? "t" : "a";
			instance.loader = new AdLoader(instance);
			(new Thread(instance.loader)).start();
		}
	}

	/**
	 * With forceClick on a full-screen ad, the right key exits the application once the countdown
	 * is over. The left soft key or FIRE opens the "ad.url" property, moves to `rskView` and
	 * finishes; with an empty URL nothing happens.
	 */
	public final void handleKeyPress(int key, int vkey) {
		if (finished) {
			return;
		}

		if (fullScreen) {
			if (forceClick) {
				if (elapsedMs == -1 && key == Globals.rightSoftKey) {
					Globals.exit();
				}
			}
		}

		if (!loadFailed && !hidden) {
			if (key == Globals.leftSoftKey || vkey == Canvas.FIRE) {
				String tgtUrl = Globals.getString("ad.url");
				if (tgtUrl != null && tgtUrl.length() > 0) {
					Globals.openUrl(tgtUrl);
					if (rskView != Globals.noView)
						Globals.showView(rskView, false);
					finished = true;
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Delegates to `parseAdHeaders`; the view argument is not used.
	 */
	static String parseAdResponse(AdView view, String text) {
		return parseAdHeaders(text);
	}

}
