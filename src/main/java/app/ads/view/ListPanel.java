package app.ads.view;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import app.core.DesignView;
import app.design.DesignNode;
import app.design.DesignParser;

/**
 * A list panel.
 */
public final class ListPanel extends ScreenBase {
	/** The horizontal margin. */
	private static  int marginX = 4;
	
	/** The vertical margin. */
	private static int marginY = 4;
	/** The shown. */
	private boolean shown = false;
	
	/** The view. */
	private final AdElement view = new ListPanelElement(this);
	
	/** The design view. */
	DesignView designView;
	
	/** The left label. */
	String leftLabel;
	
	/** The right label. */
	String rightLabel;
	
	/** The was hidden. */
	boolean wasHidden;

	/** The items. */
	Vector items = new Vector();
	
	/** The active. */
	boolean active = false;
	
	/**
	 * Compute layout.
	 * 
	 * @return x, y, width, height and item height of the list
	 */
	private int[] computeLayout() {
		int buttons = 0;
		// Counts shown rows: type 1 never, type 0 always, type 2 only with a non-empty left soft
		// key while keys are not hidden, any other type only with a non-empty right soft key.
		for (int i = 0; i < entries.size(); ++i) {
			if (getType(i) == 1) {
				continue;
			} else if (getType(i) == 0) {
				++buttons;
			} else if (getType(i) == 2) {
				String lsk;
				if (getType(i) != 3 && (lsk = Globals.getLeftSoftKey()) != null && lsk.length() > 0 && !Globals.softKeysHidden) {
					++buttons;
				}
			} else {
				String rsk;
				if ((rsk = Globals.getRightSoftKey()) != null && rsk.length() > 0) {
					++buttons;
				}
			}
		}
		final int fontHeight = Globals.getFont("").getHeight();
		// Each row is about three font heights: a font height of 14 gives (14 + 7) << 1 = 42.
		final int itemHeight = (fontHeight + fontHeight / 2) << 1;
		/* Find the *largest* label text width */
		int maxWidth = Globals.screenWidth / 3;
		// maxWidth starts at a third of the screen width, the minimum list width before the
		// 20-pixel allowance.
		final Font f = Globals.getFont("");
		for (int i = 0; i < entries.size(); ++i) {
			String text = "";
			if (getType(i) == 0) {
				text = getText(i);
			}
			if (getType(i) == 2) {
				if ((text = Globals.getLeftSoftKey()) != null) {
					if (Globals.softKeysHidden) {
						text = null;
					}
				}
			}
			if (getType(i) == 3) {
				text = Globals.getRightSoftKey();
			}
			if (text != null) {
				final int w = f.stringWidth(text);
				if (w > maxWidth) {
					maxWidth = w;
				}
			}
		}
		/* Reserve additional space around the label text */
		maxWidth += 20;
		// marginY is static and an earlier call may have left it at 14, so it is reset here;
		// buildDesign reads it after this call.
		ListPanel.marginY = 4;
		int x = ListPanel.marginX;
		int y = ListPanel.marginY;
		int width = Globals.screenWidth - (ListPanel.marginX << 1);
		int height = Globals.screenHeight - (ListPanel.marginY << 1);
		/* If the height of the entire list fits into the screen */
		final int h;
		// Example: a 320-pixel screen gives height 312; three rows of 42 give h = 126 and y = 190,
		// so the list ends at 316, four pixels above the bottom.
		if ((h = itemHeight * buttons) <= height) {
			/* Align the list to the bottom of the screen */
			y = height - h + ListPanel.marginY;
			height = h;
		} else {
			/* Use a larger margin and the whole remaining height */
			ListPanel.marginY = 14;
			y = ListPanel.marginY;
			height = Globals.screenHeight - (ListPanel.marginY << 1);
		}
		/* Width will not be more than the screen width */
		if (maxWidth < width) {
			width = maxWidth;
		}
		return new int[] { x, y, width, height, itemHeight };
	}
	
	/**
	 * Builds the design.
	 */
	final void buildDesign() {
		try {
			/* Compute layout */
			final int[] rect = computeLayout();
			/* Region for the entire list panel including the margins */
			rect[0] -= ListPanel.marginX;
			rect[1] -= ListPanel.marginY;
			rect[2] += ListPanel.marginX << 1;
			rect[3] += ListPanel.marginY << 1;
			/* Compute layout again */
			final int[] params = computeLayout();
			// This second call yields the same layout, since marginY is reset on each call; rect
			// was already adjusted in place.
			final int listHeight = params[3];
			final int listWidth = params[2];
			/* Get item height */
			final int itHeight = params[4];
			final int itWidth = params[2];
			/* Assemble the list panel */
			designView = new DesignView();
			// The region is drawn rounded, then its lower half again unrounded, so only the top
			// corners look rounded; the +1 covers odd heights, e.g. 135 gives offset 67 and height
			// 68.
			String design = "<design>";
			/**********************************************************************************
			 * Fill the entire region
			 *********************************************************************************/
			design += "<item class=\"rect\" round=\"10"
					+ "\" color=\"0"
					+ "\" x=\""
					+ rect[0] + "\" y=\""
					+ rect[1] + "\" width=\""
					+ rect[2] + "\" height=\""
					+ rect[3] + "\"></item>";
			/**********************************************************************************
			 * Fill the lower half region
			 *********************************************************************************/
			design += "<item class=\"rect\""
					+ " color=\"0"
					+ "\" x=\""
					+ rect[0]
					+ "\" y=\""
					+ (rect[1] + rect[3] / 2)
					+ "\" width=\""
					+ rect[2]
					+ "\" height=\""
					+ (rect[3] / 2 + 1) + "\"></item>";
			/**********************************************************************************
			 * List opener
			 *********************************************************************************/
			design += "<item class=\"list\""
					+ " select-mode=\"manuel\""
					+ " valign=\"bottom\""
					+ " x=\""
					+ params[0]
					+ "\" y=\""
					+ params[1]
					+ "\" " + " width=\"" + listWidth + "\""
					+ " height=\""
					+ listHeight
					+ "\" item-width=\""
					+ itWidth
					+ "\" item-height=\""
					+ itHeight + "\">";
			/* Clear the previously remained items */
			items.removeAllElements();
			/* Main objective is to collect list items */
			for (int i = 0; i < entries.size(); ++i) {
				// Text is chosen as in computeLayout; entries with null or empty text get no row,
				// type 1 always among them.
				String text = "";
				if (getType(i) == 0) {
					text = getText(i);
				}
				if (getType(i) == 2) {
					if ((text = Globals.getLeftSoftKey()) != null) {
						if (Globals.softKeysHidden) {
							text = null;
						}
					}
				}
				if (getType(i) == 3) {
					text = Globals.getRightSoftKey();
				}
				/**********************************************************************************
				 * List item
				 *********************************************************************************/
				if (text != null && text.length() > 0) {
					/* Create design item as text */
					String alias = "";
					alias += "<list-item>";
					String listItemDesign = "<design>";
					listItemDesign += "<item class=\"rect\""
							+ " fill=\"false\""
							+ " color=\"" + 0x606060 + "\""
							+ " round=\"10\" x=\"0\" y=\"0\""
							+ " width=\"" + itWidth + "\"" + " height=\""
							+ (itHeight - 1)
							+ "\"/>";
					alias += listItemDesign;
					/**********************************************************************************
					 * Text on list item
					 *********************************************************************************/
					alias += "<item class=\"text\""
							+ " scroll-mode=\"auto\""
							+ " scroll-direction=\"horizontal\""
							+ " color=\"-1"
							+ "\""
							+ " x=\"1\" y=\"1\" width=\""
							+ (itWidth - 2)
							+ "\""
							+ " height=\""
							+ (itHeight - 2)
							+ "\" halign=\"center\"" + " valign=\"center\">"
							+ text + "</item>";
					alias += "</design>";
					alias += "</list-item>";
					// items maps each shown row to its entry index: entries of types 1, 0, 3 with
					// both soft keys set give items [1, 2].
					design += alias;
					/**
					 * Saved reference for the original item index
					 */
					this.items.addElement(new Integer(i));
				}
			}
			/* Highlight of the hovered list item */
			design += "<list-item display=\"hover\" layer=\"top\">"
					+ "<design>"
					+ "<item class=\"rect\""
					+ " fill=\"false\""
					+ " color=\"-1\""
					+ " round=\"10\" x=\"0\" y=\"0\""
					+ " width=\"" + itWidth + "\"" + " height=\""
					+ (itHeight - 1)
					+ "\"/>" 
					+ "</design>"
					+ "</list-item>";
			/**********************************************************************************
			 * End assembly
			 *********************************************************************************/
			design += "</item>"
					 + "</design>";
			/* Parse the design */
			final DesignParser parser = new DesignParser();
			final DesignNode root = parser.parse(design);
			designView.setBounds(0, 0, Globals.screenWidth, Globals.screenHeight);
			designView.init(Globals.getTopY(), -1, root, false);
		} catch (final Exception e) {
		}
	}
	
	/**
	 * Checks for left item.
	 * 
	 * @return true, if successful
	 */
	public final boolean hasLeftItem() {
		// True when any entry is of type 0, whatever its text.
		for (int i = 0; i < entries.size(); ++i) {
			if (getType(i) == 0) {
				return true;
			}
		}
		return false;
	}
	
	
	final AdElement getView() {
		return view;
	}
	
	/**
	 * Show.
	 */
	public final void show() {
		active = false;
		shown = true;
		view.setBounds(0, 0, Globals.screenWidth, Globals.screenHeight);
		view.init(Globals.getTopY(), -1, null, false);
	}

	/**
	 * Checks if is shown.
	 * 
	 * @return true, if is shown
	 */
	public final boolean isShown() {
		return shown;
	}
	
	/**
	 * Hide.
	 */
	public final void hide() {
		if(view!=null)
			view.setBusy(false);
		shown = false;
		active = false;
	}
	
	/**
	 * Save labels.
	 */
	final void saveLabels() {
		// Snapshot at call time; later soft key changes are not reflected in these fields.
		wasHidden = Globals.softKeysHidden;
		leftLabel = Globals.getLeftSoftKey();
		rightLabel = Globals.getRightSoftKey();
	}
}
