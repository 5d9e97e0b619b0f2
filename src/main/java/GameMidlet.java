import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet
{
    public static GameScreen gameScreen;
    public static boolean playSound = false;
    public static final boolean DEBUG = false;
    
    public GameMidlet()
    {
    	gameScreen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.init();
    }

    public void startApp() throws MIDletStateChangeException
    {
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    	GameScreen.running = false;
    }
    
    //RMS
    //---------------------------------------------------------
    public static void save()
    {
    	// Field order here must match load() exactly, including the password written both before
    	// and after the high score table.
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	DataOutputStream os = new DataOutputStream(stream);
    	
    	// A write failure is ignored, and whatever was written before it is still stored below.
    	try
    	{
    		os.writeUTF(GameScreen.playerName);
    		os.writeBoolean(playSound);
    		os.writeBoolean(GameScreen.showTutorial);
    		os.writeBoolean(GameScreen.showIntro);
    		os.writeInt(GameScreen.score);
    		os.writeInt(GameScreen.lives);
    		os.writeInt(GameScreen.level);
    		os.writeInt(GameScreen.stage);
    		os.writeUTF(GameScreen.password);
    		
    		//high scores
    		for (int i = 0; i < 10; i++)
    		{
    			os.writeUTF(GameScreen.names[i]);
    			os.writeInt(GameScreen.scores[i]);
    		}
    		
    		os.writeUTF(GameScreen.currentLevel);
    		os.writeBoolean(GameScreen.helpShown);
    		os.writeInt(GameScreen.coins);
    		os.writeBoolean(GameScreen.paused);
    		os.writeUTF(GameScreen.password);
    	}
    	catch (IOException e) { }
    	
    	try
    	{
    		RecordStore rs = RecordStore.openRecordStore("Stella", true);   
    		
    		// delete the last added record
    		if (rs.getNumRecords()!= 0)
    			rs.deleteRecord(rs.getNextRecordID() - 1);   
    		
    		byte b[] = stream.toByteArray();    		    		
    		rs.addRecord(b, 0, b.length);
    		rs.closeRecordStore();    		
    		os.close();
    		stream.close();
    	}
    	catch (Exception e) { }
    }
    
    /**
     * Returns false when the store cannot be opened or the data cannot be read. Fields read before
     * a failure keep their new values.
     */
    public static boolean load()
    {
    	byte[] bytes = null;
    	DataInputStream is;
    	ByteArrayInputStream stream;
    	
    	try
    	{
    		RecordStore rs = RecordStore.openRecordStore("Stella", true);
    		   		
    		//read top 1
    		if (rs.getNumRecords() != 0)
    		{
    			// With the newest record replaced on each save, the newest ID is the latest save.
    			bytes = rs.getRecord(rs.getNextRecordID() - 1);
    		}    		
    		
    		rs.closeRecordStore();
    	}
    	catch (Exception e) { return false; }
    	
    	try
    	{
    		stream = new ByteArrayInputStream(bytes);
    		is = new DataInputStream(stream);
    		
    		GameScreen.playerName = is.readUTF();
    		// the stored sound and tutorial flags are skipped
    		is.readBoolean();
    		is.readBoolean();
    		GameScreen.showIntro = is.readBoolean();
    		GameScreen.score = is.readInt();
    		GameScreen.lives = is.readInt();
    		GameScreen.level = is.readInt();
    		GameScreen.stage = is.readInt();
    		GameScreen.password = is.readUTF();
    		
    		//high scores
    		for (int i = 0; i < 10; i++)
    		{
    			GameScreen.names[i] = is.readUTF();
    			GameScreen.scores[i] = is.readInt();
    		}
    		
    		GameScreen.currentLevel = is.readUTF();
    		GameScreen.helpShown = is.readBoolean();
    		GameScreen.coins = is.readInt();
    		GameScreen.paused = is.readBoolean();
    		// This second password read overwrites the first, mirroring the two writes in save().
    		GameScreen.password = is.readUTF();
    	}
    	catch (Exception e) { return false; }
    	
    	return true;    	
    }       
}
