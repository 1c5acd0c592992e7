package app.game2;

import app.ads.view.Globals;
import app.game.Effect;

import javax.microedition.lcdui.Graphics;

/**
 * Task fired when game is over
 */
final class GameOverTask extends Effect {

    private final GameScreen game;

    /**
     * Create a new game over task
     *
     * @param game game
     */
    GameOverTask(GameScreen game) {
        this.game = game;
    }

    /**
     * Show game over
     */
    final void showGameOver() {
        // don't allow any other effects while showing game over
        this.setDuration(4000);
        // Blocks for the 4000 duration set above; overlayFrame restarts at 1 and draw takes it up
        // to 3.
        this.markBlocking(true);
        this.game.addEffect(this);
        this.game.overlayImage = Globals.loadImage("/gameover.png", false);
        Globals.loadImage("/fadeblack.png", false);
        this.game.gameOverShown = true;
        this.game.overlayFrame = 1;
    }

    /**
     * Is the game over process complete
     *
     * @return true if process is complete, otherwise false
     */
    public final boolean isExpired() {
        // Once expired, each poll switches to the configured game-over view, or view 0 when the
        // key is unset.
        boolean expired = super.isExpired();
        if (expired) {
            Globals.changeView(Globals.getInt("view.gameover", 0));
        }
        return expired;
    }

    /**
     * Advance the overlay frame
     */
    public final void draw(Graphics g) {
        // Paints nothing; it only steps the frame, which stays at 3 once reached.
        this.game.overlayFrame++;
        if (this.game.overlayFrame > 3) {
            this.game.overlayFrame = 3;
        }
    }
}
