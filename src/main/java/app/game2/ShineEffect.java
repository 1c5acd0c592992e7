package app.game2;

import app.ads.view.Globals;
import app.game.Effect;
import javax.microedition.lcdui.Graphics;

/**
 * The ShineEffect class represents a visual "shine" animation that plays
 * near a cube tile's center.
 **/
final class ShineEffect extends Effect {


    private final GameScreen world;               // Game screen for drawing and managing the effect
    private CubeSprite cube;                      // Reference to the current cube being animated

    /** Constructs a new ShineEffect associated with the given game world. */
    ShineEffect(GameScreen world) {
        this.world = world;
    }

    /**
     * Places the shine effect on the specified CubeSprite.
     * Sets the duration, frame count, and position relative to the cube.
     * Adds the effect to the game screen.
     */
    final void placeOn(CubeSprite cube) {
        this.cube = cube;
        // Duration, frame count and position are randomized on each placement, so the shine is
        // scattered around the cube's center.
        setDuration(1000 + Globals.random(200)); // Randomized duration
        setFrames(6 + Globals.random(2));        // Randomized frame count
        setPosX(cube.getCenterX() + (Globals.random(20) - 10));
        setPosY(cube.getCenterY() + (Globals.random(20) - 10));
        world.addEffect(this);
    }

    /** Draws the shine animation on the cube */
    public final void draw(Graphics g) {
        // Only frames 0 to 3 are drawn; later frames draw nothing. The shine also disappears once
        // the cube is set. placeOn must be called before draw, because cube is null until then.
        if (getFrameIndex() <= 3 && !cube.isSet()) {
            g.drawImage(
                    Globals.loadImage("/shine" + getFrameIndex() + ".png", false),
                    getPosX(), getPosY(), Graphics.HCENTER | Graphics.VCENTER
            );
        }
    }

    /** Checks if the shine effect animation has completed. */
    public final boolean isExpired() {
        return super.isExpired();
    }
}
