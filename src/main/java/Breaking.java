/*
 * MIDlet entry point: the constructor publishes this object for quitGame, and each startApp
 * creates a new MusicPlayer but builds the GameCanvas only on the first start.
 */
import javax.microedition.midlet.MIDlet;

public final class Breaking extends MIDlet
{
	//-----------------------------------
	
	public static Breaking 	instance;
	public static GameCanvas	engine = null;
		
	//-----------------------------------
	
	public Breaking() 
	{
		instance = this;
	}

	//-----------------------------------	

	public final void destroyApp(boolean unconditional) 
	{
	}
	
	//-----------------------------------

	public final void startApp() 
	{
		new MusicPlayer();
		// A resume after pauseApp keeps the existing engine.
		if (engine == null) engine = new GameCanvas();
	}
	
	//-----------------------------------
	
	public final void pauseApp() 
	{
	}
	
	//-----------------------------------
	
	public static final void quitGame() 
	{
		instance.notifyDestroyed();
	}
	
	//-----------------------------------
}
