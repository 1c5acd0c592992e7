/*
 * Turns a design node tree into drawable elements that handle input, and also serves as the
 * framework's rect, text, list and image items, with the kind string choosing the behaviour in
 * each method. A root design's init fills the static building slot, so every list built beneath it
 * appends its entries to the root's items and each entry gets a global hover index, kept in the
 * sys.menu.hover setting. Drawing, ticks and input pass down the children. Lists then draw their
 * hover and select marks over the matching entry, and the root moves the hover on UP and DOWN and
 * runs the hovered entry through Globals.runAction.
 */
package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ads.view.AdElement;
import app.ads.view.Globals;
import app.ads.view.TextWrapper;
import app.design.DesignNode;

/**
 * Builds a design's items through the MIDlet's createView and draws them; also the framework's own
 * items: rect, text (with a url: the text that the URL answers), list and image.
 * The view's root numbers the list items, keeps sys.menu.hover on them and runs the hovered one.
 */
public final class DesignView implements AdElement, Runnable {

	/** The root being built: list items register with it. */
	private static DesignView building;

	/**
	 * One of design, list, text, rect or image; a kind without its own branch only passes calls on
	 * to its children.
	 */
	private final String kind;
	private DesignNode node;
	private int x, y, width, height;
	private final Vector children = new Vector();

	/** Root: all list items in hover order; list: its own. */
	private final Vector items = new Vector();

	/** List: the hover index of its first item, the marks of the hovered and the selected item. */
	private int first;
	private DesignView hoverView, selectView;

	private String text, url;
	private String[] lines;
	/**
	 * Raised by 2 each tick; drawText uses it to slide lines that are too wide for the item.
	 */
	private int scroll;
	private Image image;
	private boolean left;

	/** A design: a view, or a list item. */
	public DesignView() {
		this("design");
	}

	public DesignView(final String kind) {
		this.kind = kind;
	}

	/** Creates a text item. */
	public static AdElement createTextView(final String text, final int x, final int y, final int w, final int h,
			final boolean wrap, final boolean scroll, final String font, final int color, final String halign,
			final String valign) {
		final DesignNode n = new DesignNode("item");
		n.text = text;
		n.attributes.put("wrap", "" + wrap);
		n.attributes.put("scroll-mode", scroll ? "auto" : "none");
		n.attributes.put("font", font);
		n.attributes.put("color", "" + color);
		n.attributes.put("halign", halign);
		n.attributes.put("valign", valign);
		final DesignView v = new DesignView("text");
		v.setBounds(x, y, w, h);
		v.init(w, h, n, false);
		return v;
	}

	public final void init(final int w, final int h, final DesignNode a, final boolean fullScreen) {
		node = a;
		if (kind.equals("design")) {
			// Only the outermost design becomes the root, and the slot is cleared once it is
			// built, so list entry designs and nested ones register their rows with that root.
			final boolean root = building == null;
			if (root) {
				building = this;
			}
			build(a);
			if (root) {
				building = null;
			}
		} else if (kind.equals("list")) {
			// A list reads building here, so it must be built inside a root design's init; a root
			// that already holds 3 items gives this list's rows hover indexes 3, 4, and so on.
			first = building.items.size();
			int iy = y;
			for (int i = 0; i < a.children.size(); i++) {
				final DesignNode c = (DesignNode) a.children.elementAt(i);
				// An entry's height is its own height, else the list's item-height, else the whole
				// list's height.
				final int ih = Globals.getInt(c, "height", Globals.getInt(a, "item-height", height));
				final DesignView v = new DesignView();
				v.setBounds(x, y, Globals.getInt(a, "item-width", width), ih);
				// Entries without display are stacked: with the list at y 40 and 20-pixel entries
				// they start at 40, 60 and 80, while the marks stay at the list's y until drawMark
				// moves them.
				if (c.attributes.get("display") == null) {
					// This is set before v.init so that items inside this entry, such as a
					// TextInput, can read their hover index.
					Globals.setString("sys.list.init", "" + building.items.size(), false);
					building.items.addElement(c);
					items.addElement(c);
					v.y = iy;
					iy += ih;
					children.addElement(v);
				} else if (Globals.getAttribute(c, "display").equals("hover")) {
					hoverView = v;
				} else {
					selectView = v;
				}
				// Init comes after the row's y is set, so the entry's own items are placed
				// relative to its row.
				v.init(v.width, ih, c, false);
			}
		} else if (kind.equals("text")) {
			text = a.text.startsWith("$") ? Globals.getString(a.text.substring(1), "") : a.text;
			url = Globals.getAttribute(a, "url");
			if (url != null) {
				text = Globals.getString("sys.str.loading", "");
				final String params = Globals.getAttribute(a, "params");
				// params lists setting keys split by commas, each appended as a query pair: url q
				// with params a,b, where a is "x y" and b is 1, becomes q?a=x%20y&b=1.
				for (int i = 0, j = 0; params != null && i < params.length(); i = j + 1) {
					j = params.indexOf(',', i) < 0 ? params.length() : params.indexOf(',', i);
					final String key = params.substring(i, j);
					url += (i == 0 ? "?" : "&") + key + "=" + Globals.urlEncode(Globals.getString(key, ""));
				}
				// run fetches on its own thread, so init returns without waiting for the network.
				new Thread(this).start();
			}
		} else if (kind.equals("image")) {
			image = Globals.loadImage(Globals.getAttribute(a, "src"), false);
		}
	}

	/** Builds the items of a node and of the designs in it. */
	private void build(final DesignNode a) {
		for (int i = 0; i < a.children.size(); i++) {
			final DesignNode c = (DesignNode) a.children.elementAt(i);
			// A nested design adds its items to this view itself, not to a child view, so their
			// offsets stay relative to this view.
			if (c.tag.equals("design")) {
				build(c);
			} else if (c.tag.equals("item")) {
				final AdElement e = Globals.midlet.createView(Globals.getAttribute(c, "class"));
				final int w = Globals.getInt(c, "width", width);
				final int h = Globals.getInt(c, "height", height);
				// The item's x and y are offsets from this view's corner; its width and height
				// default to this view's.
				e.setBounds(x + Globals.getInt(c, "x", 0), y + Globals.getInt(c, "y", 0), w, h);
				e.init(w, h, c, "true".equals(Globals.getAttribute(c, "fullscreen")));
				children.addElement(e);
			}
		}
	}

	/** Fetches the text of the url. */
	public final void run() {
		final byte[] data = ContentLoader.load(url, null);
		try {
			// A missing body shows the no-connection string, and a decoding failure leaves the
			// text empty.
			text = data == null ? Globals.getString("sys.str.no-connection", "") : new String(data, "UTF-8");
		} catch (Exception e) {
			text = "";
		}
		// Dropping the cached lines makes the next draw wrap the new text.
		lines = null;
	}

	public final void setBounds(final int x, final int y, final int w, final int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	public final void moveBy(final int dx, final int dy) {
		x += dx;
		y += dy;
		for (int i = 0; i < children.size(); i++) {
			((AdElement) children.elementAt(i)).moveBy(dx, dy);
		}
		// The marks are not children, so they have to be moved here separately.
		if (hoverView != null) {
			hoverView.moveBy(dx, dy);
		}
		if (selectView != null) {
			selectView.moveBy(dx, dy);
		}
	}

	public final void draw(final Graphics g) {
		final int color = Globals.getInt(node, "color", 0xFFFFFF) & 0xFFFFFF;
		if (kind.equals("rect")) {
			final int r = Globals.getInt(node, "round", 0);
			g.setColor(color);
			if ("false".equals(Globals.getAttribute(node, "fill"))) {
				// An outline is one pixel smaller so that its right and bottom edges stay inside
				// the bounds.
				g.drawRoundRect(x, y, width - 1, height - 1, r, r);
			} else {
				g.fillRoundRect(x, y, width, height, r, r);
			}
		} else if (kind.equals("text")) {
			drawText(g, color);
		} else if (kind.equals("image") && image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < children.size(); i++) {
			((AdElement) children.elementAt(i)).draw(g);
		}
		// item-select counts from 1, so 0 or a missing attribute marks nothing; the marks are
		// drawn after the children, on top of them.
		drawMark(g, selectView, Globals.getInt(node, "item-select", 0) - 1);
		// Subtracting first makes the global hover local: with first 3 and hover 4 the mark goes
		// on row 1, and the hover of another list falls out of range.
		drawMark(g, hoverView, Globals.getInt("sys.menu.hover", 0) - first);
	}

	/** Draws a list's mark on its item. */
	private void drawMark(final Graphics g, final DesignView mark, final int item) {
		if (mark != null && item >= 0 && item < children.size()) {
			// Moving by the difference keeps the mark's own items in step with it.
			mark.moveBy(0, ((DesignView) children.elementAt(item)).y - mark.y);
			mark.draw(g);
		}
	}

	private void drawText(final Graphics g, final int color) {
		final Font f = Globals.getFont(node.attributes.get("font") == null ? "" : Globals.getAttribute(node, "font"));
		String[] lines = this.lines;
		if (lines == null) {
			lines = this.lines = "true".equals(Globals.getAttribute(node, "wrap")) ? TextWrapper.wrap(text, width, f)
					: new String[] { text };
		}
		final String halign = Globals.getAttribute(node, "halign");
		final String valign = Globals.getAttribute(node, "valign");
		final int lh = f.getHeight();
		int ty = y;
		if ("center".equals(valign)) {
			// A height of 60 with two 15-pixel lines starts the text 15 pixels down.
			ty += (height - lines.length * lh) / 2;
		} else if ("bottom".equals(valign)) {
			ty += height - lines.length * lh;
		}
		g.setFont(f);
		g.setColor(color);
		for (int i = 0; i < lines.length; i++, ty += lh) {
			// A too-wide line in auto mode ignores halign and slides left, repeating after a
			// 20-pixel gap; a 180-pixel line repeats every 200 pixels of scroll.
			if (f.stringWidth(lines[i]) > width && "auto".equals(Globals.getAttribute(node, "scroll-mode"))) {
				g.setClip(x, y, width, height);
				g.drawString(lines[i], x - scroll % (f.stringWidth(lines[i]) + 20), ty, Graphics.LEFT | Graphics.TOP);
				// The clip goes back to the whole screen, not to the clip that was in force
				// before.
				g.setClip(0, 0, Globals.screenWidth, Globals.fullHeight);
			} else if ("center".equals(halign)) {
				g.drawString(lines[i], x + width / 2, ty, Graphics.HCENTER | Graphics.TOP);
			} else if ("right".equals(halign)) {
				g.drawString(lines[i], x + width, ty, Graphics.RIGHT | Graphics.TOP);
			} else {
				g.drawString(lines[i], x, ty, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public final void update() {
		scroll += 2;
		for (int i = 0; i < children.size(); i++) {
			((AdElement) children.elementAt(i)).update();
		}
	}

	/** Called with false when the view is left. */
	public final void setBusy(final boolean busy) {
		left = !busy;
		for (int i = 0; i < children.size(); i++) {
			((AdElement) children.elementAt(i)).setBusy(busy);
		}
	}

	public final void onShow() {
		for (int i = 0; i < children.size(); i++) {
			((AdElement) children.elementAt(i)).onShow();
		}
	}

	public final void onHide() {
		for (int i = 0; i < children.size(); i++) {
			((AdElement) children.elementAt(i)).onHide();
		}
	}

	/** The items first; then the root moves the hover with UP and DOWN and runs the hovered item on FIRE. */
	public final void handleKeyPress(final int keyCode, final int gameAction) {
		// The left check stops the loop once a child's action changes the view, because Globals
		// calls setBusy(false) on the old view.
		for (int i = 0; i < children.size() && !left; i++) {
			((AdElement) children.elementAt(i)).handleKeyPress(keyCode, gameAction);
		}
		final int hover = Globals.getInt("sys.menu.hover", 0);
		// Only a root has items, since lists add their rows to building; the hover is kept between
		// 0 and the last item.
		if (left || !kind.equals("design") || items.size() == 0) {
			return;
		} else if (gameAction == Canvas.UP && hover > 0) {
			Globals.setString("sys.menu.hover", "" + (hover - 1), false);
		} else if (gameAction == Canvas.DOWN && hover < items.size() - 1) {
			Globals.setString("sys.menu.hover", "" + (hover + 1), false);
		} else if (gameAction == Canvas.FIRE) {
			Globals.runAction((DesignNode) items.elementAt(hover));
		}
	}

	public final void handleKeyRelease(final int keyCode, final int gameAction) {
		for (int i = 0; i < children.size() && !left; i++) {
			((AdElement) children.elementAt(i)).handleKeyRelease(keyCode, gameAction);
		}
	}

	public final void handlePointerDrag(final int px, final int py) {
		for (int i = 0; i < children.size() && !left; i++) {
			((AdElement) children.elementAt(i)).handlePointerDrag(px, py);
		}
	}

	/** A press on a list item hovers it. */
	public final void handlePointerDown(final int px, final int py) {
		for (int i = 0; i < children.size() && !left; i++) {
			((AdElement) children.elementAt(i)).handlePointerDown(px, py);
		}
		final int item = itemAt(px, py);
		if (item >= 0) {
			Globals.setString("sys.menu.hover", "" + (first + item), false);
		}
	}

	/** A release on the hovered list item runs it. */
	public final void handlePointerUp(final int px, final int py) {
		for (int i = 0; i < children.size() && !left; i++) {
			((AdElement) children.elementAt(i)).handlePointerUp(px, py);
		}
		final int item = itemAt(px, py);
		// The entry runs only when the release lands on the hovered row, such as the one the press
		// hovered.
		if (!left && item >= 0 && first + item == Globals.getInt("sys.menu.hover", 0)) {
			Globals.runAction((DesignNode) items.elementAt(item));
		}
	}

	/** @return the list item under the point, or -1 */
	private int itemAt(final int px, final int py) {
		// Only lists have rows, so every other kind answers -1; the bounds are half-open.
		for (int i = 0; kind.equals("list") && i < children.size(); i++) {
			final DesignView v = (DesignView) children.elementAt(i);
			if (px >= v.x && px < v.x + v.width && py >= v.y && py < v.y + v.height) {
				return i;
			}
		}
		return -1;
	}
}
