package app.ads.view;

import java.util.Vector;

import app.design.DesignNode;

/**
 * A screen that opens over a view, such as the options list.
 */
public abstract class ScreenBase {

	/** The entries: the view's commands (type 0), its left (2) and right (3) soft keys. */
	protected final Vector entries = new Vector();

	/** Set by the framework once the screen is built and shown. */
	boolean ready;

	/** @return 0 for a command, 2 for the left soft key, 3 for the right one, 1 for anything else */
	public final int getType(final int i) {
		final String tag = ((DesignNode) entries.elementAt(i)).tag;
		return tag.equals("command") ? 0 : tag.equals("lsk") ? 2 : tag.equals("rsk") ? 3 : 1;
	}

	/** @return the label of a command */
	public final String getText(final int i) {
		return ((DesignNode) entries.elementAt(i)).text;
	}

	public final boolean isReady() {
		return ready;
	}
}
