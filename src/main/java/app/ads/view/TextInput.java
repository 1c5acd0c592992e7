/*
 * Shows a setting as "label: value" centred in its bounds, and edits it in the phone's TextBox
 * when FIRE is pressed while its list entry is hovered, or when the pointer is released inside it.
 * OK hands the typed text to the MIDlet's onSettingChanged. OK and Cancel both clear Globals.input
 * and call startApp, which puts the canvas back on the display.
 */
package app.ads.view;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.design.DesignNode;

/**
 * A text setting (attribute key) in a list: FIRE or a tap on it edits the value in the phone's text box,
 * and OK reports it to onSettingChanged.
 */
public final class TextInput implements AdElement, CommandListener {

	private int x, y, width, height;
	private int hoverId;
	private String key;
	private String label;
	private TextBox box;
	private final Command ok = new Command("OK", Command.OK, 1);
	private final Command cancel = new Command("Cancel", Command.CANCEL, 1);

	public final void init(final int w, final int h, final DesignNode a, final boolean fullScreen) {
		// sys.list.init holds the hover index that a list gave the entry it is building, so this
		// input answers FIRE only while that entry is hovered.
		hoverId = Globals.getInt("sys.list.init", 0);
		key = Globals.getAttribute(a, "key");
		label = Globals.getAttribute(a, "label");
	}

	public final void setBounds(final int x1, final int y1, final int w, final int h) {
		x = x1;
		y = y1;
		width = w;
		height = h;
	}

	public final void moveBy(final int dx, final int dy) {
		x += dx;
		y += dy;
	}

	public final void draw(final Graphics g) {
		g.setFont(Globals.getFont(""));
		g.setColor(0xFFFFFF);
		// The BASELINE anchor at the vertical middle puts the text's baseline, not its top, at the
		// centre of the bounds.
		g.drawString(label + ": " + Globals.getString(key, ""), x + (width >> 1), y + (height >> 1),
				Graphics.HCENTER | Graphics.BASELINE);
	}

	/** Opens the phone's text box on the value. */
	private void edit() {
		box = new TextBox(label, Globals.getString(key, ""), 32, TextField.ANY);
		box.addCommand(ok);
		box.addCommand(cancel);
		box.setCommandListener(this);
		// Globals.inputText reports this starting value while the box is shown, and commandAction
		// sets it back to "".
		Globals.input = box.getString();
		Display.getDisplay(Globals.midlet).setCurrent(box);
	}

	public final void commandAction(final Command c, final Displayable d) {
		Globals.input = "";
		if (c == ok) {
			Globals.midlet.onSettingChanged(key, box.getString());
		}
		// The MIDlet is already running, so startApp only makes the canvas current again instead
		// of reloading the design.
		Globals.midlet.startApp();
	}

	public final void handleKeyPress(final int keyCode, final int gameAction) {
		if (gameAction == Canvas.FIRE && Globals.getInt("sys.menu.hover", 0) == hoverId) {
			edit();
		}
	}

	public final void handleKeyRelease(final int keyCode, final int gameAction) {
	}

	public final void handlePointerDrag(final int x1, final int y1) {
	}

	public final void handlePointerDown(final int x1, final int y1) {
	}

	public final void handlePointerUp(final int x1, final int y1) {
		if (x1 >= x && x1 < x + width && y1 >= y && y1 < y + height) {
			edit();
		}
	}

	public final void update() {
	}

	public final void setBusy(final boolean busy) {
	}

	public final void onShow() {
	}

	public final void onHide() {
	}
}
