package app;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import app.ads.view.Globals;

/** Runs Crack in MicroEmulator's headless phone, in this JVM, and works its keys and screen. */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	/** What the phone printed, such as the URLs handed to it. */
	public static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** The durations the MIDlet asked the phone to vibrate. */
	public static final List<Integer> vibrations = new ArrayList<>();

	static {
		final PrintStream console = System.out;
		// Tees System.out: "out" keeps what is printed for assertions, and the console still shows
		// it.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				console.write(b);
			}
		}, true));
	}

	private Phone() {
	}

	/** Starts the MIDlet anew; the record stores stay in this test class's folder. */
	public static void start() {
		// Remember the running instance so the wait below passes only for the new one.
		final Globals before = Globals.midlet;
		// "--rms file" keeps the stores on disk so a restart reads them back;
		// "--usesystemclassloader" runs the MIDlet in this JVM so tests can read its statics.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "360", "640",
				"MIDletEntry" });
		final Device device = DeviceFactory.getDevice();
		// Wrap only once: on a later start the device is already this proxy, and wrapping it again
		// would record each vibration twice.
		if (!Proxy.isProxyClass(device.getClass())) {
			DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
					new Class[] { Device.class }, (proxy, m, args) -> {
						if (m.getName().equals("vibrate")) {
							vibrations.add((Integer) args[0]);
						}
						// Every call still reaches the device, vibrate included.
						return m.invoke(device, args);
					}));
		}
		waitFor(() -> Globals.midlet != null && Globals.midlet != before && Globals.currentView() == 1);
	}

	/** Starts the stand-in server of stubs/ and waits until it answers. */
	public static Process startStub() throws java.io.IOException {
		// Runs the server from its single source file with this JVM's java; 18080 is the port the
		// ad URL uses.
		final Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/StubServer.java").inheritIO().start();
		waitFor(() -> {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", 18080)) {
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		return stub;
	}

	/** Forgets the record stores of earlier runs. */
	public static void wipe() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(final File f) {
		final File[] children = f.listFiles();
		// listFiles gives null for a file or a missing folder; children go first because
		// File.delete fails on a non-empty directory.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void key(final int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		handled();
	}

	public static void tap(final int x, final int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		handled();
	}

	/** Waits until the phone has handled the events sent so far. */
	public static void handled() {
		final boolean[] done = new boolean[1];
		// callSerially runs after the events queued before it, so done means they were handled; a
		// MIDlet that ended may never run it.
		display().getDisplay().callSerially(() -> done[0] = true);
		waitFor(() -> done[0] || Globals.midlet == null);
		sleep(20);
	}

	public static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to 20 s for the condition. */
	public static void waitFor(final BooleanSupplier condition) {
		// Polls every 50 ms; the AssertionError fails the test instead of hanging it.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(50);
		}
	}

	/** Paints the screen. */
	public static BufferedImage screen() {
		// The same 360 x 640 as the device in start.
		final J2SEMutableImage img = new J2SEMutableImage(360, 640);
		display().paint(img.getGraphics());
		return (BufferedImage) img.getImage();
	}

	/** @return the RGB colour of a pixel of the screen */
	public static int pixel(final int x, final int y) {
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return screen().getRGB(x, y) & 0xFFFFFF;
	}

	/** Reads a private field. */
	public static Object field(final Object owner, final Class<?> c, final String name) {
		try {
			final Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** @return the elements of the current view's root */
	public static Vector<?> elements() {
		// "view" is static, hence the null owner.
		return (Vector<?>) field(field(null, Globals.class, "view"), app.core.DesignView.class, "children");
	}
}
