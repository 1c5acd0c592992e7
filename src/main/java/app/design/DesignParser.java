package app.design;

import java.util.Vector;

/**
 * Parses design markup: tags with quoted attributes, text, closing tags and "/>".
 */
public final class DesignParser {

	/**
	 * Parses the markup.
	 *
	 * @return the root node, whose children are the top level nodes
	 */
	public final DesignNode parse(final String s) {
		// The root has an empty name and takes the top-level nodes as children; text outside any
		// tag is added to its text.
		final DesignNode root = new DesignNode("");
		// Stack of open nodes; the root stays at the bottom and the top one receives text and
		// children.
		final Vector stack = new Vector();
		stack.addElement(root);
		int i = 0;
		while (i < s.length()) {
			final DesignNode current = (DesignNode) stack.lastElement();
			final int lt = s.indexOf('<', i);
			if (lt < 0 || lt > i) {
				final int end = lt < 0 ? s.length() : lt;
				// Each run is trimmed before it is appended, so "a <b/> c" gives the text "ac".
				current.text += s.substring(i, end).trim();
				i = end;
			} else if (s.startsWith("<!", i) || s.startsWith("<?", i)) {
				// An unclosed comment or declaration finds no '>', so the rest of the markup is
				// dropped.
				i = after(s, s.startsWith("<!--", i) ? s.indexOf("--", i + 4) : i);
			} else if (s.charAt(i + 1) == '/') {
				// The tag name is not compared: a closing tag pops whichever node is on top.
				stack.removeElementAt(stack.size() - 1);
				i = after(s, i);
			} else {
				i = parseTag(s, i + 1, current, stack);
			}
		}
		return root;
	}

	/**
	 * Returns the index after the tag; only a tag ending in '>' is pushed, so "/>" leaves the node
	 * closed.
	 */
	private int parseTag(final String s, int i, final DesignNode parent, final Vector stack) {
		int j = i;
		while (" \t\r\n/>".indexOf(s.charAt(j)) < 0) {
			j++;
		}
		final DesignNode node = new DesignNode(s.substring(i, j));
		parent.children.addElement(node);
		i = j;
		while (true) {
			final char c = s.charAt(i);
			if (c == '>') {
				stack.addElement(node);
				return i + 1;
			} else if (c == '/') {
				return after(s, i);
			} else if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				i++;
			} else {
				j = i;
				while (" \t\r\n=/>".indexOf(s.charAt(j)) < 0) {
					j++;
				}
				final int eq = skipSpace(s, j);
				if (s.charAt(eq) != '=') {
					// an attribute without value
					node.attributes.put(s.substring(i, j), "");
					i = eq;
				} else {
					final int q = skipSpace(s, eq + 1);
					// The opening quote, ' or ", is the one that ends the value, so the value may
					// hold the other quote.
					final int end = s.indexOf(s.charAt(q), q + 1);
					node.attributes.put(s.substring(i, j), s.substring(q + 1, end));
					i = end + 1;
				}
			}
		}
	}

	/** @return the index after the first '>' at or after from; the end of the markup when there is none */
	private static int after(final String s, final int from) {
		final int gt = from < 0 ? -1 : s.indexOf('>', from);
		return gt < 0 ? s.length() : gt + 1;
	}

	/** @return the index of the first character at or after i that is not a space */
	private static int skipSpace(final String s, int i) {
		while (" \t\r\n".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		return i;
	}
}
