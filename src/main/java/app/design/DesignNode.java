package app.design;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of a design: its tag, attributes, text and child nodes.
 */
public final class DesignNode {

	/** The tag name. */
	public final String tag;

	/** The attributes, name to value. */
	public final Hashtable attributes = new Hashtable();

	/** The text inside the node. */
	public String text = "";

	/** The child nodes. */
	public final Vector children = new Vector();

	public DesignNode(final String tag) {
		this.tag = tag;
	}
}
