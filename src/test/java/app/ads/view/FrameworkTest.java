/*
 * Drives the app through the Phone harness, started once for the whole class, and checks what it
 * shows: the options list opened by the left soft key, the list layout from ListPanel's private
 * computeLayout, menu music across views and the sound setting, the three-slot sound cache, design
 * parsing with dollar values read from settings, and text wrapping. The tests share one started
 * phone and its global view and settings, so the menu and music tests set their view first.
 */
package app.ads.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Phone;
import app.audio.SoundPlayer;
import app.design.DesignNode;
import app.design.DesignParser;

/** The options menu, sound, and the design, list and sound rules they rest on. */
public class FrameworkTest {

	@BeforeClass
	public static void start() {
		Phone.wipe();
		Phone.start();
	}

	private static DesignNode command(final String tag, final String text) {
		final DesignNode n = new DesignNode(tag);
		n.text = text;
		return n;
	}

	@Test
	public void theMenuSoftKeyListsTheViewsCommandsAndRunsTheChosenOne() {
		Globals.changeView(2);
		// Sampled before the list opens so the later comparison shows the dimming changed the
		// screen.
		final int plain = Phone.pixel(180, 50);
		Phone.key(Phone.LSK);
		final ListPanel panel = (ListPanel) Globals.currentScreen();
		assertEquals(4, panel.items.size());
		assertEquals("Main menu", panel.getText(0));
		assertEquals("Select", Globals.getLeftSoftKey());
		assertTrue(Globals.isDimmed());
		assertNotEquals(plain, Phone.pixel(180, 50));
		// The right soft key closes the list without running anything: the screen goes, the view's
		// own labels return and the view stays 2.
		Phone.key(Phone.RSK);
		assertNull(Globals.currentScreen());
		assertEquals("Menu", Globals.getLeftSoftKey());
		assertEquals("Back", Globals.getRightSoftKey());
		assertEquals(2, Globals.currentView());
		// the first FIRE after the soft key that opened the list runs its entry
		Phone.key(Phone.LSK);
		Phone.key(Phone.FIRE);
		assertEquals(1, Globals.currentView());
		Globals.changeView(2);
		Phone.key(Phone.LSK);
		// DOWN moves to the second entry, which opens view 10 and marks the game as resumable.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(10, Globals.currentView());
		assertEquals("true", Globals.getString("game.resume"));
	}

	@Test
	public void theListFitsAtTheBottomOrTakesTheScreenWithLargerMargins() throws Exception {
		// The method is private, so it is reached by reflection.
		final Method layout = ListPanel.class.getDeclaredMethod("computeLayout");
		layout.setAccessible(true);
		final ListPanel few = new ListPanel();
		few.entries.addElement(command("command", "A"));
		few.entries.addElement(command("command", ""));
		few.entries.addElement(command("command", "B"));
		few.entries.addElement(command("lsk", ""));
		few.entries.addElement(command("rsk", ""));
		few.entries.addElement(command("separator", ""));
		Globals.setLeftSoftKeyLabel("Left", false);
		Globals.setRightSoftKeyLabel("Right");
		final int[] r = (int[]) layout.invoke(few);
		// The short list sits at the bottom: its top plus its height ends 4 pixels above the
		// screen's lower edge, and it is five rows high.
		assertEquals(Globals.screenHeight - 4, r[1] + r[3]);
		assertEquals(5 * r[4], r[3]);
		few.buildDesign();
		final int[] ids = new int[few.items.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Integer) few.items.elementAt(i)).intValue();
		}
		// Entry 1, a command with empty text, is the only one left out of the items.
		assertArrayEquals(new int[] { 0, 2, 3, 4 }, ids);
		assertEquals(1, few.getType(5));
		final ListPanel many = new ListPanel();
		for (int i = 0; i < 40; i++) {
			many.entries.addElement(command("command", "C" + i));
		}
		final int[] t = (int[]) layout.invoke(many);
		// Forty entries do not fit, so the list takes the screen with 14-pixel margins: it starts
		// at 14 and is screenHeight - 28 high.
		assertEquals(14, t[1]);
		assertEquals(Globals.screenHeight - 28, t[3]);
	}

	@Test
	public void theMenuPlaysItsMusicWhileSoundIsOn() throws Exception {
		Globals.changeView(1);
		final Player[] players = (Player[]) Phone.field(null, SoundPlayer.class, "players");
		// The music starts after the view changes, so the test polls until the first player runs.
		Phone.waitFor(() -> players[0] != null && players[0].getState() == Player.STARTED);
		Globals.changeView(10);
		assertNotEquals(Player.STARTED, players[0].getState());
		Globals.changeView(1);
		assertEquals(Player.STARTED, players[0].getState());
		// Turning sound off stops the music, and a later view change does not restart it until
		// sound is on again.
		Globals.midlet.onSettingChanged("sys.sound", "off");
		assertNotEquals(Player.STARTED, players[0].getState());
		Globals.changeView(1);
		assertNotEquals(Player.STARTED, players[0].getState());
		Globals.midlet.onSettingChanged("sys.sound", "on");
		assertEquals(Player.STARTED, players[0].getState());
	}

	@Test
	public void aFourthSoundTakesTheLastSlotAndDropsTheFirst() {
		for (int i = 1; i <= 4; i++) {
			Globals.setString("tune" + i, "/menu.mid", false);
		}
		final String[] names = (String[]) Phone.field(null, SoundPlayer.class, "soundNames");
		// Stopping and clearing every slot makes the four loads start from an empty cache.
		SoundPlayer.stopAll();
		for (int i = 0; i < names.length; i++) {
			names[i] = null;
			((Player[]) Phone.field(null, SoundPlayer.class, "players"))[i] = null;
		}
		for (int i = 1; i <= 4; i++) {
			SoundPlayer.loadSound("tune" + i);
		}
		// Three slots hold three names, so loading tune4 drops tune1 and the others move up one
		// slot.
		assertArrayEquals(new String[] { "tune2", "tune3", "tune4" }, names);
	}

	@Test(timeout = 10000)
	public void aDesignIsParsedAndItsDollarValuesReadTheSettings() {
		final DesignNode root = new DesignParser().parse("<?xml version=\"1.0\"?><!-- a comment -->"
				+ "<design><item class=\"rect\" x='$sz-menu-x' width=\"10\"/>"
				+ "<list-item display=\"hover\"><item class=\"text\">Hello world</item></list-item></design>");
		final DesignNode design = (DesignNode) root.children.elementAt(0);
		assertEquals(1, root.children.size());
		assertEquals(2, design.children.size());
		final DesignNode rect = (DesignNode) design.children.elementAt(0);
		assertEquals("rect", Globals.getAttribute(rect, "class"));
		assertEquals(Globals.getString("sz-menu-x"), Globals.getAttribute(rect, "x"));
		// The dollar value resolves to the setting sz-menu-x, which reads as 30 here.
		assertEquals(30, Globals.getInt(rect, "x", 0));
		assertEquals(0, rect.children.size());
		final DesignNode item = (DesignNode) ((DesignNode) design.children.elementAt(1)).children.elementAt(0);
		assertEquals("Hello world", item.text);
		assertNull(Globals.getAttribute(item, "missing"));
		// a declaration, spaces around "=", an attribute without value; an open comment ends the markup
		final DesignNode loose = (DesignNode) new DesignParser()
				.parse("<!DOCTYPE design><item class = \"rect\" fill x='1'/><!-- open").children.elementAt(0);
		assertEquals("rect", Globals.getAttribute(loose, "class"));
		// An attribute written without a value reads as an empty string, not null.
		assertEquals("", Globals.getAttribute(loose, "fill"));
		assertEquals("1", Globals.getAttribute(loose, "x"));
	}

	@Test
	public void textIsWrappedAtWordsAndLineBreaks() {
		final javax.microedition.lcdui.Font f = Globals.getFont("");
		// The width fits "one two" exactly, so "three" moves to its own line and the newline
		// starts "four" on another.
		assertArrayEquals(new String[] { "one two", "three", "four" },
				TextWrapper.wrap("one two three\nfour", f.stringWidth("one two"), f));
	}
}
