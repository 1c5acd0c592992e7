/*
 * Floats a group's score up from the tile where it was scored, as a 10-frame, 2-second effect
 * registered with GameScreen.
 */
package app.game2;

import app.game.Board;
import app.game.Effect;

import javax.microedition.lcdui.Graphics;

final class ScorePopup extends Effect {

    private int value;
    private final GameScreen game;

    ScorePopup(GameScreen game) {
        this.game = game;
    }

    final void show(int value, CubeSprite cube) {
        this.value = value;
        setDuration(2000);
        setFrames(10);
        setPosX(cube.getCenterX());
        setPosY(cube.getCenterY());
        this.game.addEffect(this);
    }

    /**
     * Frames from 8 on use the numf digit set; because Board.loadImages changes the shared digits,
     * num is restored after drawing.
     */
    public final void draw(Graphics g) {
        if (this.getFrameIndex() >= 8) {
            Board.loadImages("numf");
        }
        Board.drawScore(g, this.value, this.getPosX(), this.getPosY(), Graphics.HCENTER | Graphics.VCENTER);
        this.step(-1, -1);
        if (this.getFrameIndex() >= 8) {
            Board.loadImages("num");
        }
    }
}
