/*
 * Creates the game canvas, shows it, and starts its thread on the first startApp only. destroyApp
 * stops the loop by clearing RacingCanvas.running. save and load turn RacingCanvas's static state
 * into one record store record and back. Both write and read the fields in one fixed order, so a
 * change to either method must be made to both.
 */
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
    public static RacingCanvas gameScreen;
    public static boolean playSound = false;
    public static final boolean DEBUG = false;
    private boolean started = false;
    
    public GameMidlet()
    {
    	gameScreen = new RacingCanvas(this);
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void startApp() throws MIDletStateChangeException
    {
    	// the phone calls this again when it resumes the MIDlet; the game loop starts only the first time
    	if (!started)
    	{
    		started = true;
    		gameScreen.startGameThread();
    	}
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    	RacingCanvas.running = false;
    }
    
    //RMS
    //---------------------------------------------------------
    public static void save()
    {
    	// IOExceptions while writing are ignored, so a failed write stores whatever bytes were
    	// written.
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	DataOutputStream os = new DataOutputStream(stream);
    	
    	try
    	{
    		os.writeUTF(RacingCanvas.playerName);
    		os.writeBoolean(playSound);
    		os.writeBoolean(RacingCanvas.isFirstRun);
    		os.writeBoolean(RacingCanvas.showTitleIntro);
    		os.writeInt(RacingCanvas.score);
    		os.writeInt(RacingCanvas.lives);
    		os.writeInt(RacingCanvas.level);
    		os.writeInt(RacingCanvas.stage);
    		// The password is written here and again at the end, and load reads both copies and
    		// keeps the second.
    		os.writeUTF(RacingCanvas.password);
    		
    		//high scores
    		for (int i = 0; i < 10; i++)
    		{
    			os.writeUTF(RacingCanvas.highScoreRecords[i]);
    			os.writeInt(RacingCanvas.highScores[i]);
    		}
    		
    		os.writeUTF(RacingCanvas.currentLevel);
    		os.writeBoolean(RacingCanvas.helpShown);
    		os.writeInt(RacingCanvas.coins);
    		os.writeBoolean(RacingCanvas.paused);
    		os.writeUTF(RacingCanvas.password);
    	}
    	catch (IOException e) { }
    	
    	RecordStore rs = null;
    	try
    	{
    		rs = RecordStore.openRecordStore("Stella", true);   
    		// Before the add, next ID minus one is the ID of the newest record.
    		int last = rs.getNextRecordID() - 1;
    		
    		byte b[] = stream.toByteArray();    		    		
    		rs.addRecord(b, 0, b.length);
    		
    		// delete the last added record once the new one is stored
    		if (rs.getNumRecords() > 1)
    			rs.deleteRecord(last);   
    		os.close();
    		stream.close();
    	}
    	catch (Exception e) { }
    	finally
    	{
    		// rs stays null if opening failed, and the catch absorbs what the close call then
    		// throws.
    		try { rs.closeRecordStore(); } catch (Exception e) { }
    	}
    }
    
    /**
     * Returns false when the store cannot be read or the record is short. On an empty store bytes
     * stays null, building the stream fails, and the method returns false.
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
    			// save keeps a single record, so the newest ID is taken to be the saved state.
    			bytes = rs.getRecord(rs.getNextRecordID() - 1);
    		}    		
    		
    		rs.closeRecordStore();
    	}
    	catch (Exception e) { return false; }
    	
    	try
    	{
    		stream = new ByteArrayInputStream(bytes);
    		is = new DataInputStream(stream);
    		
    		RacingCanvas.playerName = is.readUTF();
    		// the stored sound and tutorial flags are skipped
    		is.readBoolean();
    		is.readBoolean();
    		// The flag is read into showTitleIntro, but the first run flag before it is skipped.
    		RacingCanvas.showTitleIntro = is.readBoolean();
    		RacingCanvas.score = is.readInt();
    		RacingCanvas.lives = is.readInt();
    		RacingCanvas.level = is.readInt();
    		RacingCanvas.stage = is.readInt();
    		RacingCanvas.password = is.readUTF();
    		
    		//high scores
    		for (int i = 0; i < 10; i++)
    		{
    			RacingCanvas.highScoreRecords[i] = is.readUTF();
    			RacingCanvas.highScores[i] = is.readInt();
    		}
    		
    		RacingCanvas.currentLevel = is.readUTF();
    		RacingCanvas.helpShown = is.readBoolean();
    		RacingCanvas.coins = is.readInt();
    		RacingCanvas.paused = is.readBoolean();
    		RacingCanvas.password = is.readUTF();
    	}
    	catch (Exception e) { return false; }
    	
    	return true;    	
    }       
}
