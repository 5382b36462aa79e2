/*
 * Wraps one Mobile Media API player for the MIDI resource /melody.mid. playMelody starts it only
 * while music is on and shouldPlay is set, then clears shouldPlay, so repeated calls do nothing
 * until rearm, or an end of media with looping set, arms it again. Each start releases the
 * previous player before building a new one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final public class MusicPlayer implements PlayerListener
{
	//-----------------------------------

	private static MusicPlayer instance;
	private Player player = null;
	
	public boolean shouldPlay = true;
	public static boolean looping = false;

	//-----------------------------------	
	
	public MusicPlayer() 
	{ 
		// Each construction replaces the instance that getInstance returns.
		instance = this;
	}
	
	//-----------------------------------
	
	public final static MusicPlayer getInstance()
	{
		return instance;
	}
	
	//-----------------------------------
	
	private final void startMelody(  String name, String format )
	{
		releasePlayer();
		createPlayer( name, format );
		
		if( player != null ) startPlayback();
	}
	
	//-----------------------------------
	
	private final void startPlayback()
	{
		try
		{
			player.start();
		}
		catch( Exception exc )
		{
		}
	}
	
	//-----------------------------------
	
	public final void releasePlayer()
	{
		if( player == null ) return;
		
		try
		{
			player.stop();
		}
		catch( Exception exc )
		{
		}

		// Errors from stop are ignored, so the player is still deallocated, closed and dropped.
		player.deallocate();
		player.close();
		player = null;
	}
	
	//-----------------------------------
	
	private final void createPlayer( String name, String format )
	{
		try 
		{ 
			player = Manager.createPlayer( getClass().getResourceAsStream(name), format );
		} 
		catch( Exception exc ) 
		{ 
			player = null;
			return; 		
		}
	
		try
		{
			player.addPlayerListener( this );
			// Realize, then prefetch; a failure at either step closes the player and leaves it
			// null, which startMelody checks before starting.
			player.realize();
		}
		catch( Exception exc )
		{
			player.deallocate();
			player.close();
			player = null;
			return;
		}
	
		try
		{
			player.prefetch();
		}
		catch( Exception exc )
		{
			player.deallocate();
			player.close();
		 	player = null;
			return;
		 }		
	}
	
	//-----------------------------------
	
	public final void playMelody()
	{
		if (!GameCanvas.musicOn) return;
		
		try
		{
			if( shouldPlay == true )
			{									
				startMelody( "/melody.mid", "audio/midi" );
				shouldPlay = false;
			}
		}
		catch( Exception exc )
		{
		}
	}

	//-----------------------------------

	public final void rearm() 
	{
		try
		{
			shouldPlay = true;
	 		releasePlayer();
		}
		catch( Exception exc ) 
		{	
		}
	}

	//-----------------------------------

	public final void playerUpdate( Player player, String event, Object data )
	{
		// On endOfMedia with looping set, shouldPlay is raised so playMelody starts the melody
		// again.
		if( event.equals("endOfMedia") && looping == true )
		{
			shouldPlay = true;
			playMelody();
		}
	}
	
	//-----------------------------------
}
