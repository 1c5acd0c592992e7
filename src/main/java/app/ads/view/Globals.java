package app.ads.view;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.audio.SoundPlayer;
import app.core.DesignView;
import app.design.DesignNode;
import app.design.DesignParser;

/**
 * The framework's MIDlet: a full-screen canvas that shows views built from the design resource,
 * the settings store, record stores, images, soft keys and the tick loop.
 */
public abstract class Globals extends MIDlet {

	/** No view. */
	public static final int NONE = -1;

	/** No view: soft keys set to it lead nowhere. */
	public static final int noView = NONE;

	/** A view id that ends the MIDlet ("exit" in the design). */
	private static final int EXIT = -2;

	/** The view shown when an ad fails to load (setting view.error). */
	public static int errorView = NONE;

	/** Where the soft keys lead after a view without an ad (setting view.fallback). */
	public static int fallbackView = NONE;

	/** Key codes of the phone. */
	public static final int fireKey = -5;
	public static final int KEY_FIRE = Canvas.KEY_NUM5;
	public static final int leftSoftKey = -6;
	public static final int rightSoftKey = -7;

	/** Milliseconds between two ticks. */
	public static final int tickInterval = 50;

	public static final String appId = "crack";
	public static final String storeName = "crack";

	public static Globals midlet;
	public static int screenWidth;
	public static int screenHeight;
	public static int fullHeight;
	public static boolean softKeysHidden;

	private static final Object LOCK = new Object();
	private static final Hashtable settings = new Hashtable();
	private static final Hashtable kept = new Hashtable();
	private static final Hashtable images = new Hashtable();
	private static final Hashtable views = new Hashtable();
	private static final Random random = new Random();

	private static Screen canvas;
	private static DesignView view;
	private static DesignNode viewNode;
	private static int viewId = NONE;
	private static int nextView = NONE;
	private static ListPanel screen;
	private static String leftScreen = "";
	private static String leftLabel, rightLabel, defaultLeftLabel, defaultRightLabel;
	private static int leftView, rightView, defaultLeftView, defaultRightView;
	private static String hint = "", message = "";
	private static boolean keepHint, keepMessage;
	static String input = "";
	private static boolean adActive;
	private static Image shade;

	/** True while the canvas paints: a view change asked for then waits for the next tick. */
	private static boolean painting;

	protected final void startApp() {
		// Called again on resume and when a text box closes: then only the canvas is shown again,
		// with views and settings as they were.
		if (midlet == this) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		midlet = this;
		// The tables are static, so a new instance starts from empty ones.
		settings.clear();
		kept.clear();
		images.clear();
		views.clear();
		view = null;
		screen = null;
		viewId = nextView = NONE;
		canvas = new Screen(this);
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		try {
			final InputStream in = getClass().getResourceAsStream("/design.xml");
			final ByteArrayOutputStream b = new ByteArrayOutputStream();
			// The whole resource is collected first and decoded as UTF-8 in one go, so multi-byte
			// characters are never split.
			for (int c = in.read(); c >= 0; c = in.read()) {
				b.write(c);
			}
			final DesignNode root = new DesignParser().parse(new String(b.toByteArray(), "UTF-8"));
			for (int i = 0; i < root.children.size(); i++) {
				final DesignNode n = (DesignNode) root.children.elementAt(i);
				if (n.tag.equals("set")) {
					setString(getAttribute(n, "key"), (String) n.attributes.get("value"), false);
					if (n.attributes.get("keep") != null) {
						kept.put(getAttribute(n, "key"), "");
					}
				} else if (n.tag.equals("view")) {
					views.put(getAttribute(n, "id"), n);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored settings are read after the design, so they override its values, and each one is
		// kept again for the next write.
		final byte[] stored = loadBytes(storeName + "_cfg", 1);
		if (stored != null) {
			final DataInputStream d = new DataInputStream(new ByteArrayInputStream(stored));
			try {
				// The record is key and value strings in pairs; a cut-off pair is dropped and the
				// read stops there.
				while (d.available() > 0) {
					final String key = d.readUTF();
					settings.put(key, d.readUTF());
					kept.put(key, "");
				}
			} catch (Exception e) {
			}
		}
		errorView = getInt("view.error", NONE);
		fallbackView = getInt("view.fallback", NONE);
		// The sizes must be known before the first view is built from them.
		setupSizes();
		changeView(getInt("view.main", NONE));
		// The tick thread starts only once a view exists, since the loop updates the view without
		// a null check.
		new Thread(canvas).start();
	}

	protected final void pauseApp() {
		SoundPlayer.stopAll();
	}

	protected final void destroyApp(final boolean unconditional) {
		SoundPlayer.stopAll();
		flushSettings();
		midlet = null;
	}

	/** Ends the MIDlet. */
	public static void exit() {
		final Globals m = midlet;
		m.destroyApp(true);
		m.notifyDestroyed();
	}

	/** Measures the screen: the soft-key bar takes the bottom of the full height. */
	public void setupSizes() {
		screenWidth = canvas.getWidth();
		fullHeight = canvas.getHeight();
		// The soft-key bar is one font line plus 8 pixels, e.g. a 16-pixel font on a 320-pixel
		// canvas leaves 296 for views.
		screenHeight = fullHeight - getFont("").getHeight() - 8;
	}

	/**
	 * Creates the framework's own design items.
	 *
	 * @return the element, or null for an unknown class
	 */
	public AdElement createView(final String name) {
		// The bars around the name keep part of a name from matching, e.g. "ext" is not found
		// inside "|text|".
		return "|rect|text|list|image|".indexOf("|" + name + "|") >= 0 ? new DesignView(name) : null;
	}

	/**
	 * Switches to the view: the old one is told that it is left, the new one is built from the design.
	 *
	 * @param index the view being left
	 */
	protected void onViewChange(final int id, final int index) {
		// Views are keyed by their id attribute as text; an unknown id leaves the current view in
		// place.
		final DesignNode node = (DesignNode) views.get("" + id);
		if (node == null) {
			return;
		}
		if (view != null) {
			view.setBusy(false);
			view.onHide();
		}
		SoundPlayer.stopAll();
		// State of the old view is reset before the new one is built, so its init sees hover 0 and
		// no open list.
		screen = null;
		adActive = false;
		viewId = id;
		viewNode = node;
		leftScreen = "";
		hint = message = "";
		setLeftSoftKeyLabel(getAttribute(node, "lsk"), true);
		// The defaults are remembered so the view's own labels and targets can be restored later.
		setRightSoftKeyLabel(defaultRightLabel = getAttribute(node, "rsk"));
		setLeftSoftKeyView(defaultLeftView = viewOf(node, "lsk-view"));
		setRightSoftKeyView(defaultRightView = viewOf(node, "rsk-view"));
		// Any softkeys attribute hides the labels; without it they are shown.
		setSoftKeyMode(node.attributes.get("softkeys") == null ? 1 : 0);
		setString("sys.menu.hover", "0", false);
		view = new DesignView();
		view.setBounds(0, 0, screenWidth, screenHeight);
		view.init(screenWidth, screenHeight, node, false);
		view.onShow();
		// Runs after viewNode is set to the new view; the old music was stopped above.
		playMusic();
	}

	/** Reacts to a setting that the user changed: sound off stops the music, on starts it. */
	protected void onSettingChanged(final String key, final String value) {
		if (key.equals("sys.sound")) {
			if (isSoundOn()) {
				playMusic();
			} else {
				SoundPlayer.stopAll();
			}
		}
	}

	private static void playMusic() {
		final String music = getAttribute(viewNode, "music");
		if (music != null) {
			SoundPlayer.playSound(music, true);
		}
	}

	/** Draws the soft-key bar, the hint, the message and an open screen. */
	protected void drawScreen(final Graphics g) {
		if (screen != null && screen.isReady()) {
			screen.getView().draw(g);
		}
		final Font f = getFont("");
		g.setFont(f);
		if (message.length() > 0) {
			final int w = f.stringWidth(message) + 16;
			g.setColor(0);
			// The message box is 16 pixels wider than the text and centred, its top at the middle
			// of the view area.
			g.fillRect((screenWidth - w) >> 1, screenHeight >> 1, w, f.getHeight() + 8);
			g.setColor(0xFFFFFF);
			g.drawString(message, screenWidth >> 1, (screenHeight >> 1) + 4, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0);
		// The bar is painted after the view, so a view can never cover it.
		g.fillRect(0, screenHeight, screenWidth, fullHeight - screenHeight);
		g.setColor(0xFFFFFF);
		final int y = screenHeight + 4;
		if (!softKeysHidden) {
			if (leftLabel != null) {
				g.drawString(leftLabel, 4, y, Graphics.LEFT | Graphics.TOP);
			}
			if (rightLabel != null) {
				g.drawString(rightLabel, screenWidth - 4, y, Graphics.RIGHT | Graphics.TOP);
			}
		}
		g.drawString(hint, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
		// Hint and message last one frame unless shown with keep.
		hint = keepHint ? hint : "";
		message = keepMessage ? message : "";
	}

	/** Runs a design node's action: a setting key and value, a URL, a view. */
	public static void runAction(final DesignNode n) {
		final String key = getAttribute(n, "key");
		if (key != null) {
			// The value is stored without keeping, then reported; order is setting, URL, view.
			setString(key, getAttribute(n, "value"), false);
			midlet.onSettingChanged(key, getAttribute(n, "value"));
		}
		if (getAttribute(n, "url") != null) {
			openUrl(getAttribute(n, "url"));
		}
		if (n.attributes.get("view") != null) {
			changeView(viewOf(n, "view"));
		}
	}

	private static int viewOf(final DesignNode n, final String name) {
		final String v = getAttribute(n, name);
		// "exit" means EXIT; a missing or non-numeric value means NONE.
		return "exit".equals(v) ? EXIT : getInt(n, name, NONE);
	}

	/** Leaves the current view for another one, through onViewChange; while the view is drawn, at the next tick. */
	public static void changeView(final int id) {
		synchronized (LOCK) {
			// paint holds LOCK, and the lock is re-entrant, so a change asked for while drawing is
			// only recorded and the tick loop applies it.
			if (painting) {
				nextView = id;
				return;
			}
			// Cleared first so the tick loop does not repeat the change.
			nextView = NONE;
			if (id == EXIT) {
				exit();
			} else {
				// viewId still names the view being left here.
				midlet.onViewChange(id, viewId);
			}
		}
	}

	/** Changes the view now, or at the next tick. */
	public static void showView(final int id, final boolean now) {
		if (now) {
			changeView(id);
		} else {
			// Not locked: the tick loop picks it up under the lock.
			nextView = id;
		}
	}

	public static int currentView() {
		return viewId;
	}

	/** The open screen, such as the options list, or null. */
	public static ScreenBase currentScreen() {
		return screen;
	}

	public static boolean isDimmed() {
		return screen != null;
	}

	/** Names the screen that the left soft key opens: "$menu" is the options list, "" none. */
	public static void setLeftSoftKeyScreen(final String name) {
		leftScreen = name;
	}

	public static void setLeftSoftKeyView(final int id) {
		leftView = id;
	}

	public static void setRightSoftKeyView(final int id) {
		rightView = id;
	}

	/** Sets the left label; asDefault also makes it the view's own. */
	public static void setLeftSoftKeyLabel(final String label, final boolean asDefault) {
		leftLabel = label;
		if (asDefault) {
			defaultLeftLabel = label;
		}
	}

	public static void setRightSoftKeyLabel(final String label) {
		rightLabel = label;
	}

	/** 0 hides the soft-key labels, any other mode shows them. */
	public static void setSoftKeyMode(final int mode) {
		softKeysHidden = mode == 0;
	}

	public static String getLeftSoftKey() {
		return leftLabel;
	}

	public static String getRightSoftKey() {
		return rightLabel;
	}

	public static String getDefaultLeftLabel() {
		return defaultLeftLabel;
	}

	public static String getDefaultRightLabel() {
		return defaultRightLabel;
	}

	public static int getDefaultLeftView() {
		return defaultLeftView;
	}

	public static int getDefaultRightView() {
		return defaultRightView;
	}

	/** Acts as a soft key: the left one opens its screen or view, else selects; the right one opens its view. */
	static void softKey(final boolean left) {
		// The options list holds the view's command children, followed by two extra entries tagged
		// lsk and rsk.
		if (left && leftScreen.equals("$menu")) {
			final ListPanel p = new ListPanel();
			for (int i = 0; i < viewNode.children.size(); i++) {
				if (((DesignNode) viewNode.children.elementAt(i)).tag.equals("command")) {
					p.entries.addElement(viewNode.children.elementAt(i));
				}
			}
			p.entries.addElement(new DesignNode("lsk"));
			p.entries.addElement(new DesignNode("rsk"));
			// Called before the labels become select and back; closeScreen restores the labels and
			// wasHidden from the panel.
			p.saveLabels();
			p.buildDesign();
			p.show();
			setLeftSoftKeyLabel(getString("sys.str.select"), false);
			setRightSoftKeyLabel(getString("sys.str.back"));
			// The list is marked ready and made the screen only once it is fully built.
			p.ready = true;
			screen = p;
		} else if ((left ? leftView : rightView) != NONE) {
			changeView(left ? leftView : rightView);
		} else if (left) {
			view.handleKeyPress(fireKey, Canvas.FIRE);
		}
	}

	/** Closes the open list and runs its entry, if one was chosen. */
	static void closeScreen(final int entry) {
		final ListPanel p = screen;
		// Cleared before the entry runs, so a view change or a new list from the entry is not
		// undone.
		screen = null;
		p.hide();
		softKeysHidden = p.wasHidden;
		leftLabel = p.leftLabel;
		rightLabel = p.rightLabel;
		// A negative entry closes without action; type 0 runs the node, other types act as the
		// matching soft key.
		if (entry >= 0 && p.getType(entry) == 0) {
			runAction((DesignNode) p.entries.elementAt(entry));
		} else if (entry >= 0) {
			softKey(p.getType(entry) == 2);
		}
	}

	public static void showHint(final String text, final boolean keep) {
		hint = text;
		keepHint = keep;
	}

	public static void showMessage(final String text, final boolean keep) {
		message = text;
		keepMessage = keep;
	}

	/** The text of an open text box, "" when none is open. */
	public static String inputText() {
		return input;
	}

	public static Font getFont(final String name) {
		// Any name containing "header" gives the large bold font.
		final boolean header = name.indexOf("header") >= 0;
		return Font.getFont(Font.FACE_SYSTEM, header ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
				header ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
	}

	/** Fills the area with the view's background colour (attribute bg). */
	public static void drawBackground(final Graphics g, final int x, final int y, final int w, final int h) {
		// Before the first view the background is black.
		g.setColor(viewNode == null ? 0 : getInt(viewNode, "bg", 0));
		g.fillRect(x, y, w, h);
	}

	/** Darkens what is drawn so far while the view is dimmed. */
	public static void drawOverlay(final Graphics g) {
		if (isDimmed()) {
			if (shade == null) {
				// Built once: a 16-pixel strip of half-transparent black, tiled down the full
				// height.
				final int[] pixels = new int[screenWidth * 16];
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = 0x80000000;
				}
				shade = Image.createRGBImage(pixels, screenWidth, 16, true);
			}
			for (int y = 0; y < fullHeight; y += 16) {
				g.drawImage(shade, 0, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static int menuGap() {
		// E.g. a 240-pixel screen gives a 5-pixel gap.
		return screenWidth / 45;
	}

	/** The top of the views: the canvas is full-screen. */
	public static int getTopY() {
		return 0;
	}

	/* ------------------------------------------------------------ settings */

	/** Stores a setting; keep marks it to be kept across runs and writes the kept ones. */
	public static void setString(final String key, final String value, final boolean keep) {
		settings.put(key, value);
		// Each kept change rewrites the whole kept set at once.
		if (keep) {
			kept.put(key, "");
			flushSettings();
		}
	}

	/** @return the setting, or def when there is none */
	public static String getString(final String key, final String def) {
		final String v = (String) settings.get(key);
		return v == null ? def : v;
	}

	public static String getString(final String key) {
		return getString(key, null);
	}

	/** @return the setting as a number, or def when it is none */
	public static int getInt(final String key, final int def) {
		try {
			// A missing setting parses "" and fails, giving def; spaces around the number are
			// trimmed.
			return Integer.parseInt(getString(key, "").trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** @return the attribute as a number, or def when it is none */
	public static int getInt(final DesignNode n, final String name, final int def) {
		try {
			// A missing attribute fails on trim and gives def.
			return Integer.parseInt(getAttribute(n, name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Writes the kept settings to the record store. */
	public static synchronized void flushSettings() {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(b);
		try {
			// Values are read at write time; a kept key with no value is written as "". Order does
			// not matter, as the pairs are read back in whatever order was written.
			for (final Enumeration e = kept.keys(); e.hasMoreElements();) {
				final String key = (String) e.nextElement();
				d.writeUTF(key);
				d.writeUTF(getString(key, ""));
			}
			// A failed write is ignored; the settings stay in memory.
			saveBytes(storeName + "_cfg", b.toByteArray());
		} catch (Exception e) {
		}
	}

	/** @return the attribute, a "$name" value read from the settings; null when there is none */
	public static String getAttribute(final DesignNode n, final String name) {
		final String v = (String) n.attributes.get(name);
		// E.g. "$sys.str.back" yields the setting sys.str.back, or null when that is not set.
		return v != null && v.startsWith("$") ? getString(v.substring(1)) : v;
	}

	/* ------------------------------------------------------------ the phone */

	/** @return a cached image, loaded anew when fresh; null when it is missing */
	public static Image loadImage(final String name, final boolean fresh) {
		// fresh skips the cache but still replaces the cached entry.
		Image img = fresh ? null : (Image) images.get(name);
		if (img == null) {
			try {
				img = Image.createImage(name);
				images.put(name, img);
			} catch (Exception e) {
				// Failures are not cached, so the next call tries again.
				return null;
			}
		}
		return img;
	}

	/** Decodes an image; keep caches it under its name. */
	public static Image createImage(final String name, final byte[] data, final boolean keep) {
		// Decoding errors reach the caller.
		final Image img = Image.createImage(data, 0, data.length);
		if (keep) {
			images.put(name, img);
		}
		return img;
	}

	/** @return the record of the store, or null */
	public static byte[] loadBytes(final String name, final int id) {
		try {
			// false: a missing store gives null instead of being created.
			final RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Stores the data as the store's first record. */
	public static void saveBytes(final String name, final byte[] data) {
		try {
			final RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				// The first record added to a new store has id 1, the one loadBytes reads.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void deleteStore(final String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/**
	 * n must be positive, or Random throws.
	 */
	public static int random(final int n) {
		return random.nextInt(n);
	}

	/** Vibrates while vibration is on. */
	public static void vibrate(final int ms) {
		// Vibration is on unless the setting says otherwise.
		if (getString("sys.vibration", "on").equals("on")) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}

	/** Hands the URL to the phone. */
	public static void openUrl(final String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}

	public static String urlEncode(final String s) {
		final StringBuffer b = new StringBuffer();
		try {
			final byte[] bytes = s.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				final int c = bytes[i] & 0xFF;
				// Only unreserved characters pass; others become UTF-8 bytes in %XX, e.g. a space
				// is %20 and "é" is %C3%A9.
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
					b.append((char) c);
				} else {
					b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (Exception e) {
		}
		return b.toString();
	}

	/** The free build: ads are always shown. */
	public static boolean adsEnabled() {
		return true;
	}

	/** Sounds are muted while an ad is shown. */
	public static boolean isMuted() {
		// adActive is reset on every view change.
		return adActive;
	}

	public static boolean isSoundOn() {
		return getString("sys.sound", "on").equals("on");
	}

	public static void setAdActive(final boolean active) {
		adActive = active;
	}

	/**
	 * The full-screen canvas: paints the view, runs the ticks, hands on keys and the pointer.
	 */
	private static final class Screen extends Canvas implements Runnable {

		private final Globals owner;

		/** The view that got the last key press: only it gets the release. */
		private AdElement pressed;

		Screen(final Globals owner) {
			this.owner = owner;
		}

		public void run() {
			// Ends once destroyApp clears midlet or another instance starts.
			while (midlet == owner) {
				final long start = System.currentTimeMillis();
				synchronized (LOCK) {
					// A deferred view change is applied before the updates, under the same lock.
					if (nextView != NONE) {
						changeView(nextView);
					}
					if (screen != null) {
						screen.getView().update();
					}
					view.update();
				}
				repaint();
				// Waits for the paint, so ticks never overlap paints; e.g. 30 ms of work sleeps 20
				// ms, and at least 5 ms always.
				serviceRepaints();
				try {
					Thread.sleep(Math.max(5, tickInterval - (System.currentTimeMillis() - start)));
				} catch (InterruptedException e) {
				}
			}
		}

		protected void paint(final Graphics g) {
			synchronized (LOCK) {
				painting = true;
				try {
					drawBackground(g, 0, 0, screenWidth, fullHeight);
					if (view != null) {
						view.draw(g);
					}
					// Views may narrow the clip; the soft-key bar needs the whole canvas.
					g.setClip(0, 0, screenWidth, fullHeight);
					owner.drawScreen(g);
				} finally {
					painting = false;
				}
			}
		}

		private int action(final int k) {
			try {
				// Key codes without a game action make getGameAction throw; they count as 0.
				return getGameAction(k);
			} catch (Exception e) {
				return 0;
			}
		}

		/** @return the open options list's view, else the current view */
		private AdElement target() {
			return screen != null ? screen.getView() : view;
		}

		protected void keyPressed(final int k) {
			synchronized (LOCK) {
				// Kept to see whether the press changed the view; soft keys act only if it did
				// not.
				final DesignView v = view;
				pressed = target();
				if (screen != null) {
					// The right soft key closes the list without running an entry.
					if (k == rightSoftKey) {
						closeScreen(-1);
					} else {
						screen.getView().handleKeyPress(k, action(k));
					}
				} else {
					v.handleKeyPress(k, action(k));
					if (v == view && (k == leftSoftKey || k == rightSoftKey)) {
						softKey(k == leftSoftKey);
					}
					// the release of the key that opened a list reaches the list
					if (screen != null) {
						pressed = target();
					}
				}
			}
		}

		protected void keyReleased(final int k) {
			synchronized (LOCK) {
				// A release goes only to the element that got the press; if a view or list changed
				// in between, it is dropped.
				if (pressed == target()) {
					pressed.handleKeyRelease(k, action(k));
				}
			}
		}

		protected void pointerPressed(final int x, final int y) {
			synchronized (LOCK) {
				target().handlePointerDown(x, y);
			}
		}

		protected void pointerDragged(final int x, final int y) {
			synchronized (LOCK) {
				target().handlePointerDrag(x, y);
			}
		}

		protected void pointerReleased(final int x, final int y) {
			// A tap in the bar acts as a soft key in the outer thirds, e.g. x < 80 or x > 160 on
			// 240 pixels; the middle third does nothing. keyPressed takes the lock itself.
			if (y >= screenHeight) {
				if (x < screenWidth / 3 || x > screenWidth * 2 / 3) {
					keyPressed(x < screenWidth / 3 ? leftSoftKey : rightSoftKey);
				}
				return;
			}
			synchronized (LOCK) {
				target().handlePointerUp(x, y);
			}
		}
	}
}
