/*
 * Runs an 8x8 tile-matching board on top of Board. A released tap flood-collects the group of
 * matching tiles, scores it with a size multiplier and may turn the tapped tile into a special
 * that clears rows or columns. updateTiles applies the rules each tick: it starts
 * LevelCompleteTask when the level's tile tally reaches its target, ends the game when moves run
 * out or no group can be formed, and autosaves after checked moves. After six scoring moves since
 * refresh, a crack sound plays and the board freezes under a cracking overlay painted by draw.
 * refresh must run before play, because it loads the images, the layout and either a saved or a
 * fresh board.
 */
package app.game2;

import app.ads.view.AdView;
import app.ads.view.Globals;
import app.game.Board;
import app.game.Tile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameScreen extends Board {
    /**
     * Scoring moves left before the crack starts; refresh sets it to 6 and each scoring move
     * decrements it.
     */
    private int movesToCrack;
    /**
     * Ticks counted in updateTiles since the crack started; this count picks the crack image and
     * decides when the ad view starts.
     */
    private int fadeFrames;
    /**
     * Once true, updateTiles stops updating the board and draw paints the crack overlay; only
     * refresh sets it back to false.
     */
    private boolean fading;
    private Image fadeImage;
    /**
     * crack_0 to crack_2 are loaded in refresh and shown in that order as fadeFrames grows.
     */
    private Image[] crackImages = new Image[3];
    private int fadeX;
    private int fadeY;

    private int bonus;
    /**
     * False after a non-final scoring move, which makes the next idle updateTiles scan the board
     * for any possible group; true means no scan is pending.
     */
    private boolean comboChecked;

    /**
     * Shared fall speed, set in refresh to a third of the cell height, e.g. 20 for 60-pixel cells.
     */
    static int fallStep = 4;

    /**
     * Only load assigns this; when it is above -1, draw outlines that tile in red.
     */
    private int selectedIndex = -1;

    /**
     * Score as displayed; draw moves it toward getScore() one step per frame, so the counter rolls
     * up.
     */
    int shownScore;

    int phase = 1;

    boolean gameOver;
    /**
     * Set together with gameOver when the combo scan finds no move, so draw shows the no-combos
     * image instead of the game-over image.
     */
    boolean noCombos;

    private Image backgroundImage;


    boolean gameOverShown;


    int level = 1; // starting level
    int movesMade = 0;
    /**
     * Moves allowed per level; the move bar and the moves-left number are both scaled from it.
     */
    int goalMoves = 20;

    Image multiplierImage;
    Image overlayImage;

    CubeSprite pendingCell = null;
    /**
     * Overlay frame counter; GameOverTask advances it on each draw and caps it at 3.
     */
    int overlayFrame;
    boolean levelComplete;


    /**
     * Tiles cleared this level, counted one per tile rather than by score; the level is beaten
     * once this reaches levelTarget.
     */
    int levelScore;
    int levelTarget;

    /**
     * Default layout positions; refresh reads each one from Globals, passing the current value as
     * the default.
     */
    private int clearX = 312;
    private int clearY = 574;
    private int scoreX = 298;
    private int scoreY = 138;
    private int moveNumX = 46;
    private int moveNumY = 540;
    private int levelX = 124;
    private int levelY = 138;
    private int moveBarX = 73;
    private int moveBarY = 537;
    private int moveBarW = 260;
    private int moveBarH = 7;
    private int gridX = 1;
    private int gridY = 150;
    /**
     * By default the grid is a square as wide as the screen.
     */
    private int gridW = Globals.screenWidth;
    private int gridH = gridW;

    private Player player = null;

    /**
     * Starts the crack sequence only when no crack is running and movesToCrack has reached zero or
     * below; otherwise it returns at once. It plays crack.wav with the player prepared in refresh,
     * creates the player here if that failed, and ignores any playback exception so the overlay
     * still starts.
     */
    private void startCrackFade(Tile selected) {
        if (this.fading || this.movesToCrack > 0) {
            return;
        }
        this.fading = true;
        this.movesToCrack = 0;
        this.fadeFrames = 0;


	    try {
	        if (player != null) {
	            player.start();
	        } else {
	            player = Manager.createPlayer(this.getClass().getResourceAsStream("/crack.wav"), "audio/x-wav");
	            player.start();
	        }

        } catch (Exception ex) {
        }

        // The first crack image is centred on the tile that triggered it, and draw keeps it at
        // that point.
        this.fadeImage = this.crackImages[0];
        this.fadeX = selected.getCenterX();
        this.fadeY = selected.getCenterY();
        Globals.setRightSoftKeyView(Globals.getInt("view.crack.main", 0));
    }

    public final Tile createTile() {
        return new CubeSprite(this);
    }

    /**
     * Resets per-game state and layout, then continues the saved game or deals a fresh 8x8 board.
     * The score, the level target and the crack countdown are reset before the branch that may
     * call loadGame.
     */
    public final void refresh() {
        this.movesToCrack = 6;
        this.fadeFrames = 0;
        this.fading = false;
        int i = 0;
        while (i < 3) {
            this.crackImages[i] = Globals.loadImage("/crack_" + i + ".png", false);
            i++;
        }

        // If player creation fails, player is left null, and startCrackFade tries again when it
        // needs the sound.
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/crack.wav"), "audio/x-wav");
        } catch (IOException e) {
            player = null;
        } catch (MediaException e) {
            player = null;
        }

        this.gameOverShown = false;
        this.overlayFrame = 1;
        this.levelComplete = false;


        Globals.setLeftSoftKeyScreen("$menu");
        Globals.setRightSoftKeyView(Globals.getInt("view.main", 0));

        // Any layout value can be overridden by a Globals setting; the field's current value is
        // passed as the default.
        moveNumX = Globals.getInt("x.movenum", moveNumX);
        moveNumY = Globals.getInt("y.movenum", moveNumY);
        clearX = Globals.getInt("x.toclear", clearX);
        clearY = Globals.getInt("y.toclear", clearY);
        scoreX = Globals.getInt("x.score", scoreX);
        scoreY = Globals.getInt("y.score", scoreY);
        levelX = Globals.getInt("x.level", levelX);
        levelY = Globals.getInt("y.level", levelY);
        moveBarX = Globals.getInt("x.move", moveBarX);
        moveBarY = Globals.getInt("y.move", moveBarY);
        moveBarW = Globals.getInt("w.move", moveBarW);
        moveBarH = Globals.getInt("h.move", moveBarH);
        gridX = Globals.getInt("x.grid", gridX);
        gridY = Globals.getInt("y.grid", gridY);
        gridW = Globals.getInt("w.grid", gridW);
        gridH = Globals.getInt("h.grid", gridH);

        // The grid rectangle becomes the Board's origin and size used for placing tiles.
        this.originX = gridX;
        this.originY = gridY;
        this.width = gridW;
        this.height = gridH;

        // Eight rows share the grid height, e.g. a 480-pixel grid gives 60-pixel cells; integer
        // division drops any remainder.
        int cellSize = gridH / 8;
        this.setScore(0);
        this.shownScore = this.getScore();
        this.gameOver = false;
        this.noCombos = false;
        this.levelTarget = targetForLevel(this.level);
        // No combo scan is due until a move has been made.
        this.comboChecked = true;
        // A non-empty game.resume setting, which onLeave writes, means the saved game is continued
        // instead of a new board being dealt.
        if (Globals.getString("game.resume", "").length() > 0) {
            loadGame();
        } else {
            cellWidth = cellSize;
            cellHeight = cellSize;
            columns = 8;
            rows = 8;
            this.initTiles();
        }
        // Computed after both branches, so it follows whichever cell height is in use.
        GameScreen.fallStep = cellHeight / 3;
        this.backgroundImage = Globals.loadImage("/gamebg.png", false);
        this.multiplierImage = Globals.loadImage("10x.png", false);
    }

    /**
     * Saves the board and marks it resumable when the screen is left mid-game. A finished game is
     * not saved, and endGame has already cleared the resume flag.
     */
    public final void onLeave() {
        if (!this.gameOver) {
            saveGame();
            Globals.setString("game.resume", "true", true);
        }
    }

    /**
     * Tiles to clear for a level: 30 at level 1, rising by 5 per level to 60 at level 7, then by 1
     * per level. For example, level 3 gives 29 + 1 + 10 = 40, and level 9 gives 62.
     */
    static int targetForLevel(int lvl) {
        if (lvl <= 7) {
            return 29 + (1 + (lvl - 1) * 5);
        }
        return 60 + (lvl - 7);
    }

    /**
     * Paints the background, the tiles, the selection outline, the counters, the move bar and then
     * the overlays, and advances shownScore by one step per call.
     */
    public final void draw(Graphics g) {
        g.drawImage(this.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        super.draw(g);
        Tile selected = this.getTile(this.getSelected());
        // The white outline is hidden while the level-complete or game-over image is shown.
        if (selected != null && !this.levelComplete && !this.gameOver) {
            g.setColor(0xFFFFFF);
            g.drawRect(this.getTileX(selected.getIndex()) + 1,
                    this.getTileY(selected.getIndex()) + 1,
                    cellWidth - 3, cellHeight
                            - 3);
        }

        // Rolls the shown score toward the real one without passing it: a gap over 100 adds 100,
        // then a remaining gap over 10 adds 10, otherwise 1 is added. From 0 toward 250, one frame
        // gives 110; from 0 toward 105, it gives 101.
        if (this.shownScore < this.getScore()) {
            if (this.shownScore + 100 < this.getScore()) {
                this.shownScore += 100;
            }
            if ((this.shownScore + 10) < this.getScore()) {
                this.shownScore += 10;
            } else {
                this.shownScore++;
            }
        }

        if (selectedIndex > -1) {
            g.setColor(255, 0, 0);
            g.drawRect(this.getTileX(this.getTile(selectedIndex).getIndex()) + 1,
                    this.getTileY(this.getTile(selectedIndex).getIndex()) + 1,
                    cellWidth - 3, cellHeight
                            - 3);
        }

        // Board.loadImages switches the shared digit set that drawScore uses; the four counters
        // use green digits, and num is set back afterwards for other text.
        Board.loadImages("green");

        // Clamping keeps the tiles-to-clear counter from going below zero.
        if (this.levelScore > this.levelTarget) {
            this.levelScore = this.levelTarget;
        }
        // Moves left, shown as 0 rather than as a negative number.
        int d = this.goalMoves - this.movesMade;
        if (d <= 0) {
            d = 0;
        }

        drawScore(g, (this.levelTarget - this.levelScore), clearX, clearY, Graphics.HCENTER | Graphics.VCENTER);
        drawScore(g, this.level, levelX, levelY, Graphics.BOTTOM | Graphics.RIGHT);
        drawScore(g, this.shownScore, scoreX, scoreY, Graphics.BOTTOM | Graphics.RIGHT);
        drawScore(g, d, moveNumX, moveNumY, Graphics.HCENTER | Graphics.VCENTER);


        Board.loadImages("num");

        // Each move takes moveBarW / goalMoves pixels, and the dark fill reaches one step past the
        // bright fill to mark the current move. With a 260-pixel bar and 20 moves, after 5 moves
        // the bright part is 65 pixels wide and the dark part 78.
        float x1 = ((float) moveBarW / this.goalMoves) * this.movesMade + ((float) moveBarW / this.goalMoves);
        float x2 = ((float) moveBarW / this.goalMoves) * this.movesMade;

        // The clip keeps both fills inside the bar's one-pixel border, and the next step resets it
        // to the full screen.
        g.setClip(moveBarX + 1, moveBarY + 1, moveBarW - 2, moveBarH - 2);
        g.setColor(0x24581F);
        g.fillRect(moveBarX, moveBarY, (int) x1, moveBarH);
        g.setColor(0x2CFE16);
        g.fillRect(moveBarX, moveBarY, (int) x2, moveBarH);
        g.setClip(0, 0, Globals.screenWidth, Globals.fullHeight);


        Globals.drawOverlay(g);

        if (this.levelComplete == true) {
            this.overlayImage = Globals.loadImage("/levelcomplete.png", false);
            g.drawImage(this.overlayImage, Globals.screenWidth >> 1, Globals.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        } else if (this.gameOver) {
            if (this.noCombos) {
                this.overlayImage = Globals.loadImage("/nocombos.png", false);
            } else {
                this.overlayImage = Globals.loadImage("/gameover.png", false);
            }
            g.drawImage(this.overlayImage, Globals.screenWidth >> 1, Globals.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        // While cracking, on frames where Globals.random(3) gives 1, the screen is tiled with
        // fadeblack.png to make a flicker; the current crack image is then drawn on top.
        if (this.fading) {
            if (Globals.random(3) == 1) {
                Image blackImage = Globals.loadImage("/fadeblack.png", false);
                int blackWidth = blackImage.getWidth();

                // One extra tile per axis covers the remainder, and the image width serves as the
                // step both across and down.
                int hTiles = (Globals.screenWidth / blackWidth) + 1;
                int vTiles = (Globals.screenHeight / blackWidth) + 1;
                for (int i = 0; i < hTiles; i++) {
                    for (int j = 0; j < vTiles; j++) {
                        g.drawImage(blackImage, i * blackWidth, j * blackWidth, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            g.drawImage(this.fadeImage, this.fadeX, this.fadeY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Acts only on release, and only while nothing animates. A scoring group counts a move, feeds
     * the crack countdown and the level tally, and adds pts times a multiplier to the score.
     */
    public final void onTileSelected(Tile tile, boolean pressed) {
        if (this.isAnimating()) {
            return;
        }

        if (!pressed) {
            // collect the group of matching tiles starting at the selected one
            int pts = this.floodMatch(tile, 0);
            // Zero means the tap formed no group, so no move is used up.
            if (pts > 0) {
                this.movesMade++;
                this.comboChecked = this.movesMade >= this.goalMoves; // check for combos unless it was the last move
                this.movesToCrack--;
                this.startCrackFade(tile);
                this.levelScore += pts;
                int calcMultiplier = 1;

                // The multiplier is 2 for 4 tiles and grows by one per extra tile up to 21 tiles,
                // i.e. pts - 2 capped at 19; groups of 3 or fewer score their size unmultiplied. A
                // 5-tile group scores 5 * 3 = 15, and a 25-tile group scores 25 * 19 = 475.
                if (pts > 3) {
                    calcMultiplier = 2;
                }
                if (pts > 4) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 5) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 6) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 7) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 8) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 9) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 10) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 11) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 12) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 13) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 14) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 15) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 16) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 17) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 18) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 19) {
                    calcMultiplier = calcMultiplier + 1;
                }
                if (pts > 20) {
                    calcMultiplier = calcMultiplier + 1;
                }

                int score = pts;
                if (pts > 3) {
                    score *= calcMultiplier;
                }
                new ScorePopup(this).show(score, (CubeSprite) tile);
                this.addScore(score);

                // large groups turn the selected tile into a special tile
                if (tile.getValue() < 6) {
                    // Groups of 5 to 7 give value 6, which clears one line; 8 or more give value
                    // 7, which clears three lines. Tiles that are already special keep their
                    // value.
                    if (pts >= 5 && pts < 8) {
                        ((CubeSprite) tile).nextValue = 6;
                    }

                    if (pts >= 8) {
                        ((CubeSprite) tile).nextValue = 7;
                    }
                }

            }
        }
    }

    /**
     * True when any of the four orthogonal neighbours matches; neighbours past the board edge come
     * back null and are skipped.
     */
    private boolean hasNeighbourMatch(Tile tile) {
        int index = tile.getIndex();
        Tile t1 = this.getTileAbove(index);
        if (t1 != null && tile.matches(t1)) {
            return true;
        }
        Tile t2 = this.getTileRight(index);
        if (t2 != null && tile.matches(t2)) {
            return true;
        }
        Tile t3 = this.getTileBelow(index);
        if (t3 != null && tile.matches(t3)) {
            return true;
        }
        Tile t4 = this.getTileLeft(index);
        if (t4 != null && tile.matches(t4)) {
            return true;
        }
        return false;
    }

    /**
     * Collects the whole row through startCube, walking left from it (itself included) and then
     * right. Normal tiles that are not yet set are activated and counted. An unset special starts
     * collectVerticalCell instead, so a special found in a row clears columns and the chain
     * alternates direction. Returns the running count.
     */
    private int collectHorizontal(Tile startCube, int count) {
        Tile current = startCube;
        while (current != null) {
            int index = current.getIndex();
            if (!current.isSet()) {
                if (current.getValue() < 6) {
                    this.activateTile(index);
                    count++;
                } else {
                    count = this.collectVerticalCell(current, count);
                }
            }
            current = this.getTileLeft(current.getIndex());
        }
        current = this.getTileRight(startCube.getIndex());
        while (current != null) {
            int index = current.getIndex();
            if (!current.isSet()) {
                if (current.getValue() < 6) {
                    this.activateTile(index);
                    count++;
                } else {
                    count = this.collectVerticalCell(current, count);
                }
            }
            current = this.getTileRight(current.getIndex());
        }
        return count;
    }

    /**
     * Column counterpart of collectHorizontal: it walks up from startCube and then down, and it
     * hands unset specials to collectHorizontalCell.
     */
    private int collectVertical(Tile startCube, int count) {
        Tile current = startCube;
        while (current != null) {
            int index = current.getIndex();
            if (!current.isSet()) {
                if (current.getValue() < 6) {
                    this.activateTile(index);
                    count++;
                } else {
                    count = this.collectHorizontalCell(current, count);
                }
            }
            current = this.getTileAbove(current.getIndex());
        }
        current = this.getTileBelow(startCube.getIndex());
        while (current != null) {
            int index = current.getIndex();
            if (!current.isSet()) {
                if (current.getValue() < 6) {
                    this.activateTile(index);
                    count++;
                } else {
                    count = this.collectHorizontalCell(current, count);
                }
            }
            current = this.getTileBelow(current.getIndex());
        }
        return count;
    }

    /**
     * Fires a special: it activates and counts the tile and vibrates, then clears its row for
     * value 6, or its row plus the rows above and below for any higher value. A tile that is
     * already set adds nothing.
     */
    private int collectHorizontalCell(Tile cube, int total) {
        if (cube.isSet()) {
            return total;
        }

        this.activateTile(cube.getIndex());
        total++;
        Globals.vibrate(50);

        if (cube.getValue() == 6) {
            total = this.collectHorizontal(cube, total);
            return total;
        }

        total = this.collectHorizontal(cube, total);
        Tile above = this.getTileAbove(cube.getIndex());
        Tile below = this.getTileBelow(cube.getIndex());
        if (above != null) {
            total = this.collectHorizontal(above, total);
        }
        if (below != null) {
            total = this.collectHorizontal(below, total);
        }
        return total;
    }

    /**
     * Column counterpart of collectHorizontalCell, without vibration: value 6 clears the column,
     * and higher values clear it along with the columns on either side.
     */
    private int collectVerticalCell(Tile cube, int total) {
        if (cube.isSet()) {
            return total;
        }

        this.activateTile(cube.getIndex());
        total++;

        if (cube.getValue() == 6) {
            total = this.collectVertical(cube, total);
            return total;
        }

        total = this.collectVertical(cube, total);
        Tile left = this.getTileLeft(cube.getIndex());
        Tile right = this.getTileRight(cube.getIndex());
        if (left != null) {
            total = this.collectVertical(left, total);
        }
        if (right != null) {
            total = this.collectVertical(right, total);
        }
        return total;
    }

    /**
     * Recursive flood fill that activates and counts every unset tile linked to cube through
     * matching neighbours, and returns the running total. A special tile fires its row instead,
     * even when it stands alone.
     */
    private int floodMatch(Tile cube, int total) {
        if (cube.isSet()) {
            return total;
        }

        if (cube.getValue() >= 6) {
            return this.collectHorizontalCell(cube, total);
        }

        // On the first call, a tile with no matching neighbour returns 0, so single tiles cannot
        // be played; deeper calls skip this test because they were reached through a match.
        if (total == 0) {
            if (!this.hasNeighbourMatch(cube)) {
                return total;
            }
        }

        int index = cube.getIndex();
        this.activateTile(index);
        total++;

        Tile above = this.getTileAbove(index);
        if (above != null && cube.matches(above)) {
            total = this.floodMatch(above, total);
        }
        Tile right = this.getTileRight(index);
        if (right != null && cube.matches(right)) {
            total = this.floodMatch(right, total);
        }
        Tile below = this.getTileBelow(index);
        if (below != null && cube.matches(below)) {
            total = this.floodMatch(below, total);
        }
        Tile left = this.getTileLeft(index);
        if (left != null && cube.matches(left)) {
            total = this.floodMatch(left, total);
        }
        return total;
    }

    /**
     * Per-tick rules. While cracking, the board is frozen and only the crack animation, the
     * vibration and the ad start advance. Otherwise, once nothing animates, it checks for level
     * complete, for running out of moves, for the pending combo scan and for a random hint.
     */
    public final void updateTiles() {
        if (this.fading) {
            this.fadeFrames++;
            // The crack image changes after 2 ticks and again after 5; at tick 17 the ad view
            // starts, and from tick 19 the device vibrates on ticks where Globals.random(5) gives
            // 1.
            if (this.fadeFrames > 2) {
                this.fadeImage = this.crackImages[1];
            }
            if (this.fadeFrames > 5) {
                this.fadeImage = this.crackImages[2];
            }
            if (this.fadeFrames > 18 && Globals.random(5) == 1) {
                Globals.vibrate(20);
            }
            if (this.fadeFrames == 17) {
                AdView.startDefault();
            }

            // Returning here skips super.updateTiles, so the tiles stop moving for the rest of the
            // crack.
            return;
        }

        super.updateTiles();

        if (!this.isAnimating()) {
            // beat level
            if (this.targetReached() && !this.isBlocked()) {
                (new LevelCompleteTask(this)).showLevelComplete();
            }
            // lost or out of moves
            if (!this.isAnimating() && this.movesMade >= this.goalMoves && !this.targetReached()) {
                this.endGame();
            }
            // check whether any move is left which could cause a combo
            if (!this.isAnimating() && !this.comboChecked) {
                // Cleared first so the scan runs once per move. The board still has a move if any
                // special remains, since a special can be fired alone, or if canMerge finds a
                // group-forming neighbour for some tile.
                this.comboChecked = true;
                boolean haveCombo = false;
                int i = 0;
                while (i < this.getTileCount()) {
                    if (this.getTile(i).getValue() >= 6) {
                        haveCombo = true;
                        break;
                    }
                    if (this.canMerge(this.getTileAbove(i), this.getTile(i))) {
                        haveCombo = true;
                    }
                    else if (this.canMerge(this.getTileRight(i), this.getTile(i))) {
                        haveCombo = true;
                    }
                    else if (this.canMerge(this.getTileLeft(i), this.getTile(i))) {
                        haveCombo = true;
                    }
                    else if (this.canMerge(this.getTileBelow(i), this.getTile(i))) {
                        haveCombo = true;
                    }
                    if (haveCombo) {
                        break;
                    }
                    i++;
                }
                // If no group is possible, the game ends with the no-combos image; otherwise the
                // board is autosaved.
                if (!haveCombo) {
                    this.noCombos = true;
                    this.endGame();
                } else {
                    this.phase = 1;
                    this.saveGame();
                }
            }
            // On roughly one tick in ten, a random tile is tried for a shine hint, and an
            // out-of-range index falls back to the middle tile, e.g. 32 of 64. Only a special or a
            // tile with a matching neighbour shines, so the hints point at playable tiles.
            if (Globals.random(10) == 1) {
                int index = Globals.random(getTileCount());
                if (index >= getTileCount()) {
                    index = getTileCount() >> 1;
                }
                if (index < 0) {
                    index = getTileCount() >> 1;
                }
                CubeSprite cube = (CubeSprite) this.getTile(index);
                if (cube.getValue() >= 6 || hasNeighbourMatch(cube)) {
                    new ShineEffect(this).placeOn(cube);
                }
            }

        }
    }

    /**
     * Returns true when source is present and has at least one matching tile next to it in its row
     * or column. The left and right walks count the run of tiles matching source, and any count
     * above zero gives an array of length count + 1, which is at least 2. For example, if only the
     * tile left of source matches, count is 1 and the row test passes. A null source, as at the
     * board edge, gives false.
     */
    private boolean canMerge(Tile source, Tile target) {
        if (source != null) {
            int[] horiz = new int[0];
            int[] vert = new int[0];
            int horizStart = source.getIndex();
            int count = 0;
            int index = horizStart;

            // Walks left while the tiles match source, keeping index at the leftmost matched tile
            // so that horiz can list the run from there.
            Tile end = this.getTileLeft(horizStart);
            while (end != null) {
                if (end.getIndex() == target.getIndex()) {
                    if (this.getTile(horizStart).matches(end)) {
                        count++;
                        index = end.getIndex();
                        end = this.getTileLeft(end.getIndex());
                    } else {
                        end = null;
                    }
                } else {
                    if (this.getTile(horizStart).matches(end)) {
                        count++;
                        index = end.getIndex();
                        end = this.getTileLeft(end.getIndex());
                    } else {
                        end = null;
                    }
                }
            }
            end = this.getTileRight(horizStart);
            while (end != null) {
                if (end.getIndex() == target.getIndex()) {
                    if (this.getTile(horizStart).matches(end)) {
                        count++;
                        end = this.getTileRight(end.getIndex());
                    } else {
                        end = null;
                    }
                } else {
                    if (this.getTile(horizStart).matches(end)) {
                        count++;
                        end = this.getTileRight(end.getIndex());
                    } else {
                        end = null;
                    }
                }
            }
            if (count > 0) {
                horiz = new int[count + 1];
                for (int i = 0; i < horiz.length; i++) {
                    horiz[i] = index + i;
                }
            }
            if (horiz.length >= 2) {
                return true;
            }
            count = 0;
            int vertStart = source.getIndex();
            int vertIndex = vertStart;

            end = this.getTileAbove(vertStart);
            while (end != null) {
                if (end.getIndex() == target.getIndex()) {
                    if (this.getTile(vertStart).matches(end)) {
                        count++;
                        vertIndex = end.getIndex();
                        end = this.getTileAbove(end.getIndex());
                    } else {
                        end = null;
                    }
                } else {
                    if (this.getTile(vertStart).matches(end)) {
                        count++;
                        vertIndex = end.getIndex();
                        end = this.getTileAbove(end.getIndex());
                    } else {
                        end = null;
                    }
                }
            }
            end = this.getTileBelow(vertStart);
            while (end != null) {
                if (end.getIndex() == target.getIndex()) {
                    if (this.getTile(vertStart).matches(end)) {
                        count++;
                        end = this.getTileBelow(end.getIndex());
                    } else {
                        end = null;
                    }
                } else {
                    if (this.getTile(vertStart).matches(end)) {
                        count++;
                        end = this.getTileBelow(end.getIndex());
                    } else {
                        end = null;
                    }
                }
            }
            if (count > 0) {
                vert = new int[count + 1];
                for (int i = 0; i < vert.length; i++) {
                    // Column indices are spaced by columns, starting from the topmost matched
                    // tile.
                    vert[i] = vertIndex + i * columns;
                }
            }
            if (vert.length >= 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the resume flag so that refresh deals a fresh board next time, then shows game over
     * and deletes the game_cache store.
     */
    private void endGame() {
        Globals.setString("game.resume", "", true);
        Globals.setString("game.no-resume", "true", true);
        this.gameOver = true;
        // The rolling counter jumps straight to the final score.
        this.shownScore = this.getScore();
        (new GameOverTask(this)).showGameOver();
        Globals.deleteStore("game_cache");
    }

    private boolean targetReached() {
        if (this.levelScore >= this.levelTarget) {
            return true;
        }
        return false;
    }

    /**
     * Writes this screen's fields after Board's fields; load must read them back in exactly this
     * order and with the same types.
     */
    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeInt(this.selectedIndex);
        out.writeInt(this.phase);
        out.writeInt(this.bonus);
        out.writeBoolean(this.gameOverShown);
        out.writeInt(this.level);
        out.writeInt(this.movesMade);
        out.writeInt(this.goalMoves);
        out.writeInt(this.overlayFrame);
        out.writeBoolean(this.levelComplete);
        out.writeInt(this.levelScore);
        out.writeInt(this.levelTarget);
        out.writeBoolean(this.comboChecked);
    }

    public final void load(DataInputStream in) throws IOException {
        super.load(in);
        this.selectedIndex = in.readInt();
        this.phase = in.readInt();
        // shownScore is not stored; it is set from getScore() after super.load, so the counter
        // does not roll up again.
        this.shownScore = this.getScore();
        this.bonus = in.readInt();
        this.gameOverShown = in.readBoolean();
        this.level = in.readInt();
        this.movesMade = in.readInt();
        this.goalMoves = in.readInt();
        this.overlayFrame = in.readInt();
        this.levelComplete = in.readBoolean();
        this.levelScore = in.readInt();
        this.levelTarget = in.readInt();
        this.comboChecked = in.readBoolean();
    }

    /**
     * Both overrides only delegate to Board.
     */
    public final void clearTile(int state, Tile cube) {
        super.clearTile(state, cube);
    }

    public final void handleKey(int keyCode, int action) {
        super.handleKey(keyCode, action);
    }
}
