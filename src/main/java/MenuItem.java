/*
 * Menu entry that cycles through four images named after its group attribute and publishes the
 * choice as a 1-based string under input.<group>. Keys step the choice only while this item is
 * hovered. Taps become the same key presses, chosen by the left or right half of the item, unless
 * the pointer moved vertically far enough to count as a drag. update bounces arrowOffset, which
 * draw uses to push the two arrows in and out beside the chosen image.
 */
import app.ads.view.AdElement;
import app.ads.view.Globals;

import app.design.DesignNode;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem implements AdElement  {

	private Image[] images;
	private Image titleImage;
	private Image bottomImage;
	private Image leftArrow, rightArrow;

	private int x;
	private int y;
	private int width;

	private int height;

	private int selectedIndex;
	private int hoverId;
	private String group;
	
	private int arrowOffset;
	private boolean arrowGrowing;

	public final void init( int w, int h, final DesignNode a, final boolean editor ) 
	{
		this.hoverId = Globals.getInt("sys.list.init", 0);
		this.group = Globals.getAttribute( a, "group" );
		this.images = new Image[4];
		this.images[0] = Globals.loadImage( "/" + group + "_1.png", false );
		this.images[1] = Globals.loadImage( "/" + group + "_2.png", false );
		this.images[2] = Globals.loadImage( "/" + group + "_3.png", false );
		this.images[3] = Globals.loadImage( "/" + group + "_4.png", false );
		
		this.titleImage = Globals.loadImage( "/menu_" + group + ".png", false);
		this.bottomImage = Globals.loadImage( "/menu_bottom.png", false );
		
		this.leftArrow =  Globals.loadImage( "/select_left.png", false );
		this.rightArrow =  Globals.loadImage( "/select_right.png", false );
		selectedIndex = 0;
		// The published value is the index plus one, so it starts at 1.
		Globals.setString("input." + group, "" + (selectedIndex + 1), true );
	}

	public final void setBounds( int x1, int y1, int w, int h ) 
	{
		this.x = x1;
		this.y = y1;
		this.width = w;
		this.height = h;
	}

	public final void moveBy( int xd, int yd ) 
	{
		this.x += xd;
		this.y += yd;
	}

	public final void draw( final Graphics g ) 
	{
		g.drawImage( titleImage, this.x , y, Graphics.TOP + Graphics.LEFT);
		g.drawImage( bottomImage, this.x , y + titleImage.getHeight(), Graphics.TOP + Graphics.LEFT);
		
		// The selected image is centred horizontally below the title image, and the arrows sit 4
		// pixels plus arrowOffset outside its edges; e.g. x 0, width 200 and an image 60 wide put
		// the left arrow's right edge at 66 minus the offset.
		g.drawImage( images[selectedIndex], this.x + (width >> 1), y + titleImage.getHeight(), Graphics.TOP + Graphics.HCENTER );
		
		final int w = images[selectedIndex].getWidth( );
		
		g.drawImage( leftArrow, this.x + (width >> 1) - (w >> 1) - 4 - arrowOffset, y + titleImage.getHeight(), Graphics.TOP + Graphics.RIGHT );
		g.drawImage( rightArrow, this.x + (width >> 1) + (w >> 1) + 4  + arrowOffset, y + titleImage.getHeight(), Graphics.TOP + Graphics.LEFT );
	}  
	
	public final void handleKeyPress( int k, int c ) 
	{
		final boolean hover = Globals.getInt("sys.menu.hover", 0) == hoverId; 
		if ( !hover )
		{
			return;
		}
		
		// FIRE steps forward just like RIGHT.
		final boolean right = ( c == Canvas.RIGHT || c == Canvas.FIRE );
		final boolean left = ( c == Canvas.LEFT );
		
		if ( right )
		{
			selectedIndex++;
			// Both directions wrap: from index 3 a right step gives 0 and publishes 1, and from 0
			// a left step gives 3 and publishes 4.
			if ( selectedIndex >= images.length )
			{
				selectedIndex = 0;
			}
			
			Globals.setString("input." + group, "" + (selectedIndex + 1), true );
		}
		if ( left )
		{
			selectedIndex--;
			if ( selectedIndex < 0 )
			{
				selectedIndex = images.length - 1;
			}
			
			Globals.setString("input." + group, "" + (selectedIndex + 1), true );
		}
	}

	public final void handleKeyRelease( int k, int c) 
	{
	}

	public final void onShow( ) 
	{
	}

	public final void onHide( ) {
	}

	public final void setBusy( boolean b ) 
	{
	}

	public final void update( )
	{
		// Offset climbs to 4, then falls back to 0 and turns round again.
		if ( this.arrowGrowing )
		{
			this.arrowOffset += 1;
			if ( this.arrowOffset > 3 ) this.arrowGrowing = false;
		}
		else
		{
			this.arrowOffset -= 1;
			if ( this.arrowOffset <= 0 ) this.arrowGrowing = true;
		}
	}

	private boolean dragging = false;
	private int pressX, pressY;
	
	public final void handlePointerDrag( int x1, int y1 )
	{
		if ( this.pressX == -1 && this.pressY == -1 )
		{
			return;
		}

		// vertical movement beyond this distance counts as dragging
		final int d = 22;
		if ( !dragging )
		{
			int sw = y1 - pressY;
			if ( sw < 0 )
			{
				sw = -sw;
			}
			// Moving more than 22 pixels up or down from the press point sets dragging, which
			// stays set until the next press.
			if ( sw > d )
			{
				dragging = true;
			}
		}
	}

	public final void handlePointerDown( int x1, int y1 ) 
	{
		// -1 marks a press that started outside the strictly bounded area, which makes the drag
		// handler ignore later moves.
		pressX = pressY = -1;
		dragging = false;
		
		if ( x1 > x && x1 < x + width && y1 > y && y1 < y + height )
		{
			pressX = x1;
			pressY = y1;
		}
	}

	public final void handlePointerUp( int x1, int y1 ) 
	{
		if ( this.dragging) return;
		// The horizontal hit range is widened by menuGap on each side, while the vertical range
		// includes the border rows.
		if ( y1 >= y && y1 <= y + height &&
			 x1 >= x - Globals.menuGap( ) && x1 <= x + width + Globals.menuGap( ) )
		{
			if ( x1 < x + (width >> 1 ) )
			{
				Globals.vibrate( 20 );
				// This goes through handleKeyPress, so a tap changes the choice only on the
				// hovered item.
				handleKeyPress( Canvas.KEY_NUM4, Canvas.LEFT );
			}
			else 
			{
				Globals.vibrate( 20 );
				handleKeyPress( Canvas.KEY_NUM6, Canvas.RIGHT );
			}
		}
	}
}
