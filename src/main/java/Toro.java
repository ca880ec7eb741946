import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Toro extends MIDlet implements CommandListener {
	//Display to set our GameCanvas on
	Display display;
	
	//Our GameCanvas for game screens
	GameCanvas canvas;
	
	//Preferences
    byte[] prefBytes = new byte[8];

	protected void destroyApp(boolean unconditional) {
		//Save settings
		savePrefs();
		
		//Free resources
		display.setCurrent(null);
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		System.gc();
		
		//Get display
		display = Display.getDisplay(this);
		
		//A resume after pauseApp keeps the running game
		if (canvas != null) { display.setCurrent(canvas); return; }
		
		//Hook up our canvas
		canvas = new GameCanvas(this);
		
		System.gc();
		
		//Load settings
		loadPrefs();
		
		//Activate game canvas
		display.setCurrent(canvas);		
	}
	
	/**
	 * Command handler; no commands are handled.
	 * @param command The Command event.
	 * @param displayable The Displayable the command came from.
	 */
    public void commandAction(Command command, Displayable displayable) {

    }
    
	/**
	 * Load settings from the record store.
	 */
    public void loadPrefs() {
        try {
        	// The store is created on first run, so a fresh install finds zero records and keeps
        	// the defaults already set on the canvas.
        	RecordStore prefs = RecordStore.openRecordStore("ToroPrefs", true);
        	if (prefs.getNumRecords() != 0) {
	        	// This replaces prefBytes with the stored record, so its length is whatever was
	        	// saved. A record shorter than two bytes throws, and the catch leaves the settings
	        	// unchanged.
	        	prefBytes = prefs.getRecord(1);
	        	canvas.soundEnabled = (prefBytes[0] == 1);
	        	canvas.vibrationEnabled = (prefBytes[1] == 1);
            }
        	// Any failure before this line skips the close and is silently ignored.
        	prefs.closeRecordStore();
        }
        catch (Exception e) {

        }
    }
    /**
	 * Save settings to the record store.
	 */
    public void savePrefs() {
        try {
    		// Only bytes 0 and 1 carry settings. The rest of the 8-byte record stays as loaded or
    		// zero.
    		prefBytes[0] = (byte) (canvas.soundEnabled ? 1 : 0);
    		prefBytes[1] = (byte) (canvas.vibrationEnabled ? 1 : 0);

        	RecordStore prefs = RecordStore.openRecordStore("ToroPrefs", true);
    		// The first addRecord to an empty store gets ID 1, which is the ID that setRecord and
    		// loadPrefs use afterwards.
    		if (prefs.getNumRecords() == 0) prefs.addRecord(prefBytes, 0, prefBytes.length);
    		else prefs.setRecord(1, prefBytes, 0, prefBytes.length);
        	prefs.closeRecordStore();
        }
        catch (Exception e) {

        }
    }
}
