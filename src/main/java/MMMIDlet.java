/*
 * Reads the JAD properties into static flags, builds the game model, level data and screens, and
 * starts the main menu on the shared canvas. The canvas is then switched between screens by
 * numeric id, and a results screen is built from the level and difficulty recorded by setLevel.
 * Optional networking creates a client only when the GPS-P-FLAG property is TRUE, and then logs in
 * or registers, fetches server high scores and submits scores. Local scores are ranked into five
 * "name:score" save slots, and the submitting flag allows one insertion per results visit.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MMMIDlet extends MIDlet implements CommandListener {
	/**
	 * Replaced in the constructor by the MIDlet-Version property.
	 */
	public static String version = "1.1";
	public static boolean soundOn = false;
	public static boolean cheatMode = false;

	public static String legalTextPrefix;
	public static boolean englishOnly = false;
	public static boolean keepLevelImages = true;
	public  GameModel gameData;

	public static final int MAIN_SCREEN = 0;
	public static final int RESULTS_SCREEN = 6;

	public static Image titleImage = null;
	public static Image selectorImage = null;
	public static Image firstLogoImage = null;
	public static Image secondLogoImage = null;
	public static Image thirdLogoImage = null;
	public static Image level0Image = null;
	public static Image level1Image = null;
	public static Image level2Image = null;
	public static Image ballImage = null;
	public static Image marbleImage = null;
	public static Image obstacleImage = null;
	public static Image trapImage = null;
	public static Image digitsImage = null;
	public static Image meterImage = null;

	public Display display;
	public NetworkClient networkClient = null;
	public boolean connected = false;
	public boolean loggedIn = false;
	public String username;

	public boolean showIntro;
	public GameCanvas gameCanvas;
	public BaseScreen currentScreen;
	public MunchersGameScreen mainMenuScreen;
	public LevelScreen levelScreen;

	public int score = 0;
	public int falls = 0;
	public int timeBonus = 0;

	public int level;
	public boolean hardMode;
	public long startTime;

  public boolean submitting=false;
	
	 public MMMIDlet() {
	 	// Read the JAD settings
	 	version = getAppProperty("MIDlet-Version");
	 	soundOn = "ON".equals(this.getAppProperty("Default-Sound"));
	 	// Cheat mode needs both properties set, not just MIDlet-Cheat.
	 	cheatMode = "ON".equals(this.getAppProperty("MIDlet-Cheat"))&&
	 	"TRUE".equals(this.getAppProperty("GPS-T-FLAG"));
	 	// The prefix is trimmed, lower-cased and given an underscore, so a value of " EN " becomes
	 	// "en_".
	 	legalTextPrefix = this.getAppProperty("Legal-Text").trim().toLowerCase()+"_";
	 	englishOnly = "ON".equals(this.getAppProperty("English-Only"));
	 	gameData = new GameModel();
	 	gameData.setVolume(Integer.parseInt(getAppProperty("AUDIO-VOLUME")));
	 	gameData.playMusic(0);
	 	
	 	
	 	display = Display.getDisplay(this);
	 	
	 	// The settings, z-buffers, heights, slopes and starts are all loaded before setLevel(0)
	 	// and before any screen is created.
	 	gameData.loadSettings();
	 	gameData.loadZBuffers();
	 	gameData.loadHeights();
	 	gameData.loadSlopes();
	 	gameData.loadStarts();
	 	gameData.setLevel(0);
	 	levelScreen = new LevelScreen();
	 	gameCanvas = new GameCanvas(this);
	 	mainMenuScreen = new MunchersGameScreen();
		mainMenuScreen.setShowIntro(true);
		currentScreen = mainMenuScreen;
		// The first screen is started directly with startScreen; later screens go through
		// queueScreen in switchScreen.
		currentScreen.attach(gameCanvas);
	 	gameCanvas.startScreen(currentScreen);
  	display.setCurrent(gameCanvas);
	showIntro=true;
  }
	 	
	/**
	 * Ids 0, 5 and RESULTS_SCREEN select a screen, and any other id ends the MIDlet; an option of
	 * -1 leaves the screen's state unchanged.
	 */
	public void switchScreen(int i, int option) {
	  	if(i == RESULTS_SCREEN)
	  		submitting=false;
	  	currentScreen = null; // Tidy up first just in case
	  	switch(i)
	  	{
 	      	case MAIN_SCREEN:
 	      	  	mainMenuScreen.setShowIntro(showIntro);
		      	currentScreen=mainMenuScreen;
		      	
	      	break;
	      	case 5:
	      	    currentScreen=levelScreen;
	      	// Clearing this means the main screen opens without the intro when it is next opened.
	      	showIntro=false;
	      	break;
	      	case RESULTS_SCREEN:
	      		// A new results screen is built on each visit from the fields set by setLevel, so
	      		// setLevel must run first.
	      		currentScreen = new HighScoreScreen(level,hardMode);
	      	break;
 	      	default:
 	      		// Just destroy the application then
				notifyDestroyed();
				return;
  	}
	if(option != -1)
		currentScreen.setState(option);
	currentScreen.attach(gameCanvas);
	gameCanvas.queueScreen(currentScreen);
	}
	
	public void setLevel(int level, boolean hardMode){
		this.level = level;
		this.hardMode = hardMode;
	}
	
	public boolean isConnected(){
		return connected;
	}

	
	/**
	 * Stops the canvas and closes any network client before the MIDlet is destroyed.
	 */
	public void destroyApp(boolean unconditional) {
		gameCanvas.requestExit();
		if( networkClient != null ) {
			networkClient.close();
		}
		notifyDestroyed();
	}
	
	public void pauseApp() {
	}
	
	public void startApp() {
	}

	 public void commandAction(Command c, Displayable s) {}
	 
	 /**
	  * Settings are saved on every quit, whether or not a connection exists.
	  */
	 public void quit() {
		  if( networkClient != null && loggedIn ) {
			  verifyConnection();
		  }
		  
	      gameData.saveSettings();
		  destroyApp(true);
	 }
	 
	 /**
	  * Returns null on success, or when already logged in or not connected, and an error text
	  * otherwise. Server high scores are appended to returnVector and padded to five entries with
	  * "abc:---", so three fetched scores gain two placeholders.
	  */
	 public String loginOrRegister(String name, String password,
			 						Vector returnVector, boolean login ) {
		 Vector highscores = null;
		 int hsCount = 0;
		 if( !loggedIn && connected) {
	         try {
				Hashtable info = networkClient.getUserInfo( name, "MarbleMadness", "1.1" );
				 highscores = (Vector)info.get("hs");
				 if(highscores!=null){
					 if(highscores.size()<1)
						 return "Server Busy"; // If the vector was successfully retrieved it should be bigger than this
					 Enumeration e = highscores.elements();
					 while (e.hasMoreElements()) {
					  returnVector.addElement(e.nextElement());
					  hsCount++;
					}
					// Pad out remainder
					if(hsCount<5)
						for(int i=hsCount;i<5;i++)
							returnVector.addElement("abc:---");
				 }
				
				// The high scores are fetched before the login or registration, so returnVector
				// may already be filled when this step fails.
				if( login ) {
					loggedIn = networkClient.login( name, password );
			        if( !loggedIn )
			        	return "Invalid login";
				} else {
					loggedIn = networkClient.register( name, password );
					if( !loggedIn )
			        	return "Registration Failed";
				}
	            // Set only after a successful login or registration.
	            username = name;
}
	        catch( GameException ge ) {
	        	return ge.getMessage();
	        }  
		 }
		 return null;
	 }
	 
	 public String connect() {
		 // Reset first, so any failure below leaves the client marked as not connected.
		 connected = false;
		try {
			String result;
	 	try{
	 		result = getAppProperty("GPS-P-FLAG");
	 	}catch(NullPointerException e){
	 		return null;
	 	}
		// Without this property the method returns null and no client is created.
		if( result != null && result.equals("TRUE")) {
			

		    networkClient = new NetworkClient( this,false );
		    if( networkClient != null ) {
		      connected = networkClient.connect();
		      System.gc();
		    }
		}
		}catch(Exception e)
		{
			return(e.getMessage());
		}
	    return null;
	 }
	 
	 public String verifyConnection() {
	  try {
        
        if( connected ) {
        }
	  } catch( Exception ge ) {
		  return(ge.getMessage());
      }
    return null;
	 }
	 
	 /**
	  * Server scores are appended to the caller's vector, and then the current level is submitted
	  * with the elapsed time; with startTime 10000 and a clock of 70000 that time is 60000 ms.
	  */
	 public String fetchScores(int dif, String name, Vector scores){
		 try{
			 if( connected ) {
				 Vector highscores = networkClient.getHighScores( "MarbleMadness", dif, name );
				 Enumeration e = highscores.elements();
				 while (e.hasMoreElements()) {
					 scores.addElement(e.nextElement());
				 }

				 networkClient.submitScore( "MarbleMadness", name , level, (int)(System.currentTimeMillis()-startTime), dif, startTime);
			 }


		 }catch(Exception e){
			 return e.getMessage();
		 }

	    return null;
		 
	 }

	 public void submitScore(String name, int theScore)
     {

         // The flag stays set until switchScreen opens RESULTS_SCREEN, so only one insertion happens
         // per result.
         if (submitting)
             return; // Nothing to re-submit

         submitting = true;
            
             // Holds the entry displaced by the insertion, carried down one slot per step.
             String oldSlot = "abc:---";

             boolean inserted = false;
             for (int x = 0; x < 5; x++)
             { // Cycle through 
            	 String slot = gameData.saveSlots[x];
                 if (inserted)
                 { // Shift the remaining slots down by one
                	 // After the insertion each later slot takes the entry above it, and the fifth
                	 // slot's old entry falls off the end.
                	 gameData.saveSlots[x] = oldSlot;
                	 oldSlot = slot;
                 }
                 else
                 {
                     // An empty slot is skipped, so a score is never written into a gap.
                     if (slot.length() > 0) // No gap
                     {

                         // Fails on a slot without a separator
                         slot.substring(0, slot.indexOf(':'));
                         String slotScoreStr = slot.substring(slot.indexOf(':') + 1);
                         int slotScore;
                         // A placeholder counts as -1, so any score of zero or more beats it.
                         if (!slotScoreStr.equals("---"))
                            slotScore = Integer.parseInt(slotScoreStr);
                         else
                        	 slotScore = -1;
                         // Strictly greater, so a tie ranks below the existing entry. With slots
                         // "a:50","b:30","abc:---", a score of 40 passes slot 0, takes slot 1, and
                         // "b:30" moves to slot 2.
                         if (theScore > slotScore)
                         {

                             gameData.saveSlots[x] = name + ":" + theScore;
                             oldSlot = slot; // Bump one down
                             inserted = true;
                         }
                     }
                 }
                 

              }
         
     }
}
