/*
 * Plays game sounds through two Mobile Media API players, one for music and one for effects, each
 * started from a short background thread. playTrack records the track id and starts a thread that,
 * holding syncLock, rebuilds the matching player through playMusic or playEffect, sets its loop
 * count and starts it. stopMusic takes the same lock. openSound picks the data source: preloaded
 * byte arrays for weapon, enemy and boom sounds, or a resource otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final public class ScreenManager 
{
	//----------------------------------
	
	public static Object managerLock = new Object();
	public static PlayerEndListener listener = new PlayerEndListener();
	public static Object syncLock = new Object();
	
	public static Thread playThread = null;
	
	public static int trackId;
	
	public static byte[][] weaponSounds = new byte[8][];
	public static byte[][] enemySounds = new byte[7][];
	
	public static byte[] boomSound;
	
	public static Player musicPlayer;
	public static Player effectPlayer;
	
	//----------------------------------
	
	public static final void playTrack( int track )
	{
		trackId = track;
		// While a previous thread is alive no new one starts; the call only updates trackId, which
		// that thread picks up if it has not read it yet.
		if (playThread != null && playThread.isAlive()) return;
		playThread = new Thread() 
		{
			public final void run() 
			{
				// Track 1 plays even when effects are off; ids not in the switch do nothing.
				if (GameCanvas.effectsOn || trackId == 1) 
				{
					synchronized( syncLock )
					{
						try
						{
							switch( trackId )
							{
								case 1: 
								{
									playMusic( "/sndintro", -1 );
									// A loop count of -1 repeats without end; 1 plays once.
									musicPlayer.setLoopCount( -1 );
									musicPlayer.start();
									break;
								}
								
								case 2: 
								{
									playMusic( "/sndintro", -1 );
									musicPlayer.setLoopCount( -1 );
									musicPlayer.start();
									break;
								}

								case 3: 
								{
									playMusic( "/sndgmcmp", -1 );
									musicPlayer.setLoopCount( -1 );
									musicPlayer.start();
									break;
								}
								
								case 4: 
								{
									playMusic( "/sndgmovr", -1 );
									musicPlayer.setLoopCount( 1 );
									musicPlayer.start();
									break;
								}

								case 10: 
								{
									playEffect( "/sndconsole", -1 );
									effectPlayer.setLoopCount( 1 );
									effectPlayer.start();
									break;
								}
								case 20: 
								{
									playEffect( "/sndboom", -1 );
									effectPlayer.setLoopCount( 1 );
									effectPlayer.start();
									break;
								}
							}
						}
						catch(Exception exc){}
					}
				}
			}
		};
		playThread.start();
	}
	
	//----------------------------------

	public static final void stopMusic()
	{
		synchronized( syncLock )
		{
			try 
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
			}
			catch(Exception exc){}
		}
	}

	//----------------------------------

	public static final void loadBoomSound()
	{
		// The boom sound is served from memory by openSound, so it is read once at the start.
		try
		{
			// Any class will do for getResourceAsStream here because the name starts with '/'.
			InputStream in = managerLock.getClass().getResourceAsStream( "/sndboom" );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read;
			while( (read = in.read()) != -1 ) out.write( read );
			in.close();
			boomSound = out.toByteArray();
		}
		catch( Exception exc ) {}
	}

	//----------------------------------

	public static final InputStream openSound( String name, int index )
	{
		InputStream in = null;
		// These names are served from memory: weaponSounds, enemySounds and boomSound must be
		// filled before their sound plays, and index selects within the arrays.
		if( name.equals("/sndwpn") )
		{
			in = new ByteArrayInputStream( weaponSounds[index] );
 		}
		else if( name.equals("/sndenm") )
		{
			in = new ByteArrayInputStream( enemySounds[index] );
 		}
		else if( name.equals("/sndboom") )
		{
			in = new ByteArrayInputStream( boomSound );
 		}
		else 
		{
			// Other names get the index appended unless it is -1: a name /snd with index 2 opens
			// /snd2.
			if( index!=-1 ) name += index;
			in = managerLock.getClass().getResourceAsStream( name );
 		}
 		return in;
	}
	
	//----------------------------------

	public static final void playMusic( String name, int index )
	{
		// Errors while tearing down the old player are ignored, so a new one is still built.
		try 
		{
			if (musicPlayer != null) 
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
			}
		}
		catch(Exception exc){}
		 
		try 
		{
			musicPlayer = Manager.createPlayer( openSound( name, index ), "audio/midi" );
		    musicPlayer.realize();
		}
		catch( Exception exc ) 
		{
		}
	}
	
	//----------------------------------
	
	public static final void playEffect( String name, int index )
	{
		try 
		{
			if (effectPlayer != null) 
			{
				effectPlayer.stop();
				effectPlayer.deallocate();
				effectPlayer.close();
			}
		}
		catch(Exception exc){}
		 
		try 
		{
			effectPlayer = Manager.createPlayer( openSound( name, index ), "audio/midi" );
		    effectPlayer.realize();
		    // Only effect players get the shared PlayerEndListener.
		    if (effectPlayer != null) effectPlayer.addPlayerListener( listener );
		}
		catch( Exception exc ) 
		{
		}
	}
	//----------------------------------
}
