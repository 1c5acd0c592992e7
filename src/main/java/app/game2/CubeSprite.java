package app.game2;

import app.ads.view.Globals;
import app.game.Board;
import app.game.Effect;
import app.game.Tile;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * CubeSprite represents a cube tile in the game.
 *
 * Each cube can display different images (normal, broken, special)
 * and animate itself.
 *
 *  The class handles:<br>
 * - Drawing cube images & animations<br>
 * - Managing state transitions via Effect timers<br>
 * - Saving and loading its state<br>
 **/
final class CubeSprite extends Tile {
    /**
     * Set only by load; clearStatus turns 6 or 7 into the cube's value and then sets this to -1.
     */
    int nextValue;                               // The special value (6 or 7) the cube takes once it is cleared
    private final GameScreen world;              // Reference to the parent game screen
    private Image animImage;                     // Current animation frame image
    private Image image;                         // Static cube image
    private int startX, startY;                  // Starting position for animation
    private int frame;                           // Current animation frame index
    private Effect stateTimer;                   // Timer controlling timed state changes
    private boolean active;                      // Reset on init, not otherwise used
    private boolean broken;                      // Whether the cube is broken (damaged state)


    private boolean special;                     // Whether the cube is a special type

    /**
     * Creates a CubeSprite associated with the given GameScreen.
     * Initializes animation Effect timer.
     */
    CubeSprite(GameScreen world) {
        this.world = world;
        stateTimer = new Effect();
    }


    /** Draws the cube on the screen, with optional animation or special image. */
    public final void draw(Graphics g) {
        // The cube is drawn only while it is not ready. The animation frame takes precedence over
        // the static image.
        if (!isReady()) {
            if (animImage != null) {
                g.drawImage(animImage, startX, startY, Graphics.HCENTER | Graphics.VCENTER);
            } else if (image != null) {
                g.drawImage(image, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
            }

            // The multiplier overlay is anchored at the tile's top-left corner, not its center.
            if(special){
                g.drawImage(world.multiplierImage, getX(), getY(), Graphics.TOP | Graphics.LEFT);
            }
        }

    }



    /** Resets the cube state and requests tile activation if needed. */
    public final void reset(int state) {
        super.reset(state);
        // Only states above 100 hand control back to the board: the pending cell is cleared, this
        // tile is activated and swapping is re-enabled.
        if(state > 100){
            world.pendingCell = null;
            world.activateTile(getIndex());
            world.enableSwap(true);
        }
    }

    /** Changes the cube's internal state and starts related animations. */
    public final void setState(int state) {
        super.setState(state);
        frame = 0;
        shiftY = 0;
        // States 6 and 3 start the cube one cell above its slot. accepts then lowers it every 50
        // ms until shiftY reaches 0.
        if (state == 6 || state == 3) {
            shiftY -= Board.cellHeight;
            stateTimer.setDuration(50);
            stateTimer.start();
        } else if (state == 1) {
            // The position is captured once so every frame of the state-1 animation is drawn where
            // the cube was when the state began.
            startX = getCenterX();
            startY = getCenterY();
            // Frame 0 is loaded here; accepts loads frames 1 and 2 at 100 ms intervals.
            animImage = Globals.loadImage("/cube_" + getValue() + "s" + 0 + ".png", false);
            stateTimer.setDuration(100);
            stateTimer.start();
        }
    }

    /** Determines how the cube transitions between states, and plays corresponding animations. */
    public final boolean accepts(int state) {
        boolean canTransition = super.accepts(state);
        // While the fall or the animation is running this returns false, so the tile stays in its
        // state. The base decision is passed through only when the step finishes.
        if (state == 6 || state == 3) {
            if (stateTimer.isExpired()) {

                shiftY += GameScreen.fallStep;
                // The fall step can overshoot, so shiftY is clamped to exactly 0 before the move
                // is allowed.
                if (shiftY >= 0) {
                    shiftY = 0;

                    return canTransition;
                }
                stateTimer.setDuration(50);
                stateTimer.start();
            }
            return false;
        } else if (state == 1) {
            if (stateTimer.isExpired()) {
                frame++;
                // With three frames (0 to 2), frame stays at 2, the last frame shown, once the
                // animation ends.
                if (frame >= 3) {
                    frame = 2;
                    return canTransition;
                } else {
                    animImage = Globals.loadImage("/cube_" + getValue() + "s" + frame + ".png", false);
                    stateTimer.setDuration(100);
                    stateTimer.start();
                }
            }
            return false;
        }

        return canTransition;
    }

    /** Updates the cube state. */
    public final void update() {
        init();
    }

    /** Checks if this tile matches another tile's value. */
    public final boolean matches(Tile t) {
        return super.matches(t);
    }

    /** Initializes the tile to default values and random appearance. */
    public final void init() {
        animImage = null;
        frame = 0;
        // The value is cleared first and then replaced by a random one, and the static image is
        // reloaded to match it.
        setValue(-1);
        status = 1;
        nextValue = 0;
        active = false;
        broken = false;
        special = false;

        setValue(Globals.random(6));
        image = Globals.loadImage("/cube_" + getValue() + ".png", false);

    }

    /** Saves the cube's current state to a data stream. */
    public final void save(DataOutputStream dos) throws IOException {
        // load must read these fields in exactly this order and with the same types.
        super.save(dos);
        dos.writeInt(frame);
        dos.writeInt(startX);
        dos.writeInt(startY);
        dos.writeBoolean(broken);
        dos.writeBoolean(special);
        dos.writeInt(nextValue);

    }

    /** Loads the cube's state from a data stream and restores its appearance. */
    public final void load(DataInputStream dis) throws IOException {
        super.load(dis);
        frame = dis.readInt();
        startX = dis.readInt();
        startY = dis.readInt();
        broken = dis.readBoolean();
        special = dis.readBoolean();
        nextValue = dis.readInt();

        // Special and broken cubes both use the "x" image variant.
        if(special) {
            image = Globals.loadImage("/cube_" + getValue() + "x.png", false);
        }else {
            if (broken) {
                image = Globals.loadImage("/cube_" + getValue() + "x.png", false);
            } else {
                image = Globals.loadImage("/cube_" + getValue() + ".png", false);
            }
        }

        // A fresh timer is created, so any timed fall or animation in progress is not resumed
        // after loading.
        stateTimer = new Effect();
    }

    /** Clears temporary status effects and restores cube to normal state. */
    public final void clearStatus() {
        super.clearStatus();
        if (nextValue == 6){
            world.spawnTile(getIndex());
            setValue(6);
            image = Globals.loadImage("/cube_" + getValue() + ".png", false);
            frame = 0;
            // Setting -1 stops the next check from matching as well. Any value other than 6 or 7
            // leaves the cube's value unchanged.
            nextValue = -1;
        }

        if (nextValue == 7){
            world.spawnTile(getIndex());
            setValue(7);
            image = Globals.loadImage("/cube_" + getValue() + ".png", false);
            frame = 0;
            nextValue = -1;
        }
    }


}
