package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.Phone;
import app.ads.view.Globals;
import app.game.Board;
import app.game.Game;

/** Play, level complete, game over, save and resume, and the rules they rest on. */
public class GameTest {

	@BeforeClass
	public static void wipe() {
		Phone.wipe();
	}

	@Before
	public void newGame() {
		// Some tests call Phone.start themselves and leave that MIDlet running, so a new one is
		// started only when none is.
		if (Globals.midlet == null) {
			Phone.start();
		}
		Globals.changeView(1);
		// Clears any game saved by an earlier test, so the FIRE below starts a fresh game instead
		// of resuming one.
		Globals.setString("game.resume", "", true);
		// Hover 0 makes the FIRE pick the first menu entry, which must lead to view 2.
		Globals.setString("sys.menu.hover", "0", false);
		Phone.key(Phone.FIRE);
		assertEquals(2, Globals.currentView());
		// Waits out the opening animation so tests can overwrite tiles without the board changing
		// them.
		settle(live());
	}

	/** @return the board of the game view */
	static GameScreen live() {
		final Vector<?> elements = Phone.elements();
		// The Game is the first screen element and its board sits in a field, read by reflection.
		return (GameScreen) Phone.field(elements.elementAt(0), Game.class, "board");
	}

	static void settle(final GameScreen g) {
		Phone.waitFor(() -> {
			if (g.isAnimating()) {
				return false;
			}
			// The board has 64 tiles, 8 per row, so row = i / 8 and column = i % 8.
			for (int i = 0; i < 64; i++) {
				if (g.getTile(i).getState() != 0 || g.getTile(i).isReady()) {
					return false;
				}
			}
			return true;
		});
		Phone.sleep(100);
	}

	/** Lays out cubes that meet an equal one only across a corner: no combo anywhere. */
	static void noCombos(final GameScreen g) {
		for (int i = 0; i < 64; i++) {
			// Value (row + column) % 6 steps by 1 to each side neighbour, e.g. tile 1 gets 1 and
			// tile 9 gets 2, while tile 8 also gets 1, across a corner.
			g.getTile(i).setValue((i / 8 + i % 8) % 6);
		}
	}

	/** The same but for one pair at the bottom right, laid first: a combo stays, the game goes on. */
	static void calm(final GameScreen g) {
		g.getTile(63).setValue(2);
		for (int i = 0; i < 63; i++) {
			// Tile 63 is skipped here, and tile 62 gets (2 * 7 + 6) % 6 = 2, matching it: the only
			// pair at that corner.
			g.getTile(i).setValue((2 * (i / 8) + i % 8) % 6);
		}
	}

	/** Lays a group of n cubes of value 5 from tile 32 on in row 4, walled in by other values. */
	static void lay(final GameScreen g, final int n) {
		calm(g);
		for (int c = 0; c < 8; c++) {
			// Rows 3 and 5 hold only 0 and 1, and row 4 past the group holds 2 and 3, so no other
			// 5 touches the group.
			g.getTile(24 + c).setValue(c % 2);
			g.getTile(40 + c).setValue(c % 2);
			g.getTile(32 + c).setValue(c < n ? 5 : 2 + c % 2);
		}
	}

	/** Selects a tile with the arrow keys and presses FIRE on it. */
	static void fireAt(final int index) {
		Phone.key(Phone.RIGHT);
		// The walk below counts rows and columns from tile 0, the top-left corner.
		for (int i = 0; i < 8; i++) {
			Phone.key(Phone.UP);
			Phone.key(Phone.LEFT);
		}
		for (int i = 0; i < index / 8; i++) {
			Phone.key(Phone.DOWN);
		}
		for (int i = 0; i < index % 8; i++) {
			Phone.key(Phone.RIGHT);
		}
		Phone.key(Phone.FIRE);
	}

	static void setComboChecked(final GameScreen g, final boolean value) throws Exception {
		// The tests clear this to make the board look for combos again after tiles were set by
		// hand.
		final Field f = GameScreen.class.getDeclaredField("comboChecked");
		f.setAccessible(true);
		f.setBoolean(g, value);
	}

	@Test
	public void playCracksAGroupThatFallsAndRefills() {
		final GameScreen g = live();
		calm(g);
		// Pairs tile 9 with tile 8, a group of two worth 2 points.
		g.getTile(9).setValue(g.getTile(8).getValue());
		final int above0 = g.getTile(0).getValue(), above1 = g.getTile(1).getValue();
		fireAt(8);
		assertEquals(2, g.getScore());
		assertEquals(1, g.movesMade);
		final Vector<?> effects = (Vector<?>) Phone.field(g, Board.class, "effects");
		assertTrue(effects.elementAt(effects.size() - 1) instanceof ScorePopup);
		settle(g);
		// The cracked cubes of row 1 are refilled by the cubes that stood right above them.
		assertEquals(above0, g.getTile(8).getValue());
		assertEquals(above1, g.getTile(9).getValue());
		// a tap: the press selects, the release makes the move
		calm(g);
		g.getTile(27).setValue(g.getTile(28).getValue());
		Phone.tap(g.getTileX(27) + 20, g.getTileY(27) + 20);
		assertEquals(4, g.getScore());
		assertEquals(2, g.movesMade);
		// a cube without an equal neighbour does nothing
		settle(g);
		calm(g);
		Phone.tap(g.getTileX(27) + 20, g.getTileY(27) + 20);
		assertEquals(2, g.movesMade);
		assertEquals(0, g.getTile(27).getState());
	}

	@Test
	public void groupsScoreWithTheMultiplierAndBigOnesBecomeSpecials() {
		final GameScreen g = live();
		// Group size and score gained: 3 gives 3, 4 gives 8, 5 gives 15, 8 gives 48; a 5-group
		// leaves value 6 at tile 32, an 8-group value 7.
		final int[][] groups = { { 3, 3 }, { 4, 8 }, { 5, 15 }, { 8, 48 } };
		final int[] special = { 0, 0, 6, 7 };
		for (int k = 0; k < groups.length; k++) {
			settle(g);
			lay(g, groups[k][0]);
			final int before = g.getScore();
			g.onTileSelected(g.getTile(32), false);
			assertEquals(groups[k][1], g.getScore() - before);
			settle(g);
			if (special[k] > 0) {
				assertEquals(special[k], g.getTile(32).getValue());
			}
		}
		// value 7 now sits at 32: a cross of rows 3, 4 and 5
		calm(g);
		g.getTile(32).setValue(7);
		g.onTileSelected(g.getTile(32), false);
		for (int i = 24; i < 48; i++) {
			assertTrue("tile " + i, g.getTile(i).getState() != 0);
		}
		settle(g);
		// value 6 clears its row
		calm(g);
		g.getTile(35).setValue(6);
		final int before = g.getScore();
		g.onTileSelected(g.getTile(35), false);
		for (int i = 32; i < 40; i++) {
			assertTrue("tile " + i, g.getTile(i).getState() != 0);
		}
		assertEquals(0, g.getTile(27).getState());
		assertEquals(8 * 6, g.getScore() - before);
	}

	@Test
	public void targetsRiseWithTheLevel() {
		// Level 2 needs 35, as the next test shows: the shown targets rise by 5 per level up to 60
		// at level 7, then by 1.
		assertEquals(30, GameScreen.targetForLevel(1));
		assertEquals(60, GameScreen.targetForLevel(7));
		assertEquals(61, GameScreen.targetForLevel(8));
	}

	@Test
	public void reachingTheTargetCountsTheMovesLeftAndOpensTheNextLevel() {
		final GameScreen g = live();
		calm(g);
		g.getTile(17).setValue(g.getTile(16).getValue());
		// Two points short, so the pair played below reaches the target.
		g.levelScore = g.levelTarget - 2;
		fireAt(16);
		Phone.waitFor(() -> g.levelComplete);
		assertEquals(0x30A040, Phone.pixel(180, 330));
		Phone.waitFor(() -> Globals.currentView() == 5);
		// The pair's 2 points plus 100 for each of the 19 moves left of 20.
		assertEquals("" + (2 + 19 * 100), Globals.getString("level.score"));
		assertEquals("2", Globals.getString("level.next"));
		assertEquals("35", Globals.getString("level.clear"));
		Phone.key(Phone.RSK);
		final GameScreen next = live();
		assertEquals(2, next.level);
		assertEquals(35, next.levelTarget);
		assertEquals(0, next.movesMade);
		assertEquals(2 + 19 * 100, next.getScore());
		// the next level plays
		settle(next);
		calm(next);
		next.getTile(17).setValue(next.getTile(16).getValue());
		fireAt(16);
		assertEquals(1, next.movesMade);
		assertEquals(2 + 19 * 100 + 2, next.getScore());
	}

	@Test
	public void aGameEndedDuringTheLevelEndResumesIntoIt() {
		// left once, as at a crack: the game is kept from now on
		Phone.key(Phone.RSK);
		Phone.key(Phone.FIRE);
		final GameScreen g = live();
		settle(g);
		calm(g);
		g.getTile(17).setValue(g.getTile(16).getValue());
		g.levelScore = g.levelTarget - 2;
		fireAt(16);
		Phone.waitFor(() -> g.levelComplete);
		// the phone ends the MIDlet before the level view opens
		Globals.exit();
		Phone.start();
		Globals.setString("sys.menu.hover", "0", false);
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Globals.currentView() == 5);
	}

	@Test
	public void twentyMovesWithoutTheTargetEndTheGame() {
		final GameScreen g = live();
		calm(g);
		g.getTile(17).setValue(g.getTile(16).getValue());
		// The move played below is the twentieth.
		g.movesMade = 19;
		fireAt(16);
		Phone.waitFor(() -> g.gameOver);
		assertFalse(g.noCombos);
		assertEquals(0xC03030, Phone.pixel(180, 330));
		assertEquals("", Globals.getString("game.resume"));
		assertNull(Globals.loadBytes("game_cache", 1));
		Phone.waitFor(() -> Globals.currentView() == 6);
	}

	@Test
	public void noComboLeftEndsTheGameAndAComboKeepsItGoing() throws Exception {
		final GameScreen g = live();
		noCombos(g);
		// Tile 62 holds (7 + 6) % 6 = 1, so this makes the only pair on the board.
		g.getTile(63).setValue(g.getTile(62).getValue());
		setComboChecked(g, false);
		Phone.sleep(300);
		assertFalse(g.gameOver);
		noCombos(g);
		setComboChecked(g, false);
		Phone.waitFor(() -> g.noCombos && g.gameOver);
		Phone.waitFor(() -> Globals.currentView() == 6);
	}

	@Test
	public void leavingSavesTheGameAndTheNextGameResumesIt() {
		GameScreen g = live();
		calm(g);
		g.getTile(9).setValue(g.getTile(8).getValue());
		fireAt(8);
		settle(g);
		// a combo under the selection: the FIRE that leaves the menu must not play it
		g.getTile(0).setValue(g.getTile(8).getValue());
		final int[] values = new int[64];
		for (int i = 0; i < 64; i++) {
			values[i] = g.getTile(i).getValue();
		}
		Phone.key(Phone.RSK);
		assertEquals(1, Globals.currentView());
		assertEquals("2", Globals.getString("hs.score"));
		assertEquals("true", Globals.getString("game.resume"));
		for (int run = 0; run < 2; run++) {
			Globals.setString("sys.menu.hover", "0", false);
			Phone.key(Phone.FIRE);
			g = live();
			assertEquals(2, g.getScore());
			assertEquals(1, g.movesMade);
			for (int i = 0; i < 64; i++) {
				assertEquals(values[i], g.getTile(i).getValue());
			}
			// after a restart too
			Phone.key(Phone.RSK);
			Phone.key(Phone.RSK);
			Phone.start();
		}
	}
}
