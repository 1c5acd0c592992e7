/*
 * Menu element that draws a centred icon and, when activated, opens a URL read from Globals. init
 * chooses one of two icon and URL pairs from the design node's mode attribute and a stored
 * connected flag. It also records the list index current at creation, so hover can later be tested
 * against sys.menu.hover. A fire key while hovered, or a pointer release inside the bounds, both
 * end in press.
 */
import app.ads.view.AdElement;
import app.ads.view.Globals;

import app.design.DesignNode;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FacebookButton  implements AdElement
{
	private int x;
	private int y;
	private int width;

	private int height;

	private Image icon;
	private String url;

	/**
	 * Index this element holds in the menu; it counts as hovered only while sys.menu.hover equals
	 * it.
	 */
	private int hoverIndex;

	private boolean fill;

	private boolean showConnect;

	private int pulse;

	private boolean pulseUp;

	public final void init( int w, int h, final DesignNode a, final boolean editor ) 
	{
		this.fill = false;
		this.hoverIndex = Globals.getInt("sys.list.init", 0);
		String v = null;
		if ( ( v = Globals.getAttribute( a, "mode") ) != null )
		{
			// Connect mode applies only while the stored connected flag does not contain true;
			// otherwise the plain icon and URL are used.
			if ( v.indexOf("connect") > - 1 )
			{
				this.showConnect = true;
				if ( Globals.getString("bravo.facebook.connected", "false").indexOf("true") > -1 )
				{
					this.showConnect = false;
				}
			}
			else
			{
				this.showConnect = false;
			}
		}
		else
		{
			this.showConnect = false;
		}
		
		if ( this.showConnect )
		{
			icon = Globals.loadImage("/facebook_connect.png", false);
			url = Globals.getString("bravo.facebook.connect.url");
		}
		else
		{
			icon = Globals.loadImage("/facebook.png", false);
			url = Globals.getString("bravo.facebook.url");
		}
		
		if ( ( v = Globals.getAttribute( a, "fill") ) != null && v.indexOf("true") > -1 )
		{
			this.fill = true;
		}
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
		if ( this.fill )
		{
			g.setColor( 0x00ededed );
			g.fillRect( x, y, this.width, this.height );
		}
		
		// Centre anchors put the icon's midpoint at the middle of the bounds, e.g. bounds
		// 0,0,80,40 place it at 40,20.
		g.drawImage( icon, x + width / 2, y + height / 2, Graphics.HCENTER + Graphics.VCENTER );
				
		// The hint is suppressed while text input is non-empty.
		if ( isHovered() && Globals.inputText( ).length() == 0 )
		{
			if ( this.showConnect )
			{
				Globals.showHint("Connect", false);
			}
			else
			{
				Globals.showHint("Facebook", false);
			}
		}
	}  
	
	private boolean isHovered( )
	{
		return ( Globals.getInt("sys.menu.hover", 0) == hoverIndex );
	}

	public final void handleKeyPress( int k, int c ) 
	{
		if ( !isHovered() )
		{
			return;
		}
		if ( k == Globals.KEY_FIRE || c == Canvas.FIRE )
		{
			press( );
		}
	}

	public final void handleKeyRelease( int k, int c ) 
	{
	}
	
	private void press( )
	{
		Globals.openUrl(url);
	}

	public final void onShow( )
	{
	}

	public final void onHide( )
	{
	}

	public final void setBusy( boolean b ) 
	{
	}

	/**
	 * Bounces pulse between 0 and 4: it rises to 4, then falls back to 0 and turns round; the
	 * first call from 0 steps to -1 first.
	 */
	public final void update( ) 
	{
		if ( pulseUp )
		{
			pulse++;
			if ( pulse > 3 ) pulseUp = false;
		}
		else
		{
			pulse--;
			if ( pulse <= 0 ) pulseUp = true;
		}
	}

	public final void handlePointerDrag( int x1, int y1 ) 
	{
	}

	public final void handlePointerDown( int x1, int y1 )
	{
	}

	public final void handlePointerUp( int x1, int y1 )
	{
		// Strict comparisons exclude the border pixels of the bounds.
		if ( x1 > x && y1 > y && x1 < x + width && y1 < y + height )
		{
			Globals.vibrate( 20 );
			press( );
		}
	}

}
