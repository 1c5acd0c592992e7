/*
 * Checks the ad flow with a running MIDlet and the server from stubs/: the crack after six moves,
 * the ad view's countdown and keys, the return to the remembered view, preloading and the fallback
 * when no ad comes. Other tests call AdView and AnimatedImage directly for the request URL, header
 * parsing and GIF frames. Setup clears records and starts the server; each test starts the MIDlet
 * if none runs.
 */
package app.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.Phone;
import app.design.DesignNode;
import app.game.Board;
import app.game.Game;
import app.game.Tile;

/** Ads: the crack every 6 moves, the ad view, the preload; and the rules they rest on. */
public class AdTest {

	private static Process stub;

	@BeforeClass
	public static void startStub() throws Exception {
		Phone.wipe();
		stub = Phone.startStub();
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Before
	public void start() {
		if (Globals.midlet == null) {
			Phone.start();
		}
	}

	private static Board live() {
		return (Board) Phone.field(Phone.elements().elementAt(0), Game.class, "board");
	}

	/** Makes a move with a tap on a pair laid out at the top left; a pair at the bottom right keeps a combo. */
	private static void move(final Board b) {
		// Waits for a settled board, with no animation and no tile set or ready, before writing
		// the layout below.
		Phone.waitFor(() -> {
			for (int i = 0; i < 64; i++) {
				if (b.isAnimating() || b.getTile(i).isSet() || b.getTile(i).isReady()) {
					return false;
				}
			}
			return true;
		});
		Phone.sleep(100);
		b.getTile(1).setValue(0);
		b.getTile(0).setValue(0);
		b.getTile(63).setValue(2);
		// Tile i is row i/8, column i%8 and gets (2*row+column)%6: row neighbours differ by 1 and
		// column neighbours by 2, so touching tiles in 2..62 never match; tile 62 gets (14+6)%6=2,
		// the same as tile 63.
		for (int i = 2; i < 63; i++) {
			b.getTile(i).setValue((2 * (i / 8) + i % 8) % 6);
		}
		final Tile t = b.getTile(0);
		Phone.tap(t.getX() + 20, t.getY() + 20);
	}

	@Test
	public void everySixMovesTheScreenCracksAndAnAdShowsBeforeTheGameGoesOn() {
		Globals.changeView(2);
		Board b = live();
		for (int ad = 1; ad <= 2; ad++) {
			for (int i = 0; i < 6; i++) {
				move(b);
			}
			final int score = b.getScore();
			Phone.key(Phone.RSK);
			Phone.waitFor(() -> Globals.currentView() == 4);
			// While the key counts down no view is bound to the left key; once it reads Continue,
			// Open is offered.
			Phone.waitFor(() -> "Continue [ 5 ]".equals(Globals.getRightSoftKey()));
			assertEquals(Globals.noView, Globals.getDefaultLeftView());
			Phone.waitFor(() -> "Continue".equals(Globals.getRightSoftKey()));
			assertEquals("Open", Globals.getLeftSoftKey());
			assertTrue(AdView.isAvailable());
			Phone.out.reset();
			if (ad == 1) {
				Phone.key(Phone.LSK);
				Phone.waitFor(() -> Phone.out.toString().contains("offer?ad=image&hit=1"));
			} else {
				final AdView view = (AdView) Phone.elements().elementAt(0);
				assertTrue((Boolean) Phone.field(view, AdView.class, "animated"));
				Phone.key(Phone.RSK);
			}
			Phone.waitFor(() -> Globals.currentView() == 3);
			b = live();
			// The score taken before the ad must survive the return to the game.
			assertEquals(score, b.getScore());
		}
	}

	@Test
	public void theAdServerIsAskedWithTheAppHitAndScreen() {
		final AdView view = new AdView();
		view.setBounds(0, 0, 360, 600);
		// The hit value varies, so only the start, a middle part and the end are checked; w and h
		// follow the bounds set above.
		final String url = view.buildUrl();
		assertTrue(url, url.startsWith("http://localhost:18080/ads?app=crack&hit="));
		assertTrue(url, url.contains("&adm=e&"));
		assertTrue(url, url.endsWith("&adt=&w=360&h=600&cus="));
	}

	@Test
	public void aHeaderBlockSetsTheAdSettings() {
		Globals.setString("ad.url", "", false);
		// ad.url keeps the colon inside its value, so a line splits at its first colon, and spaces
		// round name and value are trimmed; the first header's name is returned while x-other is
		// not stored.
		final String first = AdView.parseAdResponse(null, "x-other: 1\nad.url: http://a/b?c=d\n ad.time : 3000 \nad.bad\n");
		assertEquals("x-other", first);
		assertEquals("http://a/b?c=d", Globals.getString("ad.url"));
		assertEquals(3000, Globals.getInt("ad.time", 0));
		assertNull(Globals.getString("x-other"));
	}

	@Test
	public void aCrackLeadsToTheAdThenToTheRememberedViewAndAFailedAdGoesOnToo() {
		Globals.changeView(3);
		// Asking for view 3 shows ad view 4 first; asking for 1 from there goes to the remembered
		// 3, and only the next request reaches 1.
		assertEquals(4, Globals.currentView());
		Globals.changeView(1);
		assertEquals(3, Globals.currentView());
		Globals.changeView(1);
		assertEquals(1, Globals.currentView());
		final String server = Globals.getString("url.ad-server");
		// With no answer expected from this address, view 3 is reached without an ad and none is
		// left available.
		Globals.setString("url.ad-server", "http://127.0.0.1:1/ads", false);
		Globals.changeView(3);
		Phone.waitFor(() -> Globals.currentView() == 3);
		assertFalse(AdView.isAvailable());
		Globals.setString("url.ad-server", server, false);
	}

	@Test
	public void anAdWithoutLinkIsSkipped() {
		final int hits = AdView.loadCount;
		// The counter is saved and restored so later ad requests go on from the same count.
		AdView.loadCount = 4;
		Globals.changeView(3);
		Phone.waitFor(() -> Globals.currentView() == 3);
		AdView.loadCount = hits;
	}

	@Test
	public void aPreloadedAdWithOnlyAnImageIsShown() {
		final int hits = AdView.loadCount;
		AdView.loadCount = 5;
		AdView.startDefault();
		Globals.changeView(3);
		Phone.waitFor(() -> Globals.currentView() == 4 && !Phone.elements().isEmpty());
		final AdView view = (AdView) Phone.elements().elementAt(0);
		assertFalse((Boolean) Phone.field(view, AdView.class, "hidden"));
		assertNotNull(Phone.field(view, AdView.class, "adImage"));
		AdView.loadCount = hits;
		// the remembered game view follows
		Globals.changeView(1);
		Phone.waitFor(() -> Globals.currentView() == 3);
	}

	@Test
	public void anAnimatedGifGivesItsFramesAndDelays() {
		final byte[] gif = { 'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0, // 2x1, 2 colours
				0, 0, 0, (byte) 255, 0, 0, //
				0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x44, 0x0A, 0, //
				0x21, (byte) 0xF9, 4, 0, 20, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x4C, 0x0A, 0, 0x3B };
		final AnimatedImage image = new AnimatedImage(new AdView());
		// load returns 0 for the GIF and 1 for bytes with a PNG header; the masks with 0xFFFFFF
		// below drop the alpha byte.
		assertEquals(0, image.load(new ByteArrayInputStream(gif)));
		assertEquals(2, image.getFrameCount());
		assertEquals(100, image.getDelay(0));
		assertEquals(200, image.getDelay(1));
		final int[] px = new int[2];
		image.getFrame(0).getRGB(px, 0, 2, 0, 0, 2, 1);
		assertEquals(0x000000, px[0] & 0xFFFFFF);
		assertEquals(0xFF0000, px[1] & 0xFFFFFF);
		image.getFrame(1).getRGB(px, 0, 2, 0, 0, 2, 1);
		assertEquals(0xFF0000, px[0] & 0xFFFFFF);
		assertEquals(1, new AnimatedImage(new AdView()).load(new ByteArrayInputStream(new byte[] { (byte) 0x89, 'P', 'N', 'G' })));
	}
}
