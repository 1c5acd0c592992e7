package app.ads.view;

import javax.microedition.lcdui.Graphics;

import app.design.DesignNode;

/**
 * An element of a view: built from a design node, drawn and updated by the framework,
 * and handed the keys and the pointer.
 */
public interface AdElement {

	/** Builds the element from its design node; the bounds are set before. */
	void init(int w, int h, DesignNode a, boolean fullScreen);

	void setBounds(int x, int y, int w, int h);

	/**
	 * Shifts the element and everything it draws by the offset; the size stays the same.
	 */
	void moveBy(int dx, int dy);

	void draw(Graphics g);

	/** Called once each tick. */
	void update();

	/** Called with false when the element's view is left. */
	void setBusy(boolean busy);

	void onShow();

	void onHide();

	/**
	 * gameAction is the canvas game action for keyCode, or 0 when the phone maps none.
	 */
	void handleKeyPress(int keyCode, int gameAction);

	void handleKeyRelease(int keyCode, int gameAction);

	/** The pointer is dragged. */
	void handlePointerDrag(int x, int y);

	/** The pointer is pressed. */
	void handlePointerDown(int x, int y);

	/** The pointer is released. */
	void handlePointerUp(int x, int y);
}
