/*
 * Holds a grid of Tile objects in a flat row-major array and drives them through a per-frame state
 * machine, while routing key and pointer input to a selection cursor and drawing tiles, timed
 * effects and a digit-image score. Subclasses supply tiles through createTile and react to presses
 * through onTileSelected, and initTiles must run before any method that touches the tile array.
 * updateTiles steps the tiles from the highest index down, refilling top-row cells and letting
 * tiles drop by swapping array slots. Blocking effects raise blockCount, which makes every input
 * handler return until draw removes the expired effects. save and load write the grid settings,
 * counters and every tile in one fixed order.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import app.ads.view.Globals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Board {

	/**
	 * Grid dimensions shared by every board and overwritten by load; a cell's index is row *
	 * columns + column throughout.
	 */
	public static int columns;
	public static int rows;
	/**
	 * Pixel size of one cell; the static block starts both at 0, and in this class only load
	 * assigns them.
	 */
	public static int cellWidth;
	public static int cellHeight;
	protected int originX;
	protected int originY;
	protected int width;
	protected int height;
	/**
	 * Row-major cells; initTiles and the drop swap in updateTiles keep slot i paired with a tile
	 * whose index field is i.
	 */
	private Tile[] tiles;
	/**
	 * Index of the cursor tile, or -1 when nothing is selected.
	 */
	private int selected;
	int score;
	/**
	 * Digit image sets keyed by base name, so loadImages reads the ten files for a name only once.
	 */
	private static Hashtable imageCache;
	/**
	 * Active digit set for drawScore; while it is null drawScore draws nothing.
	 */
	private static Image[] digits;
	private static int digitWidth;
	private static int digitHeight;
	private Vector effects;
	/**
	 * Cleared at the start of each updateTiles pass and set again by any state change or
	 * transition query during it.
	 */
	private boolean animating;
	/**
	 * Number of queued blocking effects; any positive value makes each input handler return at
	 * once.
	 */
	private int blockCount;
	private boolean swapEnabled;
	private boolean fallEnabled;
	
	static {
		Board.columns = 10;
		Board.rows = 10;
		Board.cellHeight = 0;
		Board.cellWidth = 0;
		Board.imageCache = new Hashtable();
		Board.digits = null;
		Board.digitWidth = 0;
		Board.digitHeight = 0;
	}

	public Board() {
		this.effects = new Vector();
		this.blockCount = 0;
		this.swapEnabled = true;
		this.fallEnabled = true;
	}

	public abstract void refresh();

	public abstract Tile createTile();

	public void onLeave() {
	}
	
	public final void enableSwap(final boolean swapEnabled) {
		this.swapEnabled = swapEnabled;
	}
	
	/**
	 * Activates the ten images baseName_0.png to baseName_9.png, loading and caching them on first
	 * use; one failed image leaves no digit set active and returns false, and digit 0's size is
	 * used for every digit.
	 */
	public static boolean loadImages(final String baseName) {
		final Image[] array = (Image[]) Board.imageCache.get(baseName);
		if (array == null) {
			final Image[] digits = new Image[10];
			for (int i = 0; i < 10; ++i) {
				if ((digits[i] = Globals.loadImage("/" + baseName + "_" + i + ".png", false)) == null) {
					Board.digits = null;
					return false;
				}
			}
			if (digits != null) {
				Board.imageCache.put(baseName, digits);
				Board.digits = digits;
				Board.digitWidth = Board.digits[0].getWidth();
				Board.digitHeight = Board.digits[0].getHeight();
				return true;
			}
			Board.digits = null;
			return false;
		} else {
			Board.digits = array;
			Board.digitWidth = Board.digits[0].getWidth();
			Board.digitHeight = Board.digits[0].getHeight();
			return true;
		}
	}
	
	/**
	 * Lays the score out as a row of equally sized digit images and uses anchor to choose which
	 * point of that row lands on (x, y).
	 */
	public static void drawScore(final Graphics graphics, final int score, final int x, final int y, final int anchor) {
		if (Board.digits == null) {
			return;
		}
		final String value = String.valueOf(score);
		int textWidth = value.length() * Board.digitWidth;
		int textHeight = Board.digitHeight;
		// Offsets start at the full width and height, which is right/bottom anchoring; HCENTER and
		// VCENTER halve them and LEFT and TOP zero them. Example: score 305 with 8-pixel digits is
		// 24 wide, so HCENTER starts drawing at x - 12.
		if ((anchor & Graphics.HCENTER) != 0) {
			textWidth /= 2;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			textHeight /= 2;
		}
		if ((anchor & Graphics.LEFT) != 0) {
			textWidth = 0;
		}
		if ((anchor & Graphics.TOP) != 0) {
			textHeight = 0;
		}
		int drawX = x - textWidth;
		final int drawY = y - textHeight;
		// A '-' from a negative score matches no case but still advances drawX, leaving a
		// digit-wide gap.
		for (int i = 0; i < value.length(); ++i) {
			switch (value.charAt(i)) {
			case '0': {
				graphics.drawImage(Board.digits[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case '1': {
				graphics.drawImage(Board.digits[1], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case '2': {
				graphics.drawImage(Board.digits[2], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case '3': {
				graphics.drawImage(Board.digits[3], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case '4': {
				graphics.drawImage(Board.digits[4], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case '5': {
				graphics.drawImage(Board.digits[5], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case '6': {
				graphics.drawImage(Board.digits[6], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case '7': {
				graphics.drawImage(Board.digits[7], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case '8': {
				graphics.drawImage(Board.digits[8], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case '9': {
				graphics.drawImage(Board.digits[9], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			}
			drawX += Board.digitWidth;
		}
	}
	
	/**
	 * Activates the "num" digit set and resets the blocking counter; score and tiles are left
	 * unchanged.
	 */
	public final void resetGame() {
		loadImages("num");
		this.blockCount = 0;
	}
	
	public final void addScore(final int points) {
		this.score += points;
	}
	
	public final void setScore(final int score) {
		this.score = score;
	}
	
	public final int getScore() {
		return this.score;
	}
	
	public final boolean isAnimating() {
		return this.animating;
	}
	
	/**
	 * Starts the effect's clock before queuing it and counts it toward blockCount if it blocks;
	 * draw lowers the count again when the effect expires.
	 */
	public final void addEffect(final Effect element) {
		element.start();
		this.effects.addElement(element);
		if (element.blocking) {
			++this.blockCount;
		}
	}
	
	/**
	 * Builds a fresh rows * columns grid: every tile is created before the second pass binds each
	 * one to this board with its index, runs init and puts it in state 2; the cursor is then
	 * cleared.
	 */
	public final void initTiles() {
		this.tiles = new Tile[Board.rows * Board.columns];
		for (int i = 0; i < this.tiles.length; ++i) {
			this.tiles[i] = this.createTile();
		}
		for (int j = 0; j < this.tiles.length; ++j) {
			final Tile tile = this.getTile(j);
			tile.board = this;
			tile.index = j;
			tile.status = -1;
			tile.shiftX = 0;
			tile.shiftY = 0;
			tile.partner = -1;
			tile.init();
			this.changeState(2, this.getTile(j));
		}
		this.selected = -1;
	}
	
	public final int getTileCount() {
		return this.tiles.length;
	}
	
	/**
	 * index - index / columns * columns is the column; with 10 columns index 23 gives column 3, so
	 * x = originX + 3 * cellWidth.
	 */
	public final int getTileX(final int index) {
		return this.originX + (index - index / Board.columns * Board.columns) * Board.cellWidth;
	}
	
	/**
	 * Integer division gives the row: with 10 columns index 23 is row 2.
	 */
	public final int getTileY(final int index) {
		return this.originY + index / Board.columns * Board.cellHeight;
	}
	
	/**
	 * Out-of-range indexes return null, which the neighbour lookups rely on at the top and bottom
	 * edges.
	 */
	public final Tile getTile(final int index) {
		if (index < 0 || index >= this.tiles.length) {
			return null;
		}
		return this.tiles[index];
	}
	
	/**
	 * Paints the background, then the tiles from the last index to the first, each shifted by its
	 * shiftX/shiftY, then the effects and finally the overlay.
	 */
	public void draw(final Graphics g) {
		Globals.drawBackground(g, this.originX, this.originY, this.width, this.height);
		for (int i = this.tiles.length - 1; i >= 0; --i) {
			final int dx = this.tiles[i].shiftX;
			final int dy = this.tiles[i].shiftY;
			if (dx != 0 || dy != 0) {
				g.translate(dx, dy);
			}
			// An exception from one tile's draw is caught so the other tiles still paint, and the
			// translate below still restores the origin.
			try {
				this.tiles[i].draw(g);
			} catch (Exception ex) {
			}
			if (dx != 0 || dy != 0) {
				g.translate(-dx, -dy);
			}
		}
		for (int i = 0; i < this.effects.size(); ++i) {
			final Effect effect = (Effect) this.effects.elementAt(i);
			if (effect.isExpired()) {
				// i-- keeps the loop on the element that moved into the freed slot.
				this.effects.removeElementAt(i--);
				if (effect.blocking) {
					--this.blockCount;
				}
			} else {
				// advance to the next animation frame once its interval has passed
				if (System.currentTimeMillis() > effect.lastFrameTime + effect.interval) {
					++effect.frameIndex;
					effect.lastFrameTime = System.currentTimeMillis();
				}
				effect.draw(g);
			}
		}
		Globals.drawOverlay(g);
	}
	
	/**
	 * Tests the point against each cell's unshifted rectangle; returns null when it lies outside
	 * every cell.
	 */
	private Tile findTileAt(final int x, final int y) {
		for (int i = this.tiles.length - 1; i >= 0; --i) {
			if (x >= this.getTileX(i) && x < this.getTileX(i) + Board.cellWidth && y >= this.getTileY(i) && y < this.getTileY(i) + Board.cellHeight) {
				return this.tiles[i];
			}
		}
		return null;
	}
	
	public final Tile getTileAbove(final int index) {
		return this.getTile(index - Board.columns);
	}
	
	public final Tile getTileBelow(final int index) {
		return this.getTile(index + Board.columns);
	}
	
	/**
	 * Comparing the rows of index and index - 1 gives a row's first cell no left neighbour; with
	 * 10 columns index 20 is row 2 but 19 is row 1, so the result is null.
	 */
	public final Tile getTileLeft(final int index) {
		Tile tile = null;
		final int row = index / Board.columns;
		if (index >= 0 && row == (index - 1) / Board.columns) {
			tile = this.getTile(index - 1);
		}
		return tile;
	}
	
	public final Tile getTileRight(final int index) {
		Tile tile = null;
		final int row = index / Board.columns;
		// Likewise index 29 is row 2 and 30 is row 3, so 29 has no right neighbour.
		if (index < this.tiles.length - 1 && row == (index + 1) / Board.columns) {
			tile = this.getTile(index + 1);
		}
		return tile;
	}
	
	public final int getSelected() {
		return this.selected;
	}
	
	public final boolean isBlocked() {
		return this.blockCount > 0;
	}
	
	public void onTileSelected(final Tile tile, final boolean pressed) {
	}
	
	/**
	 * Fire presses the selected tile; an arrow with nothing selected puts the cursor on tile 0,
	 * otherwise it moves one cell and stays put when the neighbour is null.
	 */
	public void handleKey(final int keyCode, final int gameAction) {
		if (this.blockCount > 0) {
			return;
		}
		if ((keyCode == Globals.fireKey || gameAction == Canvas.FIRE) && this.selected != -1) {
			this.onTileSelected(this.getTile(this.selected), true);
		}
		if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT || gameAction == Canvas.UP) {
			if (this.selected == -1) {
				this.selected = 0;
				return;
			}
			Tile tile = null;
			if (gameAction == Canvas.DOWN) {
				tile = this.getTileBelow(this.selected);
			}
			if (gameAction == Canvas.LEFT) {
				tile = this.getTileLeft(this.selected);
			}
			if (gameAction == Canvas.RIGHT) {
				tile = this.getTileRight(this.selected);
			}
			if (gameAction == Canvas.UP) {
				tile = this.getTileAbove(this.selected);
			}
			if (tile != null) {
				this.selected = tile.getIndex();
			}
		}
	}
	
	public final void handleKeyRelease(final int keyCode, final int gameAction) {
		if (this.blockCount > 0) {
			return;
		}
		if ((keyCode == Globals.fireKey || gameAction == Canvas.FIRE) && this.selected != -1) {
			this.onTileSelected(this.getTile(this.selected), false);
		}
	}
	
	/**
	 * Moves the cursor to the tile under the point, or clears it when the point hits no cell.
	 */
	private void selectTileAt(final int x, final int y) {
		final Tile tileAt = this.findTileAt(x, y);
		if (tileAt != null) {
			if (this.selected == -1) {
				this.selected = tileAt.getIndex();
				return;
			}
			if (this.selected != tileAt.getIndex()) {
				this.selected = tileAt.getIndex();
				return;
			}
		} else if (this.selected != -1) {
			this.selected = -1;
		}
	}
	
	public final void handlePointerDrag(final int x, final int y) {
		if (this.blockCount > 0) {
			return;
		}
		this.selectTileAt(x, y);
	}
	
	/**
	 * Clears the selection first, so onTileSelected runs while selected is -1 and the touched tile
	 * is selected only afterwards.
	 */
	public final void handlePointerDown(final int x, final int y) {
		if (this.blockCount > 0) {
			return;
		}
		if (this.selected != -1) {
			this.selected = -1;
		}
		final Tile tileAt = this.findTileAt(x, y);
		if (tileAt != null) {
			this.onTileSelected(tileAt, true);
			this.selected = tileAt.getIndex();
		}
	}
	
	/**
	 * Retargets the cursor to the release point and clears it before reporting the release, so
	 * lifting off the grid reports nothing.
	 */
	public final void handlePointerUp(final int x, final int y) {
		if (this.blockCount > 0) {
			return;
		}
		this.selectTileAt(x, y);
		if (this.selected != -1) {
			final Tile tile = this.getTile(this.selected);
			this.selected = -1;
			this.onTileSelected(tile, false);
		}
	}
	
	/**
	 * For a tile in the given state, asks it whether it may leave and resets it through clearTile
	 * if so; returns false whenever the tile was in that state, so callers run their follow-up
	 * only for tiles outside it.
	 */
	private boolean advanceState(final int state, final Tile tile) {
		if (tile.state == state) {
			if (this.canChangeState(state, tile)) {
				this.clearTile(state, tile);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Visits the bottom row first, so a tile swapped downward lands in a slot already visited and
	 * falls at most one row per pass.
	 */
	public void updateTiles() {
		this.animating = false;
		for (int i = this.tiles.length - 1; i >= 0; --i) {
			final Tile tile = this.getTile(i);
			// These checks run in this order each pass, and a tile reset by one is seen by the
			// later ones in its reset state.
			this.advanceState(4, tile);
			this.advanceState(5, tile);
			this.advanceState(7, tile);
			this.advanceState(2, tile);
			this.advanceState(8, tile);
			// refill empty tiles in the top row
			if (this.advanceState(3, tile) && this.fallEnabled && tile.getIndex() / Board.columns == 0 && tile.isReady() && !tile.isSet() && this.getTile(tile.getIndex()).state == 0) {
				// spawnTile re-arms the same cell with status 1 and no shift or partner, and state
				// 3 marks the new arrival.
				this.spawnTile(tile.getIndex());
				this.changeState(3, this.getTile(tile.getIndex()));
			}
			// let a tile drop into a free cell directly below it
			if (this.advanceState(6, tile) && this.swapEnabled) {
				final Tile tileBelow = this.getTileBelow(tile.getIndex());
				// Drops only an idle, not-ready tile onto a ready cell below. With 10 columns,
				// tiles 15 and 25 swap array slots and index fields, the upper one gets partner 15
				// and the lower one partner 25.
				if (!tile.isSet() && !tile.isReady() && tileBelow != null && tileBelow.isReady()) {
					final int index = tile.getIndex();
					final int belowIndex = tileBelow.getIndex();
					final Tile upperTile = this.getTile(index);
					final Tile lowerTile = this.getTile(belowIndex);
					if (upperTile != null && lowerTile != null) {
						this.tiles[index].index = belowIndex;
						this.tiles[belowIndex].index = index;
						this.tiles[index] = lowerTile;
						this.tiles[belowIndex] = upperTile;
						upperTile.partner = lowerTile.getIndex();
						lowerTile.partner = upperTile.getIndex();
					}
					// State 6 goes to the tile that moved down, now in the lower slot.
					this.changeState(6, tile);
				}
			}
			// After the tile leaves state 1, the tile at its index has its status cleared.
			if (tile.state == 1 && this.canChangeState(1, tile)) {
				this.clearTile(1, tile);
				this.getTile(tile.getIndex()).clearStatus();
			}
			// States of 100 and above get the same leave-check and reset without a dedicated call.
			if (tile.getState() >= 100) {
				this.advanceState(tile.getState(), tile);
			}
		}
	}
	
	public final void spawnTile(final int index) {
		final Tile tile = this.getTile(index);
		tile.status = 1;
		tile.shiftX = 0;
		tile.shiftY = 0;
		tile.partner = -1;
		tile.update();
	}
	
	private void changeState(final int state, final Tile tile) {
		tile.setState(state);
		this.animating = true;
	}
	
	/**
	 * Even a refused transition sets animating, so it stays true while any tile sits in a state
	 * this loop checks.
	 */
	private boolean canChangeState(final int state, final Tile tile) {
		this.animating = true;
		return tile.accepts(state);
	}
	
	public void clearTile(final int state, final Tile tile) {
		tile.reset(state);
		tile.resetTimer(0);
	}
	
	/**
	 * Only an idle tile in state 0 is switched to state 1; any other tile is left alone.
	 */
	public final void activateTile(final int index) {
		if (this.getTile(index).state == 0) {
			this.changeState(1, this.getTile(index));
		}
	}
	
	/**
	 * Writes grid settings, counters and flags, then the tile count and each tile in index order;
	 * load reads the same order, so both must change together.
	 */
	public void save(final DataOutputStream outputStream) throws IOException {
		outputStream.writeInt(Board.columns);
		outputStream.writeInt(Board.rows);
		outputStream.writeInt(Board.cellHeight);
		outputStream.writeInt(Board.cellWidth);
		outputStream.writeInt(this.selected);
		outputStream.writeInt(this.score);
		outputStream.writeInt(Board.digitWidth);
		outputStream.writeInt(Board.digitHeight);
		outputStream.writeBoolean(this.animating);
		outputStream.writeInt(this.blockCount);
		outputStream.writeBoolean(this.swapEnabled);
		outputStream.writeBoolean(this.fallEnabled);
		outputStream.writeInt(this.tiles.length);
		for (int i = 0; i < this.tiles.length; ++i) {
			this.tiles[i].save(outputStream);
		}
	}
	
	/**
	 * Overwrites the shared grid and digit sizes, then rebuilds the array from the stored count
	 * with fresh createTile objects bound to this board before each tile reads its own fields.
	 */
	public void load(final DataInputStream inputStream) throws IOException {
		Board.columns = inputStream.readInt();
		Board.rows = inputStream.readInt();
		Board.cellHeight = inputStream.readInt();
		Board.cellWidth = inputStream.readInt();
		this.selected = inputStream.readInt();
		this.score = inputStream.readInt();
		Board.digitWidth = inputStream.readInt();
		Board.digitHeight = inputStream.readInt();
		this.animating = inputStream.readBoolean();
		inputStream.readInt(); // the effects are not saved, so none blocks after a load
		this.swapEnabled = inputStream.readBoolean();
		this.fallEnabled = inputStream.readBoolean();
		// A negative stored count throws NegativeArraySizeException, which loadGame turns into
		// false.
		this.tiles = new Tile[inputStream.readInt()];
		for (int i = 0; i < this.tiles.length; ++i) {
			(this.tiles[i] = this.createTile()).board = this;
			this.tiles[i].index = i;
		}
		for (int j = 0; j < this.tiles.length; ++j) {
			this.tiles[j].load(inputStream);
		}
	}
	
	/**
	 * Serialises into memory first, then stores the bytes under "game_cache"; any exception is
	 * caught and not reported.
	 */
	public final void saveGame() {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			this.save(dataOutputStream);
			Globals.saveBytes("game_cache", byteArrayOutputStream.toByteArray());
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Returns false when no bytes are stored or reading throws; after a throw, fields read before
	 * it keep their new values.
	 */
	public final boolean loadGame() {
		final byte[] loadBytes = Globals.loadBytes("game_cache", 1);
		if (loadBytes != null) {
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(loadBytes);
			final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			try {
				this.load(dataInputStream);
			} catch (Exception ex) {
				return false;
			}
			return true;
		}
		return false;
	}
}
