/*
 * Checks the settings and high-score views with a running MIDlet and the server process from
 * stubs/ on port 18080. Setup clears stored records, starts that server and then the MIDlet;
 * teardown destroys the process. Settings are changed, the MIDlet restarted and the values
 * expected back from the record stores; scores are sent through the game view, the menu and direct
 * loads.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ads.view.Globals;
import app.core.ContentLoader;
import app.core.DesignView;
import app.game.Game;

/** High scores and settings, with the high-score stand-in. */
public class HighScoreSettingsTest {

	private static Process stub;

	@BeforeClass
	public static void start() throws Exception {
		Phone.wipe();
		stub = Phone.startStub();
		Phone.start();
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	/** @return what the view's text item with a url shows, once it came */
	private static String table() {
		final Object item = Phone.elements().elementAt(2);
		// The item shows "Loading..." until the answer arrives, so it is polled and then read
		// again for the return value.
		Phone.waitFor(() -> !"Loading...".equals(Phone.field(item, DesignView.class, "text")));
		return (String) Phone.field(item, DesignView.class, "text");
	}

	@Test
	public void settingsAreChangedInTheirViewAndComeBackAfterARestart() throws Exception {
		Globals.changeView(10);
		Phone.vibrations.clear();
		Phone.key(Phone.FIRE);
		assertEquals("[1000]", Phone.vibrations.toString());
		assertEquals("1", Globals.getString("vibration.item-select"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("off", Globals.getString("sys.vibration"));
		assertEquals("2", Globals.getString("vibration.item-select"));
		Globals.vibrate(20);
		// With vibration off this request records nothing, so the list still holds the single 1000
		// ms entry.
		assertEquals("[1000]", Phone.vibrations.toString());
		Phone.tap(180, 250 + 64 + 20);
		assertEquals("off", Globals.getString("sys.sound"));
		assertEquals("2", Globals.getString("sound.item-select"));
		assertTrue(!Globals.isSoundOn());
		for (int i = 0; i < 3; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		final TextBox box = (TextBox) Phone.display().getCurrent();
		box.setString("Tester");
		// The OK command is found through the emulator's getCommands by reflection and fired as if
		// pressed; handled then waits for it to be processed.
		final Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (final Object c : (Vector<?>) commands.invoke(box)) {
			if (((Command) c).getCommandType() == Command.OK) {
				Phone.display().commandAction((Command) c, box);
			}
		}
		Phone.handled();
		assertEquals("Tester", Globals.getString("hs.nickname"));
		assertTrue(Phone.display().getCurrent() != box);
		// restart
		Globals.changeView(1);
		// RSK in view 1 ends the MIDlet, so the start below runs a new instance that must read the
		// settings back from the file record store.
		Phone.key(Phone.RSK);
		Phone.start();
		assertEquals("off", Globals.getString("sys.vibration"));
		assertEquals("2", Globals.getString("vibration.item-select"));
		assertEquals("off", Globals.getString("sys.sound"));
		assertEquals("2", Globals.getString("sound.item-select"));
		assertEquals("Tester", Globals.getString("hs.nickname"));
		Globals.changeView(10);
		Phone.key(Phone.FIRE);
		assertEquals("on", Globals.getString("sys.vibration"));
	}

	@Test
	public void aScoreFromTheGameIsSentAndTheTableComesBack() {
		Globals.setString("hs.nickname", "Ann", false);
		Globals.changeView(2);
		((app.game.Board) Phone.field(Phone.elements().elementAt(0), Game.class, "board")).setScore(123);
		Globals.changeView(6);
		Phone.key(Phone.LSK);
		assertEquals(8, Globals.currentView());
		// The table text doubles as the failure message; the row has two spaces between name and
		// score.
		assertTrue(table(), table().contains("1. Ann  123"));
		// from the menu: the table only
		Globals.changeView(1);
		Globals.setString("sys.menu.hover", "1", false);
		Phone.key(Phone.FIRE);
		assertEquals(7, Globals.currentView());
		assertEquals("", Globals.getString("hs.score"));
		assertEquals("1. Ann  123\n", table());
		Phone.key(Phone.RSK);
		assertEquals(1, Globals.currentView());
	}

	@Test
	public void theServerChecksTheHashAndNothingThatComesIsShown() {
		// Space becomes %20, & becomes %26, é becomes its two UTF-8 bytes, and ~ stays as it is.
		assertEquals("Ann%20%26%20B%C3%A9~", Globals.urlEncode("Ann & B\u00e9~"));
		Globals.setString("hs.score", "50", false);
		Globals.setString("hs.nickname", "Bob", false);
		Game.saveChecksum();
		final String url = Globals.getString("url.highscore") + "?hs.group=9&hs.score=50&hs.nickname=Bob&hs.hash=";
		assertTrue(new String(ContentLoader.load(url + Globals.getString("hs.hash"), null)).contains("1. Bob  50"));
		// Any other hash, here 1, is refused.
		assertEquals("Refused: the score's hash does not match.", new String(ContentLoader.load(url + "1", null)));
		final String server = Globals.getString("url.highscore");
		// The test expects no answer from this address, so the view must show its fallback text;
		// the real URL is put back before leaving.
		Globals.setString("url.highscore", "http://127.0.0.1:1/hs", false);
		Globals.changeView(7);
		assertEquals("Nothing came from the server.", table());
		Globals.setString("url.highscore", server, false);
		Phone.key(Phone.RSK);
		assertEquals(1, Globals.currentView());
	}
}
