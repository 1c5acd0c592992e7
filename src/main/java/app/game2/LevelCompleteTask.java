/*
 * Shows the level-complete image on a GameScreen and converts each unused move into 100 bonus
 * points while it runs. Once every move is counted and the duration has passed, it resets the
 * screen for the next level and switches to the level view.
 */
package app.game2;

import app.ads.view.Globals;
import app.game.Effect;

/**
 * Task fired when level is complete
 */
final class LevelCompleteTask extends Effect {

    private int ticks;
    private final GameScreen game;

    /**
     * Create a new level complete task
     *
     * @param gameScreen game screen
     */
    LevelCompleteTask(GameScreen gameScreen) {
        this.game = gameScreen;
    }

    /**
     * Flag level complete and enter animation loop
     */
    final void showLevelComplete() {

        // Marked blocking and given a 3-second duration, and the soft keys and the message are
        // emptied while the sequence runs.
        this.markBlocking(true);


        Globals.setLeftSoftKeyScreen("");
        Globals.setRightSoftKeyView(Globals.noView);
        Globals.showMessage("", false);
        Globals.setLeftSoftKeyView(Globals.noView);

       this.game.levelComplete = true;


        // Stores the next level and its target for the level view; after level 3, for example,
        // these are 4 and 45.
        Globals.setString("level.next", "" + (this.game.level + 1), true);
        Globals.setString("level.clear", "" + GameScreen.targetForLevel(this.game.level + 1), true);

        this.setDuration(3000);
        this.game.addEffect(this);
        this.ticks = 0;
    }

    /**
     * Is the level complete process complete
     *
     * @return true if process is complete, otherwise false
     */
    public final boolean isExpired() {
        boolean expired = super.isExpired();
        // The reset happens only on a call where the duration has passed and movesMade has reached
        // goalMoves; goalMoves itself carries over to the next level.
        if (expired && this.game.movesMade >= this.game.goalMoves) {
            this.game.levelComplete = false;
            Globals.setString("level.score", "" + this.game.getScore(), true);
            this.game.gameOverShown = false;
            this.game.overlayFrame = 1;
            this.game.gameOver = false;
            this.game.noCombos = false;
            this.game.level++;
            this.game.levelTarget = GameScreen.targetForLevel(this.game.level);
            this.game.levelScore = 0;
            this.game.movesMade = 0;
            this.game.phase = 1;
            Globals.changeView(Globals.getInt("view.level", 0));
        } else {

            // countdown moves to zero first
            if (this.game.movesMade < this.game.goalMoves) {
                // Every second call uses up one remaining move for 100 points and syncs
                // shownScore, so 5 moves left take 10 calls and add 500. This also runs when the
                // duration has passed but moves remain, and that call still returns true.
                this.ticks++;

                if (this.ticks >= 2) {
                    this.game.movesMade++;
                    this.game.setScore(this.game.getScore() + 100);
                    this.game.shownScore = this.game.getScore();
                    this.ticks = 0;
                }
            }
        }
        return expired;
    }

}
