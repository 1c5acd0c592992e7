package app.game2;

import app.ads.view.AdElement;
import app.ads.view.Globals;
import app.design.DesignNode;
import app.game.Board;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the level results screen showing score, next level,
 * and number of clear planes, with a saved message.
 */
public final class LevelResultScreen implements AdElement {
    private Image levelTitle;      // Level title image
    private Image nextLevel;       // Image indicating next level
    private Image clearPlanes;     // Image representing cleared planes
    private Image scoreImage;      // Image for score label
    private Image numBox;          // Box to display numeric values
    /**
     * Counts update calls since the message was last reset.
     */
    private int timer;             // Timer used for message display
    private boolean showMessage;   // Whether to show the saved message
    private String savedText = "Game Saved!"; // Temporary message text
    private int textBottom = 3;    // Y-position for the saved message

    /** Not used by this screen. */
    public final void setBusy(boolean busy) {}

    /** Not used by this screen. */
    public final void onHide() {}

    /** Loads the images and shows the saved message. */
    public final void init(int w, int h, DesignNode designNode, boolean fullScreen) {
        levelTitle = Globals.loadImage("/level_title.png", false);

        nextLevel = Globals.loadImage("/nextlevel.png", false);

        clearPlanes = Globals.loadImage("/clearplanes.png", false);

        scoreImage = Globals.loadImage("/score.png", false);

        numBox = Globals.loadImage("/numbox.png", false);

        timer = 0;       // Reset message timer
        // showMessage is set true only here, so the message appears once per init and is not shown
        // again.
        showMessage = true; // Show the saved message initially
    }

    /** Not used by this screen. */
    public final void setBounds(int x, int y, int w, int h) {}

    /**
     * Updates logic each frame.
     * Handles timing for showing and hiding the saved message.
     */
    public final void update() {
        // After 60 updates the message is hidden. The counter then restarts at 1 and keeps running
        // with no further effect.
        if (timer >= 60) {  // After ~60 frames, hide the message and reset timer
            timer = 0;
            showMessage = false;
        }
        timer++;
    }

    /** Not used by this screen. */
    public final void handleKeyPress(int keyCode, int gameAction) {}

    /** Not used by this screen. */
    public final void handleKeyRelease(int keyCode, int gameAction) {}

    /** Not used by this screen. */
    public final void keyRepeated(int keyCode, int gameAction) {}

    /** Not used by this screen. */
    public final void handlePointerDown(int x, int y) {}

    /** Not used by this screen. */
    public final void handlePointerDrag(int x, int y) {}

    /** Not used by this screen. */
    public final void handlePointerUp(int x, int y) {}

    /** Not used by this screen. */
    public final void onShow() {}

    /** Not used by this screen. */
    public final void moveBy(int dx, int dy) {}

    /**
     * Draws a single row consisting of a label, numeric box, and value.
     *
     * @return the Y-coordinate for the next row
     */
    private int drawRow(Graphics g, Image label, int y, int value) {
        g.drawImage(label, Globals.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        y += label.getHeight();

        g.drawImage(numBox, Globals.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);

        // Values are drawn with the "green" digit images. The default "num" set is restored
        // afterwards so other score drawing is not affected.
        Board.loadImages("green");
        Board.drawScore(g, value, Globals.screenWidth >> 1, y + numBox.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

        Board.loadImages("num");

        // The next row starts directly below the number box, giving label, box and label again
        // with no gap.
        y += numBox.getHeight();
        return y;
    }

    /**
     * Draws rows of results and the "saved" message if it should appear.
     *
     * @param g graphics context
     */
    public final void draw(Graphics g) {
        int y = 0;

        g.drawImage(levelTitle, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Rows stack below the title image. A missing stored value is shown as 0.
        y = drawRow(g, scoreImage, y + levelTitle.getHeight(), Globals.getInt("level.score", 0));
        y = drawRow(g, nextLevel, y, Globals.getInt("level.next", 0));
        y = drawRow(g, clearPlanes, y, Globals.getInt("level.clear", 0));
        textBottom = y;

        if (showMessage) {
            g.setFont(Globals.getFont("$header"));
            g.setColor(0);
            // Four black copies offset one pixel diagonally form an outline. The fill colour must
            // be drawn last so it sits on top.
            g.drawString(savedText, (Globals.screenWidth >> 1) - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString(savedText, (Globals.screenWidth >> 1) + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString(savedText, (Globals.screenWidth >> 1) - 1, y + 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString(savedText, (Globals.screenWidth >> 1) + 1, y - 1, Graphics.HCENTER | Graphics.TOP);
            // In dimmed mode the text is drawn grey instead of white.
            if (Globals.isDimmed()) {
                g.setColor(196, 196, 196);
            } else {
                g.setColor(255, 255, 255);
            }
            g.drawString(savedText, Globals.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
