/*
 * Decodes a GIF stream into full-screen RGB frames with a delay for each, reporting progress to
 * the owning view. load reads the header and optional global palette, then walks the blocks: a
 * graphic control extension sets the delay, transparency and disposal used by later images until
 * the next such extension, other extensions are skipped, and each image is LZW-decoded, painted
 * onto one shared canvas and snapshotted as a frame. getFrame, getDelay and getFrameCount only
 * read what load put in the vectors, so load must run first.
 */
package app.ads.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The frames and delays of an animated GIF.
 */
final class AnimatedImage {

	private final AdView owner;
	private final Vector frames = new Vector();
	private final Vector delays = new Vector();
	private InputStream in;

	/** @param owner told the decoding progress */
	AnimatedImage(final AdView owner) {
		this.owner = owner;
	}

	/**
	 * Decodes a GIF.
	 *
	 * @return 0 when it is an animated GIF, 1 when it is anything else
	 */
	final int load(final InputStream stream) {
		in = stream;
		try {
			// At least 1, so the progress division never divides by zero.
			final int total = Math.max(1, in.available());
			final byte[] head = block(6);
			// Only the first three of the six signature bytes are checked.
			if (!new String(head).startsWith("GIF")) {
				return 1;
			}
			final int width = word();
			final int height = word();
			final int flags = in.read();
			// Skips the background colour index and the aspect ratio bytes.
			in.read();
			in.read();
			// The low three bits give the palette size as 2 << n, so 0 gives 2 entries and 7 gives
			// 256.
			final int[] global = (flags & 0x80) != 0 ? palette(2 << (flags & 7)) : null;
			final int[] canvas = new int[width * height];
			int delay = 100, transparent = -1, disposal = 0;
			// Stops at the trailer byte 0x3B or when read returns -1 at the end of the stream.
			for (int b = in.read(); b != 0x3B && b >= 0; b = in.read()) {
				// The label byte is consumed by this test even when it is not 0xF9, so data()
				// below starts at the sub-blocks.
				if (b == 0x21 && in.read() == 0xF9) {
					in.read();
					final int p = in.read();
					disposal = (p >> 2) & 7;
					// GIF delays are in hundredths of a second, so 5 becomes 50 ms.
					delay = word() * 10;
					final int index = in.read();
					transparent = (p & 1) != 0 ? index : -1;
					in.read();
				} else if (b == 0x21) {
					data();
				} else if (b == 0x2C) {
					final int fx = word(), fy = word(), fw = word(), fh = word();
					final int p = in.read();
					final int[] colors = (p & 0x80) != 0 ? palette(2 << (p & 7)) : global;
					final byte[] pixels = lzw(in.read(), data(), fw * fh);
					// Kept so disposal 3 can put the canvas back as it was before this image.
					final int[] before = new int[canvas.length];
					System.arraycopy(canvas, 0, before, 0, canvas.length);
					for (int i = 0; i < fh; i++) {
						final int row = (p & 0x40) != 0 ? interlaced(i, fh) : i;
						for (int j = 0; j < fw; j++) {
							final int c = pixels[i * fw + j] & 0xFF;
							// Transparent pixels leave the canvas as it is, and pixels past the
							// screen edge are dropped.
							if (c != transparent && fy + row < height && fx + j < width) {
								canvas[(fy + row) * width + fx + j] = colors[c];
							}
						}
					}
					frames.addElement(Image.createRGBImage(canvas, width, height, true));
					delays.addElement(new Integer(delay));
					// Disposal 2 clears the image's area to fully transparent black, and 3
					// restores the earlier canvas, both before the next image is drawn.
					if (disposal == 2) {
						for (int i = fy; i < fy + fh && i < height; i++) {
							for (int j = fx; j < fx + fw && j < width; j++) {
								canvas[i * width + j] = 0;
							}
						}
					} else if (disposal == 3) {
						System.arraycopy(before, 0, canvas, 0, canvas.length);
					}
					// For example, 1000 bytes at the start with 250 left gives 75.
					owner.setProgress((total - in.available()) * 100 / total);
				}
			}
		} catch (Exception e) {
			return 1;
		}
		// A single-image GIF gives 1, just like a non-GIF.
		return frames.size() > 1 ? 0 : 1;
	}

	/** @return the row of the i-th line of an interlaced image */
	private static int interlaced(int i, final int h) {
		final int[] start = { 0, 4, 2, 1 };
		final int[] step = { 8, 8, 4, 2 };
		for (int pass = 0; pass < 4; pass++) {
			// For h = 8 the passes give rows 0, 4, 2 and 6, then 1, 3, 5 and 7, so i = 3 gives row
			// 6.
			final int n = (h - start[pass] + step[pass] - 1) / step[pass];
			if (i < n) {
				return start[pass] + i * step[pass];
			}
			i -= n;
		}
		return 0;
	}

	private byte[] block(final int n) throws IOException {
		final byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) in.read();
		}
		return b;
	}

	private int word() throws IOException {
		// The low byte comes first.
		return in.read() | (in.read() << 8);
	}

	private int[] palette(final int n) throws IOException {
		// Always 256 entries, so any 8-bit index stays in range even with a smaller palette.
		final int[] colors = new int[256];
		final byte[] b = block(n * 3);
		for (int i = 0; i < n; i++) {
			colors[i] = 0xFF000000 | ((b[i * 3] & 0xFF) << 16) | ((b[i * 3 + 1] & 0xFF) << 8) | (b[i * 3 + 2] & 0xFF);
		}
		return colors;
	}

	/** @return the sub-blocks that follow, joined */
	private byte[] data() throws IOException {
		byte[] all = new byte[0];
		// Each sub-block starts with its length, and a zero length ends the run.
		for (int n = in.read(); n > 0; n = in.read()) {
			final byte[] joined = new byte[all.length + n];
			System.arraycopy(all, 0, joined, 0, all.length);
			System.arraycopy(block(n), 0, joined, all.length, n);
			all = joined;
		}
		return all;
	}

	/** Decodes the LZW codes of an image into colour indexes. */
	private static byte[] lzw(final int minSize, final byte[] data, final int count) {
		// The code after clear ends the data, so new codes start at clear + 2.
		final int clear = 1 << minSize;
		final short[] prefix = new short[4096];
		final byte[] suffix = new byte[4096];
		final byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		final byte[] pixels = new byte[count];
		int size = minSize + 1, next = clear + 2, old = -1, first = 0;
		int top = 0, n = 0, bits = 0, datum = 0, pos = 0;
		while (n < count) {
			if (top == 0) {
				while (bits < size) {
					if (pos >= data.length) {
						// If the data runs out early, the remaining pixels stay 0.
						return pixels;
					}
					datum |= (data[pos++] & 0xFF) << bits;
					bits += 8;
				}
				int code = datum & ((1 << size) - 1);
				datum >>= size;
				bits -= size;
				if (code == clear) {
					size = minSize + 1;
					next = clear + 2;
					old = -1;
					continue;
				} else if (code == clear + 1) {
					break;
				} else if (old == -1) {
					stack[top++] = suffix[code];
					old = first = code;
					continue;
				}
				final int current = code;
				// The code is not in the table yet, so its string is the previous string plus its
				// own first byte.
				if (code >= next) {
					stack[top++] = (byte) first;
					code = old;
				}
				while (code >= clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xFF;
				stack[top++] = (byte) first;
				if (next < 4096) {
					prefix[next] = (short) old;
					suffix[next] = (byte) first;
					next++;
					// The code width grows when the table fills the current width, up to 12 bits,
					// and at 4096 entries the table stops growing.
					if (next == 1 << size && size < 12) {
						size++;
					}
				}
				old = current;
			}
			// The string was pushed in reverse, so popping writes it in order, one pixel per loop.
			pixels[n++] = stack[--top];
		}
		return pixels;
	}

	final Image getFrame(final int i) {
		return (Image) frames.elementAt(i);
	}

	/** @return the frame's delay in milliseconds */
	final int getDelay(final int i) {
		return ((Integer) delays.elementAt(i)).intValue();
	}

	final int getFrameCount() {
		return frames.size();
	}
}
