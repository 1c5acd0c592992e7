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
		final DesignNode root = new DesignNode("");
		final Vector stack = new Vector();
		stack.addElement(root);
		int i = 0;
		while (i < s.length()) {
			final DesignNode current = (DesignNode) stack.lastElement();
			final int lt = s.indexOf('<', i);
			if (lt < 0 || lt > i) {
				final int end = lt < 0 ? s.length() : lt;
				current.text += s.substring(i, end).trim();
				i = end;
			} else if (s.startsWith("<!--", i) || s.startsWith("<?", i)) {
				i = s.indexOf('>', s.startsWith("<?", i) ? i : s.indexOf("--", i + 4)) + 1;
			} else if (s.charAt(i + 1) == '/') {
				stack.removeElementAt(stack.size() - 1);
				i = s.indexOf('>', i) + 1;
			} else {
				i = parseTag(s, i + 1, current, stack);
			}
		}
		return root;
	}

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
				return s.indexOf('>', i) + 1;
			} else if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				i++;
			} else {
				final int eq = s.indexOf('=', i);
				final char quote = s.charAt(eq + 1);
				final int end = s.indexOf(quote, eq + 2);
				node.attributes.put(s.substring(i, eq).trim(), s.substring(eq + 2, end));
				i = end + 1;
			}
		}
	}
}
