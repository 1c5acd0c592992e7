/*
 * Static menu background that draws one image at its top-left position and ignores size and input.
 */
import app.ads.view.AdElement;
import app.ads.view.Globals;

import app.design.DesignNode;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuBackground implements AdElement  {

	private Image backgroundOn;
	private Image background;
	private int x;
	private int y;
	
	/**
	 * List index captured at init, the same way the other menu elements take it, for comparison
	 * with sys.menu.hover.
	 */
	private int hoverId;

	public final void init( int w, int h, final DesignNode a, final boolean editor ) 
	{
		this.hoverId = Globals.getInt("sys.list.init", 0);
		
		this.background = Globals.loadImage("/menu_bg.png", false);
		this.backgroundOn = Globals.loadImage("/menu_bg_on.png", false);
	}

	public final void setBounds( int x1, int y1, int w, int h) 
	{
		this.x = x1;
		this.y = y1;
	}

	public final void moveBy( int xd, int yd ) 
	{
		this.x += xd;
		this.y += yd;
	}

	public final void draw( final Graphics g ) {
		
		// Top-left anchoring draws the image at its natural size; the width and height passed to
		// setBounds are not stored.
		g.drawImage( background, this.x, this.y, Graphics.TOP + Graphics.LEFT);
		
		if ( Globals.getInt( "sys.menu.hover", 0) == hoverId )
		{
			
		}
	}
	
	public final void handleKeyPress( int k, int c ) 
	{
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
	}

	public final void handlePointerDrag( int x1, int y1 )
	{
	}

	public final void handlePointerDown( int x1, int y1 ) 
	{
	}

	public final void handlePointerUp( int x1, int y1 ) 
	{
	}
}
