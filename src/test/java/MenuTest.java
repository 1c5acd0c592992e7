/*
 * Drives the running MIDlet to check the main menu: design sizes, key and tap navigation, leaving
 * the MIDlet, and the entry and connect button that print URLs. Stored records are cleared once;
 * each test starts the MIDlet only when none runs and then switches to view 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.Phone;
import app.ads.view.Globals;
import app.design.DesignNode;

/** Start, the main menu, Facebook. */
public class MenuTest {

	@BeforeClass
	public static void wipe() {
		Phone.wipe();
	}

	@Before
	public void start() {
		// A test that leaves the MIDlet with RSK makes midlet null, and only then is a new one
		// started.
		if (Globals.midlet == null) {
			Phone.start();
		}
		Globals.changeView(1);
	}

	@Test
	public void startBuildsTheMainMenuFromTheDesign() {
		assertEquals(360, Globals.screenWidth);
		assertEquals(640, Globals.fullHeight);
		assertEquals("108", Globals.getString("sz-menu-y"));
		assertEquals("", Globals.getString("hs.nickname"));
		assertTrue(Phone.elements().elementAt(1) instanceof app.core.DesignView);
		// the first entry's background, drawn where setupSizes placed the menu
		assertEquals(0x3060C0, Phone.pixel(Globals.getInt("sz-menu-x", 0) + 5, 110));
	}

	@Test
	public void keysMoveTheHoverCycleTheChooserAndOpenViews() {
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		assertEquals(3, Globals.getInt("sys.menu.hover", 0));
		assertEquals("1", Globals.getString("input.cubes"));
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals("3", Globals.getString("input.cubes"));
		Phone.key(Phone.LEFT);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.LEFT);
		// From 3, three LEFT presses land on 4, so the chooser wraps past its low end rather than
		// stopping there.
		assertEquals("4", Globals.getString("input.cubes"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		// From 3, two DOWN presses stop at 4: the hover goes no further than its last entry.
		assertEquals(4, Globals.getInt("sys.menu.hover", 0));
		for (int i = 0; i < 4; i++) {
			Phone.key(Phone.UP);
		}
		assertEquals(0, Globals.getInt("sys.menu.hover", 0));
		Phone.key(Phone.FIRE);
		assertEquals(2, Globals.currentView());
		Phone.key(Phone.RSK);
		assertEquals(1, Globals.currentView());
		Phone.tap(180, 260);
		assertEquals(10, Globals.currentView());
		Phone.key(Phone.RSK);
		// Kept before the second RSK ends the MIDlet from the menu, so the emulator's current
		// MIDlet can be compared with it.
		final Globals running = Globals.midlet;
		Phone.key(Phone.RSK);
		assertNull(Globals.midlet);
		assertNotEquals(running, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void theFacebookEntryHandsItsUrlToThePhone() {
		Phone.out.reset();
		// As the hover stops at 4, four DOWN presses reach that entry whatever the start.
		for (int i = 0; i < 4; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.out.toString().contains("http://www.facebook.com/crack.game"));
		Phone.out.reset();
		Phone.tap(180, 430);
		Phone.waitFor(() -> Phone.out.toString().contains("http://www.facebook.com/crack.game"));
	}

	@Test
	public void theConnectButtonUsesTheConnectUrlUntilConnected() {
		final DesignNode node = new DesignNode("item");
		node.attributes.put("mode", "connect");
		final String[] connected = { "false", "true" };
		final String[] url = { "dialog/oauth", "crack.game" };
		for (int i = 0; i < 2; i++) {
			Globals.setString("bravo.facebook.connected", connected[i], false);
			Phone.out.reset();
			final FacebookButton button = new FacebookButton();
			button.setBounds(0, 0, 100, 50);
			button.init(100, 50, node, false);
			button.handlePointerUp(50, 25);
			// Copied into a final local because the lambda cannot capture the changing index.
			final String expected = url[i];
			Phone.waitFor(() -> Phone.out.toString().contains(expected));
		}
	}
}
