package app.audio;

import app.ads.view.Globals;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound player.
 */
public final class SoundPlayer {
	/** The volume. */
	private static int volume;
	
	/** The player index. */
	private static int playerIndex;
	
	/** The max players. */
	private static int maxPlayers;
	
	/** The players. */
	private static Player[] players;
	
	/** The sound names. */
	private static String[] soundNames;
	
	/** The last sound. */
	private static String lastSound;
	
	static {
		SoundPlayer.volume = 50;
		SoundPlayer.playerIndex = 0;
		SoundPlayer.maxPlayers = 3;
		SoundPlayer.players = new Player[3];
		SoundPlayer.soundNames = new String[SoundPlayer.maxPlayers];
		SoundPlayer.lastSound = "";
	}
	
	/**
	 * Load sound.
	 * 
	 * @param name
	 *            the name
	 */
	public static void loadSound(final String name) {
		// loadSound does not look for a slot already holding name; playSound checks findSoundIndex
		// before calling it.
		int insIndex = -1;
		try {
			String key;
			if ((key = Globals.getString(name)) == null) {
				// no resource defined for this sound
				return;
			}
			for (int i = 0; i < SoundPlayer.players.length; ++i) {
				if (SoundPlayer.players[i] == null) {
					insIndex = i;
					break;
				}
			}
			// All slots are full: the oldest sound in slot 0 is released, the rest shift left, and
			// the new sound goes into the last slot.
			if (insIndex == -1) {
				System.out.println("POP SOUND");
				// MAX number of sound is exceeded
				// pop first sound
				// destroy first sound
				if (SoundPlayer.players[0] != null) {
					try {
						SoundPlayer.players[0].stop();
					} catch (Exception ex) {
					}
					try {
						SoundPlayer.players[0].deallocate();
					} catch (Exception ex) {
					}
					try {
						SoundPlayer.players[0].close();
					} catch (Exception ex) {
					}

					// PUSH everything to left
					for (int i = 1; i < SoundPlayer.players.length; ++i) {
						SoundPlayer.players[i - 1] = SoundPlayer.players[i];
						SoundPlayer.soundNames[i - 1] = SoundPlayer.soundNames[i];
					}
					// NULLIFY last sound
					SoundPlayer.players[SoundPlayer.players.length - 1] = null;
					SoundPlayer.soundNames[SoundPlayer.players.length - 1] = null;

				}
				insIndex = SoundPlayer.players.length - 1;
			}
			// load sound to index
			System.out.println("LOADING SOUND: " + insIndex);
			SoundPlayer.players[insIndex] = Manager.createPlayer(Globals.midlet.getClass().getResourceAsStream(
					key), "audio/midi");
			SoundPlayer.players[insIndex].realize();
			// SET VOLUME
			if (SoundPlayer.volume != 100) {
				final VolumeControl vc = (VolumeControl) SoundPlayer.players[insIndex]
						.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(SoundPlayer.volume);
				}
			}
			try {
				SoundPlayer.players[insIndex].prefetch();
			} catch (Exception ex) {
			}
			// The name is stored only after the player is created and realized; any failure before
			// that clears the slot.
			SoundPlayer.soundNames[insIndex] = name;
		} catch (Exception e) {
			// SET NULL
			SoundPlayer.players[insIndex] = null;
			SoundPlayer.soundNames[insIndex] = null;
		}
	}
	
	public static void stopAll() {
		if (SoundPlayer.players == null) {
			return;
		}
		for (int i = 0; i < SoundPlayer.players.length; ++i) {
			if (SoundPlayer.players[i] != null) {
				try {
					SoundPlayer.players[i].stop();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Play sound.
	 * 
	 * @param name
	 *            the name
	 * @param loop
	 *            the loop
	 */
	public static void playSound(final String name, final boolean loop) {
		if(Globals.isMuted() || !Globals.isSoundOn()) {
			return;
		}
		// Only one sound plays at a time: every call stops all players first, even when it then
		// returns without playing.
		SoundPlayer.stopAll();
		
		// if sound is not loaded, load it
		if (Globals.getString(name) == null) {
			return;
		}
		boolean searchAgain=true;
		if (SoundPlayer.findSoundIndex(name) == -1) {
			searchAgain=false;
			SoundPlayer.loadSound(name);
		}
		// rewind an already loaded sound unless it is the last one
		boolean continued=false;
		if(searchAgain){
			// A freshly created player already starts at the beginning, so only a reused player is
			// a candidate for rewinding.
			continued=name.compareTo(SoundPlayer.lastSound)!=0;
		}
		int index;
		if ((index = SoundPlayer.findSoundIndex(name)) > -1) {
			try {
				// Checked again after loading, which may block, so a mute made in between still
				// prevents playback.
				if( Globals.isMuted() || !Globals.isSoundOn()){
					return;
				}
				System.out.println("PLAYING SOUND: "+index);
				// A loop count of -1 repeats until stopped; 1 plays once.
				if(loop){
					SoundPlayer.players[index].setLoopCount(-1);
				}
				else
					SoundPlayer.players[index].setLoopCount(1);
				try{
					if(continued)
						SoundPlayer.players[index].setMediaTime(0L);
				}catch(Exception ex){
				}
				SoundPlayer.players[index].start();
			} catch (Exception e) {
				
			}
			
		}
	}
	
	/**
	 * Find sound index.
	 * 
	 * @param name
	 *            the name
	 * @return the int
	 */
	private static int findSoundIndex(final String name) {
		// Names match exactly; a null name matches nothing.
		if (name == null) {
			return -1;
		}
		for (int i = 0; i < SoundPlayer.soundNames.length; ++i) {
			if (SoundPlayer.soundNames[i] != null) {
				if (SoundPlayer.soundNames[i].compareTo(name) == 0) {
					return i;
				}
			}
		}
		return -1;
	}
}
