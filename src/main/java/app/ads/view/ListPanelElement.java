package app.ads.view;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.design.DesignNode;

/**
 * Draws a list panel's design and runs the entry that is chosen in it.
 */
final class ListPanelElement implements AdElement {

	private final ListPanel panel;

	/** The hover of the view underneath, back when the panel closes. */
	private String viewHover;

	ListPanelElement(final ListPanel panel) {
		this.panel = panel;
	}

	public final void init(final int w, final int h, final DesignNode a, final boolean fullScreen) {
		// The view's hover is saved and the list starts on its first entry; setBusy puts the saved
		// hover back.
		viewHover = Globals.getString("sys.menu.hover", "0");
		Globals.setString("sys.menu.hover", "0", false);
	}

	public final void setBounds(final int x, final int y, final int w, final int h) {
	}

	public final void moveBy(final int dx, final int dy) {
		panel.designView.moveBy(dx, dy);
	}

	public final void draw(final Graphics g) {
		panel.designView.draw(g);
	}

	public final void update() {
		panel.designView.update();
	}

	/** Called with false when the panel closes. */
	public final void setBusy(final boolean busy) {
		Globals.setString("sys.menu.hover", viewHover, false);
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	/** Runs the hovered entry once a key has been released in the panel. */
	private void choose() {
		// Only after a key release or a press on an entry, so the press that opened the list
		// cannot also choose.
		if (panel.active) {
			// The hover indexes items, which give the entry's index in the panel.
			Globals.closeScreen(((Integer) panel.items.elementAt(Globals.getInt("sys.menu.hover", 0))).intValue());
		}
	}

	public final void handleKeyPress(final int keyCode, final int gameAction) {
		if (keyCode == Globals.leftSoftKey || gameAction == Canvas.FIRE) {
			choose();
		} else {
			panel.designView.handleKeyPress(keyCode, gameAction);
		}
	}

	public final void handleKeyRelease(final int keyCode, final int gameAction) {
		panel.active = true;
	}

	public final void handlePointerDrag(final int x, final int y) {
	}

	/** A press on an entry hovers it and lets the release run it. */
	public final void handlePointerDown(final int x, final int y) {
		final String hover = Globals.getString("sys.menu.hover", "0");
		// -1 shows whether the press hit an entry; if not, the old hover is restored.
		Globals.setString("sys.menu.hover", "-1", false);
		panel.designView.handlePointerDown(x, y);
		panel.active = Globals.getInt("sys.menu.hover", -1) >= 0;
		if (!panel.active) {
			Globals.setString("sys.menu.hover", hover, false);
		}
	}

	public final void handlePointerUp(final int x, final int y) {
		choose();
	}
}
