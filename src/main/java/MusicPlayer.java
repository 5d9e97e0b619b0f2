/*
 * Plays one MIDI resource at a time through a single shared Player. setMidlet must run before
 * playTrack, because the resource is loaded through the midlet's class.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {   
    public static GameMidlet midlet;    
    public static Player player;
    
    public static void setMidlet(GameMidlet midlet)
    {    	
       MusicPlayer.midlet = midlet;
    }

    public static void playTrack(int index)
    {
    	try
    	{
    		if (GameMidlet.playSound)
    		{
    			// Any current track is released before the new one starts, and nothing plays while
    			// sound is off.
    			stopTrack();
    			
    			if (index <= 9)
    			{
		            player = Manager.createPlayer(midlet.getClass().getResourceAsStream(index + ".mid"), "audio/midi");
		            player.realize();
		            
		            // Track 0 is set to play 254 times, and other tracks play once.
		            if (index == 0)
		            	player.setLoopCount(254);
		            
		            player.start();
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		// couldnt play music for some reason
    	}
    }

    public static void stopTrack()
    {
    	try
    	{
    		if (player != null)
    		{
	            player.stop();
	            player.deallocate();
	            player.close();
	            
	            // Clearing the field lets the next call skip the release.
	            player = null;
    		}
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
}
