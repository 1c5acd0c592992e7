package app.ads.view;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks text into lines that fit a width.
 */
public final class TextWrapper {

	private TextWrapper() {
	}

	/** @return the lines: words are kept whole, a line break starts a new line */
	public static String[] wrap(final String text, final int width, final Font font) {
		final Vector lines = new Vector();
		String line = "";
		int i = 0;
		while (i < text.length()) {
			int end = i;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			final String word = text.substring(i, end);
			final String joined = line.length() == 0 ? word : line + " " + word;
			if (font.stringWidth(joined) > width && line.length() > 0) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			if (end < text.length() && text.charAt(end) == '\n') {
				lines.addElement(line);
				line = "";
			}
			i = end + 1;
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
