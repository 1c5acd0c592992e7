/*
 * Application entry that extends Globals to plug in its own menu, button and game elements, to
 * compute screen-relative size keys, to persist the nickname and to reroute view changes through
 * an ad or purchase view. Setting keys in Globals are the shared state. setupSizes fills the size,
 * nickname and ad keys. onViewChange reads them to decide which view actually opens, and
 * onSettingChanged writes and saves them before handing over to the base class.
 */
import app.ads.view.AdElement;
import app.ads.view.AdView;
import app.ads.view.Globals;
import app.ads.view.ScreenBase;
import app.ads.view.TextInput;
import app.game.Game;
import app.game2.LevelResultScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends Globals 
{
	/**
	 * View id held back while the ad view is shown; NONE when no view is waiting.
	 */
	private int pendingView = NONE;

	/**
	 * id is the requested view and index is compared with the game view; view is what finally goes
	 * to the base class, possibly replaced below.
	 */
	protected final void onViewChange( final int id, final int index )
	{
		int view = id;
		// Entering the highscore update view clears the score and hash and stores the current game
		// group, so the view starts from empty fields.
		if ( id == getInt("view.update-highscore", 0) )
		{
			setString("hs.group", Game.group + "", true );
			setString("hs.score", "", true );
			setString("hs.hash", "", true );
			
			setString("dyn.view.update-highscore", getString("view.update-highscore"), true );
		}
				
		if ( id == getInt("view.submit-highscore", 0) )
		{
			Game.saveChecksum();
			setString("dyn.view.update-highscore", getString( "view.update-highscore"), true);
		}
		
		// With ads enabled but the adson flag empty, the first switch whose index is the game view
		// is redirected to the askbuy view and adson is set, so this redirect is not repeated
		// while the flag stays set.
		if ( adsEnabled( ) && getString( "adson", "" ).length() == 0 )
		{
			if ( index == getInt( "view.game", 0 ) )
			{
				setString( "adsoff", "", true );
				setString( "adson", "true", true );
				setString( "dyn.view-askbuy", getString( "view.askbuy"), true);
				
				view = getInt( "view.askbuy", 0 );
			}
		}
		else if ( getString("adson", "").length() > 0 )
		{
			// the ad view is shown first, the remembered view follows on the next change
			if ( pendingView != NONE )
			{
				view = pendingView;
				pendingView = NONE;
				if ( !AdView.isAvailable() )
				{
					setLeftSoftKeyView( fallbackView );
				}
			} 
			else
			{
				pendingView = NONE;
				// Only a switch to the crack.main view is intercepted: it is remembered and the ad
				// view opens instead.
				if ( id == getInt("view.crack.main", 0) )
				{
					pendingView = id;
				}
				
				if ( pendingView != NONE )
				{
					view = getInt( "view.ad", 0 );
				}
			}
		}
		
		super.onViewChange( view, index );
	}
	
	public final AdElement createView( final String name )
	{
		AdElement v = null;
		if ( name.compareTo("app.menu-item") == 0 )
		{
			v = new MenuItem();
		}
		else if ( name.compareTo("app.menu-bg") == 0 )
		{
			v = new MenuBackground();
		}
		else if ( name.compareTo("pharo.ex.textinput") == 0 )
		{
			v = new TextInput();
		}
		else if ( name.compareTo("app.result") == 0 )
		{
			v = new Game();
		}
		else if ( name.compareTo("app.game") == 0 )
		{
			v = new Game();
		}
		else if ( name.compareTo("app.facebook") == 0 )
		{
			v = new FacebookButton();
		}
		else if ( name.compareTo("pharo.ad") == 0 )
		{
			v = new AdView();
		}
		else
		{
			v = super.createView( name );
		}
		
		// Names unknown to both this class and the base class fall back to a LevelResultScreen, so
		// null is never returned.
		if ( v == null ) 
		{
			v = new LevelResultScreen();
		}
		
		return v;
	}
	
	public final void setupSizes( )
	{
		super.setupSizes( );
		final int w = screenWidth;
		final int h = screenHeight;
		// Percent keys in steps of ten use integer division, e.g. a width of 240 gives szw-50 =
		// 120 and szw-10 = 24.
		for ( int i = 10; i <= 100; i += 10 )
		{
			setString( "szw-" + i, "" + (w * i / 100), false );
		}
		for ( int i = 10; i <= 100; i += 10 )
		{
			setString( "szh-" + i, "" + (h * i / 100), false );
		}
		setString( "sz-full-h", "" + fullHeight, false);
		
		final Image header = loadImage("/top_header.png", true);
		setString( "sz-header-w", "" + header.getWidth(), false);
		setString( "sz-header-h", "" + header.getHeight(), false);
		// Later keys read earlier ones through getInt, so this order matters: body width is the
		// screen width minus twice the 4-pixel margin, e.g. 240 becomes 232.
		setString( "sz-body-x", "4", false);
		setString( "sz-body-w", "" + (screenWidth - (getInt("sz-body-x", 0) << 1)), false);
		setString( "sz-body-y", "" + (header.getHeight() + 1), false);
		setString( "sz-body-h", "" + (screenHeight - getInt("sz-body-y", 0) - 1), false );
		
		setString( "sz-menu-y", "" + (header.getHeight() + menuGap()), false);
		final Image menu = loadImage("/menu_bg.png", true);
		setString( "sz-menu-x", "" + (screenWidth / 2 - menu.getWidth() / 2), false);
		setString( "sz-menu-w", "" + menu.getWidth(), false );
		setString( "sz-menu-h", "" + menu.getHeight(), false );
		setString( "sz-menubottom", "" + (getInt("sz-menu-h", 0) - 2), false );		
		setString( "sz-menufull-h", "" + (screenHeight - getInt("sz-menu-y", 0) - menuGap()), false );		
		
		setString( "sz-menumain-y", "" + menuGap( ), false );
		setString( "sz-menumainfull-h", "" + (screenHeight - getInt("sz-menumain-y", 0) - menuGap()), false );
		
		setString( "sz-ad-x", "0", false );
		setString( "sz-ad-h", "" + loadImage("/menu_bg.png", false).getHeight( ), false );
		setString( "sz-ad-w", "" + screenWidth, false );
		// The ad strip sits at the bottom of the screen and is one menu-background image tall.
		setString( "sz-ad-y", "" + (getInt("szh-100", 0) - getInt("sz-ad-h", 0)), false );
		
		setString( "sz-hs-h", "" + (getInt("sz-body-h", 0) - getInt("sz-ad-h", 0)), false );
		
		byte[] settings = loadBytes( storeName + "_sett", 1 );
		// With no stored settings, start with an empty nickname and write it so the record exists
		// next time; a read error keeps whatever nickname was already set.
		if ( settings == null )
		{
			setString("hs.nickname", "", false);
			saveSettings( );
		}
		else
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( settings );
			DataInputStream dis = new DataInputStream( bais );
			try
			{
				setString("hs.nickname", dis.readUTF(), false);
			}
			catch ( Exception ex )
			{
			}
		}
		
		setString("promo.url", promoUrl, true);
		
		// adson is set here, so onViewChange takes its pending-view branch rather than the askbuy
		// redirect while the flag stays non-empty.
		setString( "adson", "true", true );
		setString( "dyn.view-askbuy", getString( "view.crack.main"), true);
		
		AdView.startDefault( );
	}

	private static String promoUrl = "http://games.example/mobi/?mid=ovi&am_src_prv=ovi&am_src_cmp=crack&am_src_adv=bubble&app=crack&content=bubble";
	
	protected final void onSettingChanged( final String key, final String v )
	{
		if ( key.compareTo( "sys.vibration" ) == 0 )
		{
			Globals.setString( key, v, false );
			saveSettings();
			
			// Turning vibration on also gives a one-second vibration; item-select is 1 for on and
			// 2 for any other value.
			if ( v.compareTo("on") == 0 )
			{
				setString("vibration.item-select", "1", false);
				vibrate(1000);
			}
			else
			{
				setString("vibration.item-select", "2", false);
			}
		}
		else if ( key.compareTo( "sys.sound" ) == 0 )
		{
			Globals.setString( key, v, false );
			saveSettings();
			if ( v.compareTo("on") == 0 )
			{
				setString("sound.item-select", "1", false);
			}
			else
			{
				setString("sound.item-select", "2", false);
			}
		}
		else if ( key.compareTo( "hs.nickname" ) == 0 )
		{
			Globals.setString( key, v, false );
			saveSettings();
		}
		
		super.onSettingChanged( key, v );
	}
	
	/**
	 * Only the nickname is written, as one UTF string, matching the single readUTF in setupSizes;
	 * write failures are ignored.
	 */
	private static void saveSettings( )
	{
		Globals.flushSettings();
		ByteArrayOutputStream baos = new ByteArrayOutputStream( );
		DataOutputStream dos = new DataOutputStream( baos );
		try
		{			
			dos.writeUTF( getString( "hs.nickname", "" ) );
			
			saveBytes( storeName + "_sett", baos.toByteArray() );
		}
		catch ( Exception ex )
		{
		}
	}
	
	protected final void drawScreen( final Graphics g )
	{
		// On a 320-wide screen at most 240 high, the game view is not drawn until its screen
		// reports ready; the level view is never drawn here.
		if ( screenWidth == 320 && fullHeight <= 240 )
		{
			if ( currentView( ) == getInt( "view.game", 0 ) )
			{
				final ScreenBase s = currentScreen( );
				if ( s != null && !s.isReady( ) )
				{
					return;
				}
			}
		}
		if ( currentView( ) == getInt( "view.level", NONE ) )
		{
			return;
		}
		
		super.drawScreen( g );
	}

}
