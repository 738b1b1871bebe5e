/*
 * Runs the title, menu, intro and login flow as a frame-driven state machine. Each frame, runFrame
 * first runs the entry action for the number in state, or tick when state is 1, and then drawState
 * paints whatever shownState names into the back buffer. Key handlers never draw: onPress and
 * onRepeat dispatch on nextState, change selection or nextState, and usually set stateDelay to 0
 * so the next tick copies nextState into state and the entry action runs. The intro chain loads
 * images into static MMMIDlet fields one batch per timed screen, and the login path edits two
 * padded char arrays before startLogin hands the trimmed name and code to a SearchThread. All of
 * this shares state, nextState, shownState, stateDelay, selection, dirty and transitionPending, so
 * changing one handler usually means checking the entry case and draw case of the same state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** The title, menu and login screens. */
public class MunchersGameScreen extends BaseScreen {

    // The display states for this screen.

    /** Main title menu. */
    static final int MAIN = 3;

    /** Language menu. */
    static final int LANGUAGE = 5;             

    /** Exit confirmation screen. */
    static final int CONFIRM = 31;

    /** Login field setup. */
    static final int LOGIN = 6;       
    
    /** Name and code entry with name editing. */ 
    static final int NAME = 18;     

    /** Code entry for a known player name. */
    static final int CODE = 19;     

    /** Login progress/wait screen. */
    static final int PLAYER_LOGIN = 21;      
    
    /** Network error screen. */
    static final int ERROR = 20;      
    
    /** High Scores screen. */
    static final int HIGHSCORE = 8;   

    /** Options screen. */
    static final int OPTIONS = 4;   

    /** Credits screen. */
    static final int CREDITS = 11;
    
    /** First logo screen. */
    static final int FIRST_LOGO = 12;    

    /** Second logo screen. */
    static final int SECOND_LOGO = 13;      

    /** Third logo screen. */
    static final int THIRD_LOGO = 14;   

    /** First legal screen. */
    static final int LEGAL_ONE = 15;     

    /** Second legal screen. */
    static final int LEGAL_TWO = 16; 

    /** Third legal screen. */
    static final int LEGAL_THREE = 22; 

    /** Help screen. */
    static final int HELP = 7;

    /** Leave this screen. */
    static final int EXIT = 9;

    /** Marker to separate sub-blocks of text. */
    public static String helpMarker = "#%%";
    
    public static final int menuCount = 3;
    
    // The x position of the menu items.
    public static int menuX = 30;
    
    /**
     * Raw text of the three legal pages, read by drawState. Each showLegal method nulls the
     * previous page's text as it loads its own, so only the newest two pages are ever held at
     * once.
     */
    public String legalPageOne = null;
    public String legalPageTwo = null;
    public String legalPageThree = null;

    // When this state was entered.
    public long stateStartTime;
    
    // How long to show this state.
    public long stateDelay;
    
    // The state to enter after this state.
    public int nextState;
    
    // The selector position in the menu.
    public int selection = 0;

    // If a menu screen needs to draw fresh.
    public boolean dirty;
    
    // Copy of the logged in flag.
    public boolean loggedIn = false;
    
    // The game data.
    public GameModel game;
    
    // The time of the last animation tick for login screen.
    public long dotsTime;

    // The animated dots on the login screen.
    public String loginDots = "";
    
    /**
     * Set by key handlers when they move to a different state, and consumed by that state's entry
     * case in runFrame. Only then is selection reset, so a key that merely re-enters the same
     * state keeps the cursor where it was.
     */
    public boolean transitionPending = false;
    
    // If the language menu was entered at startup.
    public boolean quickStart = false;

    // The name being entered.
    public char[] nameChars;
    /**
     * Index in nameChars of the character being edited; advanceCursor stops it at 9, so it stays
     * within the 10-char array.
     */
    public int nameCursor;
    
    /**
     * Code characters padded with spaces, 8 long once prepareNameEntry has run; codeCursor is held
     * in 0..7 by advanceCursor and retreatCursor.
     */
    public char[] codeChars;
    public int codeCursor;
    
    /**
     * tick flips cursorVisible every 250 ms while the name or code screen is shown, and blinkTime
     * is the time of the last flip.
     */
    public long blinkTime;
    public boolean cursorVisible;
    
    // If login failed, message to show.
    public String errorMessage;
    
    // Set by the last login menu choice: true for Login, false for Register.
    public boolean loginChosen;
    
    // If the name entry layout is shown.
	public boolean nameEntry = false;

	// The offset of the input fields.
    public int nameFieldX;
    /**
     * Screen x where the typed name and code begin, found in prepareNameEntry as menuX plus the
     * width of each label; the draw methods add 5 more pixels of gap.
     */
    public int codeFieldX;
    
    // If the screen starts with the intro: language, logos and legal pages.
    public boolean showIntro;

    /** If the screen is in a user interactable state. */
    public boolean interactive = true;


    /** Sets whether the screen starts with the intro.
     * @param introFirst if the intro runs before the main menu
     */
    public final void setShowIntro(boolean introFirst) {
        // Read only by enterTitle, so it has to be set before state 0 runs to have any effect.
        showIntro = introFirst;
    }

    /* (non-Javadoc)
     * @see BaseScreen#runFrame()
     */
    public final void runFrame() {
        // The state field drives this machine. State 1 is the idle state that runs tick(). Every other
        // value is a one-shot entry action for the state with the same number, and most entries
        // set state back to 1 so they run only once. shownState picks what drawState draws. nextState
        // is the state the key handlers dispatch on, and tick copies it into state once stateDelay
        // has passed.
        switch (state) {
            // State 0 runs once per title start; enterTitle loads the title images and writes the
            // first real state, which runs on the next frame.
            case 0: {
                enterTitle();
                break;
            }
            case 1: {
                // Idle frame: animates and checks whether stateDelay has passed.
                tick();
                break;
            }
            case MAIN: {
                // MAIN entry drops the three logo images, which only the logo screens draw, and
                // System.gc asks the VM to reclaim their memory before the menus run.
                MMMIDlet.firstLogoImage = null;
                MMMIDlet.thirdLogoImage = null;
                MMMIDlet.secondLogoImage = null;
                                
                System.gc();
                state = 1;
                // A stateDelay of -1 turns off tick's timed switch, so the menu holds until a key
                // handler sets stateDelay to 0.
                stateDelay = -1;
                nextState = MAIN;
                shownState = MAIN;
                
                // Start screen.
                dirty = true;
                // Only a real arrival resets the cursor to the first row; re-entry after an UP or
                // DOWN key keeps the moved selection.
                if (transitionPending) {
                    transitionPending = false;
                    selection = 0;
                }
                break;
            }
            case OPTIONS: {
                // Options.
                state = 1;
                stateDelay = -1;
                nextState = OPTIONS;
                shownState = OPTIONS;
                
                if (transitionPending) {
                    transitionPending = false;
                    // With englishOnly the language row is not drawn and handleOptionsKey skips
                    // it, so the cursor starts on row 1 instead.
                    if (!MMMIDlet.englishOnly) {
                        selection = 0;
                    }
                    else {
                        selection = 1;
                        
                    }
                }
                break;
            }
            case LANGUAGE: {
                // Language select.
                state = 1;
                stateDelay = -1;
                nextState = LANGUAGE;
                shownState = LANGUAGE;
                
                if (transitionPending) {
                    transitionPending = false;
                    // Maps the stored language to a menu row: 0 (none chosen) and 1 both give row
                    // 0, and language n gives row n - 1, so French (2) lands on row 1. A value
                    // outside 0..5 leaves selection unchanged.
                    switch (game.language) {
                    case 0:
                        // None selected.
                    case 1:
                        // English.
                        selection = 0;
                        break;
                    case 2:
                        // French.
                        selection = 1;
                        break;
                    case 3:
                        // German.
                        selection = 2;
                        break;
                    case 4:
                        // Italian.
                        selection = 3;
                        break;
                    case 5:
                        // Spanish.
                        selection = 4;
                        break;
                    }
                }
                break;
            }
            case LOGIN: { 
                // Login fields. 
                if (transitionPending) {
                    transitionPending = false;
                    dirty = true;
                    // prepareNameEntry picks the layout and sets state to NAME or CODE directly.
                    prepareNameEntry();
                }
                break;
            }
            case HELP: {
                // Help.
                if (transitionPending) {
                    // The help text was already laid out by the menu handler that chose HELP;
                    // entry only marks the screen for a repaint and resets the scroll row.
                    dirty = true;
                    transitionPending = false;
                }
                state = 1;
                stateDelay = -1;
                selection = 0;
                nextState = HELP;
                shownState = HELP;
                break;
            }
            case HIGHSCORE: {
                // High scores.
                stateDelay = -1;
                state = 1;
                nextState = HIGHSCORE;
                shownState = HIGHSCORE;
                // High scores always repaint on entry, since the table can change between visits;
                // any key on this screen goes back to MAIN in onPress.
                dirty = true;
                break;
            }
            case EXIT: {
                // Switch to the next screen.
                midlet.switchScreen(5, -1);
                break;
            }
            case 10: {
                // Forget the login and return to the main menu.
                midlet.loggedIn = false;
                loggedIn = false;

                state = 1;
                // state 1 with stateDelay 0 means the very next tick copies MAIN into state, and
                // transitionPending makes MAIN start on row 0.
                stateDelay = 0;
                transitionPending = true;
                nextState = MAIN;
                dotsTime = System.currentTimeMillis();
                break;
            }
            case CREDITS: {
                // Credits.
                state = 1;
                stateDelay = -1;
                nextState = CREDITS;
                shownState = CREDITS;
                break;
            }
            case FIRST_LOGO: {
                try {
                    // This image must exist before showFirstLogo, because drawState draws it in the
                    // same call and centers it by its width and height.
                    MMMIDlet.firstLogoImage = Image.createImage("/images/thqlogo_60.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                showFirstLogo(SECOND_LOGO);
                break;
            }
            case SECOND_LOGO: {
                // Sets the game model's level to 0 while the intro runs, before any play starts.
                game.setLevel(0);
                try {
                    // The second logo is loaded as this screen is entered, because drawState draws
                    // it in the same frame.
                    MMMIDlet.secondLogoImage = Image.createImage("/images/midwaylogo_60.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // thirdLogoImage is loaded here, one screen early, because the THIRD_LOGO screen draws it.
                try {
                    MMMIDlet.thirdLogoImage = Image.createImage("/images/mentlogo_60.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                showSecondLogo(THIRD_LOGO);
                break;
            }
            case THIRD_LOGO: {
                // The level 0 and 1 images are preloaded during the third logo only when
                // keepLevelImages is set; the level 2 image follows on the next legal screen.
                if (MMMIDlet.keepLevelImages) {
                    try {
                        MMMIDlet.level0Image = Image.createImage("/images/level0.png");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        MMMIDlet.level1Image = Image.createImage("/images/level1.png");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showThirdLogo(LEGAL_ONE);
                break;
            }
            case LEGAL_ONE: {
                if (MMMIDlet.keepLevelImages) {
                    try {
                        MMMIDlet.level2Image = Image.createImage("/images/level2.png");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Ball and marble images are loaded on every intro, whatever keepLevelImages
                    // says.
                    MMMIDlet.ballImage = Image.createImage("/images/marble.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    MMMIDlet.marbleImage = Image.createImage("/images/marble2.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                showLegalOne(LEGAL_TWO);
                break;
            }
            case LEGAL_TWO: {
                try {
                    // Each intro screen loads its own batch, which spreads the image loading
                    // across the 2000 ms pauses.
                    MMMIDlet.obstacleImage = Image.createImage("/images/level1bridges.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                showLegalTwo(LEGAL_THREE);
                break;
            }
            case NAME: {
                // Name entry.
                state = 1;
                stateDelay = -1;
                nextState = NAME;
                shownState = NAME;
                dirty = true;
                break;
            }
            case CODE: {
                // Code entry.
                state = 1;
                stateDelay = -1;
                nextState = CODE;
                shownState = CODE;
                dirty = true;
                break;
            }
            case ERROR: {
                // Network error
                dirty = true;
                state = 1;
                stateDelay = -1;
                // ERROR waits for a key with stateDelay -1; nextState is already set to the layout
                // the player came from, so any key returns to NAME or CODE.
                if (nameEntry) {
                    nextState = NAME;
                }
                else {
                    nextState = CODE;
                }
                shownState = ERROR;
                break;
            }
            case PLAYER_LOGIN: {
                // Logging in.
                dirty = true;
                // startLogin sets state to 1 itself, so this entry runs once and starts exactly
                // one SearchThread per arrival.
                startLogin();
                break;
            }
            case LEGAL_THREE: {
                // The MIDlet's connect call is made as the last legal page is entered, ahead of
                // that page's 2000 ms pause before MAIN.
                midlet.connect();
                
                // showLegalThree sets shownState and loads the page text before the images below
                // are loaded, and drawState draws the page at the end of this same frame.
                showLegalThree(MAIN);
                try {
                    MMMIDlet.trapImage = Image.createImage("/images/munchers.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    MMMIDlet.digitsImage = Image.createImage("/images/numberfont.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    MMMIDlet.meterImage = Image.createImage("/images/wave.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case CONFIRM: {
                // Exit confirmation.
                state = 1;
                stateDelay = -1;
                nextState = CONFIRM;
                shownState = CONFIRM;
                dirty = true;
                
                if (transitionPending) {
                    transitionPending = false;
                    // Arriving at the confirmation screen always puts the cursor on row 0;
                    // re-entry after a key keeps it.
                    selection = 0;
                }
                break;
            }
        }
        // Drawing follows the entry action in the same frame, so a state entered this frame is
        // painted at once.
        drawState();
    }

    /** Draw the screen to the back buffer. */
    public final void drawState() {
        // Dispatches on shownState, not state, because state is 1 most of the time. Cases guarded
        // by dirty paint once per change and leave the back buffer as it is otherwise; the logo
        // cases and drawOptions repaint on every frame.
        switch (shownState) {
            case MAIN: {
                if (dirty) {
                    showMainScreen();
                    dirty = false;
                }
                break;
            }
            case OPTIONS: {
                drawOptions();
                break;
            }
            case LANGUAGE: {
                if (dirty) {
                    drawLanguageMenu();
                    dirty = false;
                }
                break;
            }
            case HELP: {
                if (dirty) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 
                            screenHeight);
                    textRenderer.drawText(graphics, -1, -1, true);
                    textRenderer.drawSoftKey(game.getEntry(1), 
                            graphics, 1);
                    dirty = false;
                }
                break;
            }
            case HIGHSCORE: {
                if (dirty) {
                    drawHighScores();
                    dirty = false;
                }
                break;
            }
            case CREDITS: {
                if (dirty) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 
                            screenHeight);
                    textRenderer.drawText(graphics, -1, -1, false);
                    textRenderer.drawSoftKey(game.getEntry(1), 
                            graphics, 1);
                    dirty = false;
                }
                break;
            }
            case FIRST_LOGO: {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, 
                        screenHeight);
                // Centers the logo by halving the spare space on each axis; with a 176-pixel-wide
                // screen and a 60-pixel logo, x is (176 - 60) >> 1 = 58. Anchor 20 is Graphics.TOP
                // | LEFT, so x and y are the image's top-left corner.
                graphics.drawImage(MMMIDlet.firstLogoImage, (screenWidth - 
                        MMMIDlet.firstLogoImage.getWidth()) >> 1, 
                        (screenHeight - MMMIDlet.firstLogoImage.getHeight()) >> 1, 20);
                textRenderer.drawSoftKey(game.getEntry(10), graphics, 1);
                break;
            }
            case SECOND_LOGO: {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, 
                        screenHeight);
                graphics.drawImage(MMMIDlet.secondLogoImage, (screenWidth - 
                        MMMIDlet.secondLogoImage.getWidth()) >> 1, 
                        (screenHeight - MMMIDlet.secondLogoImage.getHeight()) >> 1, 20);
                textRenderer.drawSoftKey(game.getEntry(10), graphics, 1);
                break;
            }
            case THIRD_LOGO: {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, 
                        screenHeight);
                graphics.drawImage(MMMIDlet.thirdLogoImage, (screenWidth - 
                        MMMIDlet.thirdLogoImage.getWidth()) >> 1, 
                        (screenHeight - MMMIDlet.thirdLogoImage.getHeight()) >> 1, 20);
                textRenderer.drawSoftKey(game.getEntry(10), graphics, 1);
                break;
            }
            case LEGAL_ONE: {
                if (dirty) {
                    dirty = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 
                            screenHeight);
                    // Legal text is laid out and drawn in font mode 2, and the mode goes back to 1
                    // afterwards so every other screen keeps mode 1.
                    textRenderer.setFontMode((byte)2);
                    textRenderer.layoutText(legalPageOne);
                    textRenderer.drawText(graphics, -1, -1, false);
                    textRenderer.setFontMode((byte)1);
                }
                // The soft key label is drawn on every frame, outside the dirty guard, so it stays
                // on screen after the one-time page paint.
                textRenderer.drawSoftKey(game.getEntry(10), graphics, 1);
                break;
            }
            case LEGAL_TWO: {
                if (dirty) {
                    dirty = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 
                            screenHeight);
                    textRenderer.setFontMode((byte)2);
                    textRenderer.layoutText(legalPageTwo);
                    textRenderer.drawText(graphics, -1, -1, false);
                    textRenderer.setFontMode((byte)1);
                }
                textRenderer.drawSoftKey(game.getEntry(10), graphics, 1);
                break;
            }
            case LEGAL_THREE: {
                if (dirty) {
                    dirty = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 
                            screenHeight);
                    textRenderer.setFontMode((byte)2);
                    textRenderer.layoutText(legalPageThree);
                    textRenderer.drawText(graphics, -1, -1, false);
                    textRenderer.setFontMode((byte)1);
                }
                textRenderer.drawSoftKey(game.getEntry(10), graphics, 1);
                break;
            }
            case NAME: {
                // Name entry.
                drawNameEntryScreen();
                break;
            }
            case CODE: {
                // Code entry.
                drawCodeEntryScreen();
                break;
            }
            case ERROR: {
                // Network error.
                drawErrorScreen();
                break;
            }
            case PLAYER_LOGIN: {
                // Logging in.
                drawLoginScreen();
                break;
            }
            case CONFIRM: {
                if (dirty) {
                    drawConfirmScreen();
                    dirty = false;
                }
                break;
            }
        }
    }


    /* (non-Javadoc)
     * @see BaseScreen#canPause()
     */
    public final boolean canPause() {
        // Becomes false once EXIT is chosen or a login starts, and stays false until reset runs
        // with quickStart set.
        return interactive;
    }

    /* (non-Javadoc)
     * @see BaseScreen#onRelease(int, int)
     */
    public final void onRelease(int keyCode, int gameAction) {
        
    }

    /* (non-Javadoc)
     * @see BaseScreen#onRepeat(int, int)
     */
    public final void onRepeat(int keyCode, int gameAction) {
        // Held keys repeat the same handlers as presses but skip the soft key handling. Setting
        // dirty is enough for screens that drawState repaints when dirty; handlers that need the
        // entry case to run again set stateDelay themselves.
        dirty = true;
        switch (nextState) {
            case MAIN: {
                handleMainKey(keyCode, gameAction);
                break;
            }
            case OPTIONS: {
                handleOptionsKey(keyCode, gameAction);
                break;
            }
            case LANGUAGE: {
                handleLanguageKey(keyCode, gameAction);
                break;
            }
            case HELP: {
                // Help goes back to the main menu, and credits below go back to options, the menu
                // each one is opened from.
                handleSubScreenKey(keyCode, gameAction, MAIN);
                break;
            }
            case CREDITS: {
                handleSubScreenKey(keyCode, gameAction, OPTIONS);
                break;
            }
            case NAME:
            case CODE: {
                handleLoginKey(keyCode, gameAction);
                break;
            }
        }
    }

    /* (non-Javadoc)
     * @see BaseScreen#onPress(int, int)
     */
    public final void onPress(int keyCode, int gameAction) {
        // During the logo and legal screens only key -7 does anything, and it quits the MIDlet;
        // every other key is ignored, so the timed chain cannot be skipped.
        switch (shownState) {
            case SECOND_LOGO:
            case FIRST_LOGO:
            case THIRD_LOGO:
            case LEGAL_ONE: {
                if (keyCode == -7) {
                    midlet.quit();
                }
                return;
            }
            case LEGAL_TWO:
            case LEGAL_THREE: {  
                if (keyCode == -7) {
                    midlet.quit();
                }
                return;
            }
            case PLAYER_LOGIN: {
                // A key must not re-enter this state, which would start a second login.
                return;
            }
        }
        dirty = true;
        if (state == HIGHSCORE) {
            state = MAIN;
        }
        else if (shownState == ERROR) {
            if (nameEntry) {
                nextState = NAME;
            }
            else {
                nextState = CODE;
            }
        }
        else {
            switch (nextState) {
                case MAIN: {
                    // MainScreen.
                    if (keyCode == -6) {
                        // Key -6 is handled the same as FIRE on this menu, and key -7 leaves it at
                        // once with its own stateDelay.
                        gameAction = Canvas.FIRE;
                    }
                    else if (keyCode == -7) {
                        nextState = CONFIRM;
                        transitionPending = true;
                        stateDelay = 0;
                        return;
                    }
                    handleMainKey(keyCode, gameAction);
                    break;
                }
                case OPTIONS: {
                    // Options screen.
                    if (keyCode == -6) {
                        gameAction = Canvas.FIRE;
                    }
                    else if (keyCode == -7) {
                        nextState = MAIN;
                        transitionPending = true;
                        stateDelay = 0;
                        return;
                    }
                    handleOptionsKey(keyCode, gameAction);
                    break;
                }
                case LANGUAGE: {
                    // Language screen.
                    if (keyCode == -6) {
                        gameAction = Canvas.FIRE;
                    }
                    else if (keyCode == -7) {
                        // Key -7 on the language menu quits when the menu came up at startup;
                        // otherwise it sets state directly, so the OPTIONS entry case runs on the
                        // next frame without waiting for tick.
                        if (quickStart) {
                            // Exit game.
                            midlet.quit();
                        }
                        else {
                            // Back to options screen.
                            state = OPTIONS;
                            transitionPending = true;
                        }
                    }
                    handleLanguageKey(keyCode, gameAction);
                    break;
                }
                case HELP: {
                    // Help screen.
                    handleSubScreenKey(keyCode, gameAction, MAIN);
                    break;
                }
                case HIGHSCORE: {
                    // High scores.
                    nextState = MAIN;
                    transitionPending = true;
                    stateDelay = 0;
                    return;
                }
                case CREDITS: {
                    // Credits screen.
                    handleSubScreenKey(keyCode, gameAction, OPTIONS);
                    break;
                }
                case NAME:
                case CODE: {
                    // Name and code entry.
                    if (keyCode == -6) {
                        gameAction = Canvas.FIRE;
                    }
                    else if (keyCode == -7) {
                        nextState = MAIN;
                        transitionPending = true;
                        stateDelay = 0;
                        return;
                    }
                    handleLoginKey(keyCode, gameAction);
                    break;
                }
                case CONFIRM: {
                    // On the confirmation screen key -6 returns to the main menu and key -7 quits;
                    // other keys only re-enter CONFIRM with the cursor unchanged.
                    if (keyCode == -6) {
                        nextState = MAIN;
                        transitionPending = true;
                        stateDelay = 0;
                        return;
                    }
                    if (keyCode == -7) {
                        midlet.quit();
                    }
                    break;
                }
            }
        }
        // A stateDelay of 0 makes the next tick copy nextState into state, so that state's entry
        // case runs again and redraws. Even a key that stays in the same state re-enters it, and
        // transitionPending tells a real arrival from such a re-entry.
        stateDelay = 0;
    }

    /** Handle key events on the login screen.
     * @param keyCode from Canvas
     * @param gameAction an unbiased device constant
     */
    private void handleLoginKey(int keyCode, int gameAction) {
        // While the error screen is shown, a key only picks which entry layout to return to and
        // edits nothing.
        if (shownState == ERROR) {
            if (nameEntry) {
                nextState = NAME;
            }
            else {
                nextState = CODE;
            }
            return;
        }
        // The name layout has four rows: 0 name field, 1 code field, and 2 and 3 the two actions.
        // UP and DOWN change characters on the field rows and move between rows on the action
        // rows, as cycleCharUp and cycleCharDown handle both cases.
        if (nameEntry) {
            switch (gameAction) {
                case Canvas.UP: {
                    // Cycle field character up.
                    cycleCharUp();
                    break;
                }
                case Canvas.LEFT: {
                    // Delete last character.
                    retreatCursor();
                    break;
                }
                case Canvas.RIGHT: {
                    // Add a character.
                    advanceCursor();
                    break;
                }
                case Canvas.DOWN: {
                    // Cycle field character down.
                    cycleCharDown();
                    break;
                }
                case Canvas.FIRE: {
                    // In the name layout, row 0 is the name field, row 1 the code field, and rows
                    // 2 and 3 are actions. FIRE on a field moves down a row. FIRE on an action
                    // starts the login, with loginChosen set only for row 3.
                    if (selection < 2) {
                        // Go to the next item.
                        selection++;
                        if (selection > 3) {
                            selection = 0;
                        }
                    }
                    else {
                        if (selection == 3) {
                            loginChosen = true;
                        }
                        else {
                            loginChosen = false;
                        }
                        nextState = PLAYER_LOGIN;
                    }
                    break;
                }
            }
        }
        else {
            // The code layout uses rows 1 to 3 in practice: 1 is the code field, 2 starts the
            // login and 3 switches to editing the name. prepareNameEntry starts it on row 1, and
            // cycleCharDown wraps past row 3 back to 1.
            switch (gameAction) {
                case Canvas.UP: {
                    // Cycle field character up.
                    cycleCharUp();
                    break;
                }
                case Canvas.LEFT: {
                    // Delete last character.
                    retreatCursor();
                    break;
                }
                case Canvas.RIGHT: {
                    // Add a character.
                    advanceCursor();
                    break;
                }
                case Canvas.DOWN: {
                    // Cycle field character down.
                    cycleCharDown();
                    break;
                }
                case Canvas.FIRE: {
                    // FIRE on the code field steps down to row 2; from there FIRE starts the login
                    // with loginChosen true, and from row 3 it opens the name layout.
                    if (selection < 2) {
                        // Go to the next item.
                        selection++;
                        if (selection > 3) {
                            selection = 1;
                        }
                    }
                    else {
                        if (selection == 2) {
                            nextState = PLAYER_LOGIN;
                            loginChosen = true;
                        }
                        else {
                            // Edit name.
                            nextState = NAME;
                            // Switching layouts blanks both fields and puts 'A' at index 0 with
                            // both cursors at 0, so each field shows one editable character. The
                            // NAME entry case sets shownState on the next frame.
                            nameEntry = true;
                            
                            selection = 0;
                            
                            // Clear fields.
                            for (int i = 0; i < nameChars.length; i++) {
                                nameChars[i] = ' ';
                            }
                            nameCursor = 0;
                            nameChars[0] = 'A';
                            
                            for (int i = 0; i < codeChars.length; i++) {
                                codeChars[i] = ' ';
                            }
                            codeCursor = 0;
                            codeChars[0] = 'A';
                        }
                    }
                    break;
                }
            }
        }
    }

    /** Handle key events on the language screen.
     * @param keyCode from Canvas
     * @param gameAction an unbiased device constant
     */
    private void handleLanguageKey(int keyCode, int gameAction) {
        // Five language rows wrap at both ends: UP from row 0 goes to 4, and DOWN from 4 goes to
        // 0.
        switch (gameAction) {
            case Canvas.UP: {
                // Select menu up.
                selection--;
                if (selection < 0) {
                    selection = 4;
                }
                break;
            }
            case Canvas.DOWN: {
                // Select menu down.
                selection++;
                if (selection > 4) {
                    selection = 0;
                }
                break;
            }
            case Canvas.FIRE: {
                // Set text language.
                switch (selection) {
                    // This is the inverse of the mapping in runFrame: row n stores language n +
                    // 1.
                    case 0:
                        // English.
                        game.language = 1;
                        break;
                    case 1:
                        // French.
                        game.language = 2;
                        break;
                    case 2:
                        // German.
                        game.language = 3;
                        break;
                    case 3:
                        // Italian.
                        game.language = 4;
                        break;
                    case 4:
                        // Spanish.
                        game.language = 5;
                        break;
                }
                // The chosen number is stored in game.language first and then passed to
                // setLanguage, so runFrame's LANGUAGE entry maps it back to the same row next
                // time.
                game.setLanguage(game.language);
                // From startup the choice goes on to the logo chain; from the options menu it goes
                // back to options.
                if (!quickStart) {
                	nextState = OPTIONS;
                    transitionPending = true;
                }
                else {
                	nextState = FIRST_LOGO;
                    transitionPending = true;
                }
                break;
            }
        }
        // Every key, including UP and DOWN, re-enters a state through tick, so the LANGUAGE entry
        // runs again and the menu repaints with dirty set.
        stateDelay = 0;
    }

    /** Handle key events on the options screen.
     * @param keyCode from Canvas
     * @param gameAction an unbiased device constant
     */
    private void handleOptionsKey(int keyCode, int gameAction) {
        // Three rows wrap at both ends, and with englishOnly row 0 is skipped in both directions.
        // For example, UP from row 1 gives 0 and is moved to 2, while DOWN from 2 gives 3, wraps
        // to 0 and is moved to 1.
        switch (gameAction) {
            case Canvas.UP: {
                // Select menu up.
                selection--;
                if (MMMIDlet.englishOnly && (selection == 0)) {
                    selection = 2;
                }
                if (selection < 0) {
                    selection = 2;
                }
                break;
            }
            case Canvas.DOWN: {
                // Select menu down.
                selection++;
                if (selection > 2) {
                    selection = 0;
                }
                if (MMMIDlet.englishOnly && (selection == 0)) {
                    selection = 1;
                }
                break;
            }
            case Canvas.FIRE: {
                // Apply select.
                switch (selection) {
                    case 0: {
                        // Goto Language select.
                        state = LANGUAGE;
                        transitionPending = true;
                        stateDelay = 0;
                        return;
                    }
                    case 1: {
                        // Sound on/off.
                        game.soundOn = !game.soundOn;
                        break;
                    }
                    case 2: {
                        // credits.
                        textRenderer.layoutText(game.getText("credits.txt"));
                        nextState = CREDITS;
                        dirty = true;
                        break;
                    }
                }
                break;
            }
        }
        stateDelay = 0;
    }

    /** Handle key events on the main menu screen.
     * @param keyCode from Canvas
     * @param gameAction an unbiased device constant
     */
    private void handleMainKey(int keyCode, int gameAction) {
        // Uses the same isConnected test as showMainScreen, so the row numbers handled here match
        // the menu that is drawn.
        if (midlet.isConnected()) {
            // Logged in menu.
            handleMainMenuKey(keyCode, gameAction);
        }
        else {
            // Offline menu.
            handleOfflineMenuKey(keyCode, gameAction);
        }
    }
    
    /** Handle key events on the logged in menu screen.
     * @param keyCode from Canvas
     * @param gameAction an unbiased device constant
     */
    private void handleMainMenuKey(int keyCode, int gameAction) {
        // The connected menu has six rows, 0 to 5, matching the six lines drawLoggedInMenu places
        // at y 65 to 165.
        switch (gameAction) {
            case Canvas.UP: {
                // Select menu up.
                selection--;
                if (selection < 0) {
                    selection = 5;
                }
                break;
            }
            case Canvas.DOWN: {
                // Select menu down.
                selection++;
                if (selection > 5) {
                    selection = 0;
                }
                break;
            }
            case Canvas.FIRE: {
                // Apply select.
                switch (selection) {
                    case 0: {
                        // Row 0 toggles between logging in and forgetting the login, following
                        // this screen's copy of the flag.
                        if (!loggedIn) {
                            nextState = LOGIN;
                        }
                        else {
                            // State 10 has no named constant; its entry case in runFrame forgets
                            // the login.
                            nextState = 10;
                        }
                        // No stateDelay is set here; when the key came from onPress, its closing
                        // stateDelay = 0 makes the move happen on the next tick.
                        transitionPending = true;
                        break;
                    }
                    case 1: {
                        // Leave this screen.
                        nextState = EXIT;
                        // interactive turns false here and canPause reports it. The EXIT entry
                        // case switches screens.
                        interactive = false;
                        break;
                    }
                    case 2: {
                        // Scores.
                        nextState = HIGHSCORE;
                        dirty = true;
                        stateDelay = 0;
                        return;
                    }
                    case 3: {
                        // Options.
                        nextState = OPTIONS;
                        transitionPending = true;
                        break;
                    }
                    case 4: {
                        // Help.
                        nextState = HELP;
                        
                        // Replace version number.
                        String helpString = game.getText("help.txt");
                        // Replaces the first pair of markers in the help text. For "A#%%v#%%B",
                        // idx is 1 and end is 5, giving "A" + "v" + version + "B": the markers are
                        // dropped and the version goes right after the text between them. With no
                        // marker, or only one, the text is left as it is.
                        int idx = helpString.indexOf(helpMarker);
                        int end = helpString.indexOf(helpMarker, idx + 1);
                        if ((idx >= 0) && (end > idx)) {
                            helpString = helpString.substring(0, idx) + 
                                    helpString.substring(idx + helpMarker.length(), end) + 
                                    MMMIDlet.version + 
                                    helpString.substring(end + helpMarker.length());
                        }
                        textRenderer.layoutText(helpString);
                        
                        dirty = true;
                        stateDelay = 0;
                        transitionPending = true;
                        break;
                    }
                    case 5: {
                        // Exit confirmation.
                        nextState = CONFIRM;
                        transitionPending = true;
                        stateDelay = 0;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /** Handle key events on the offline menu screen.
     * @param keyCode from Canvas
     * @param gameAction an unbiased device constant
     */
    private void handleOfflineMenuKey(int keyCode, int gameAction) {
        // The offline menu has five rows, 0 to 4; on this menu, unlike the connected one, row 4
        // quits the MIDlet at once with no confirmation screen.
        switch (gameAction) {
            case Canvas.UP: {
                // Select menu up.
                selection--;
                if (selection < 0) {
                    selection = 4;
                }
                break;
            }
            case Canvas.DOWN: {
                // Select menu down.
                selection++;
                if (selection > 4) {
                    selection = 0;
                }
                break;
            }
            case Canvas.FIRE: {
                // Apply select.
                switch (selection) {
                    case 0: {
                        // Leave this screen.
                        nextState = EXIT;
                        interactive = false;
                        break;
                    }
                    case 1: {
                        // Scores.
                        nextState = HIGHSCORE;
                        dirty = true;
                        stateDelay = 0;
                        return;
                    }
                    case 2: {
                        // Options.
                        nextState = OPTIONS;
                        transitionPending = true;
                        break;
                    }
                    case 3: {
                        
                        // Help.
                        nextState = HELP;
                        
                        // Replace version number.
                        String helpString = game.getText("help.txt");
                        int idx = helpString.indexOf(helpMarker);
                        int end = helpString.indexOf(helpMarker, idx + 1);
                        // Same marker substitution as in the connected help row, so both menus
                        // show the version in the help text the same way.
                        if ((idx >= 0) && (end > idx)) {
                            helpString = helpString.substring(0, idx) + 
                                    helpString.substring(idx + helpMarker.length(), end) + 
                                    MMMIDlet.version + 
                                    helpString.substring(end + helpMarker.length());
                        }
                        textRenderer.layoutText(helpString);
                        
                        dirty = true;
                        stateDelay = 0;
                        transitionPending = true;
                        break;
                    }
                    case 4: {
                        // Exit.
                        midlet.quit();
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /** Handle key events on a scrollable text screen.
     * @param keyCode from Canvas
     * @param gameAction an unbiased device constant
     * @param next the next screen constant
     */
    private void handleSubScreenKey(int keyCode, int gameAction, int next) {
        // Key -7 is turned into FIRE, so on help and credits it leaves to the screen given as
        // next.
        if (keyCode == -7) {
            // Back
            gameAction = Canvas.FIRE;
        }
        switch (gameAction) {
            case Canvas.UP: {
                // Scroll up.
                textRenderer.scrollUp();
                break;
            }
            case Canvas.DOWN: {
                // Scroll down.
                textRenderer.scrollDown();
                break;
            }
            case Canvas.FIRE: {
                nextState = next;
                break;
            }
        }
        // Scrolling changes only the renderer, so dirty and stateDelay 0 force the entry case to
        // run again and the page to repaint.
        dirty = true;
        stateDelay = 0;
    }

    /* (non-Javadoc)
     * @see BaseScreen#reset()
     */
    public final void reset() {
        // menuX is static and reset from the screen center here, so every menu uses the same
        // column 30 pixels to the right of center.
        menuX = 30 + super.getCenterX();
        // While quickStart is set, each reset sets state to 0 so enterTitle runs again, and
        // loggedIn is refreshed from the MIDlet.
        if (quickStart) {
            state = 0;
            loggedIn = midlet.loggedIn;
            dirty = true;
            interactive = true;
            selection = 0;
        }
    }

    /* (non-Javadoc)
     * @see BaseScreen#onShow()
     */
    public final void onShow() {
    }

    /* (non-Javadoc)
     * @see BaseScreen#onPause()
     */
    public final void onPause() {
    }

    /* (non-Javadoc)
     * @see BaseScreen#onExit()
     */
    public final void onExit() {
        // Records the time used as stateStartTime, which tick measures stateDelay from.
        stateStartTime = System.currentTimeMillis();
    }

    /** Starts the batch of screens. */
    private void enterTitle() {
        // Cleared first, so only the branch that opens the language menu at startup sets it again.
        quickStart = false;
        
        // game is first assigned here; every handler and draw method reads it, so state 0 has to
        // run before any of them.
        game = midlet.gameData;
        try {
            MMMIDlet.titleImage = Image.createImage("/images/title.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            MMMIDlet.selectorImage = Image.createImage("/images/selector.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // Only an intro start runs the logo and legal chain; otherwise the title goes straight to
        // the main menu. With englishOnly the language is forced to English, so the language menu
        // is never shown.
        if (showIntro) {
            // Forcing English means game.language is never 0 here, so the language menu is skipped
            // and the logo chain starts right away.
            if (MMMIDlet.englishOnly) {
                game.language = 1;
            }
            if (game.language == 0) {
                // No language selected yet. Goto language select.
                state = LANGUAGE;
                quickStart = true;
                dirty = true;
            }
            else {
                state = FIRST_LOGO;
            }
        }
        else {
            // Start screen.
            state = MAIN;
        }
    }

    /** Animation tick method for this screen. */
    private void tick() {
        long time = System.currentTimeMillis();
        // Adds one dot every 250 ms while the login wait screen is up; on the append that takes
        // the string to 51 characters it is cleared, so at most 50 dots are drawn.
        if ((shownState == PLAYER_LOGIN) && ((time - dotsTime) >= 250)) {
            loginDots = loginDots + ".";
            if (loginDots.length() > 50) {
                loginDots = "";
            }
            dotsTime = time;
        }
        if ((shownState == NAME) || (shownState == CODE)) {
            if ((time - blinkTime) >= 250) {
                // Alternate cursor visiblity.
                cursorVisible =!cursorVisible;
                blinkTime = time;
            }
        }
        // stateDelay -1 waits for a key; 0 switches on the next tick, because the elapsed time is
        // at least 0; 2000 switches once two seconds have passed since stateStartTime.
        if (stateDelay != -1) {
            if ((time - stateStartTime) >= stateDelay) {
                state = nextState; //Delayed state change.
            }
        }
    }
    
    /** Draws the main menu frame. */
    private void showMainScreen() {
        // Recomputed on each menu paint, so a change in screen size picked up by getCenterX moves
        // the menu column as well.
        menuX = 30 + super.getCenterX();
        if (midlet.isConnected()) {
            // Logged in menu.
            drawLoggedInMenu();
        }
        else {
            // Offline menu.
            drawOfflineMenu();
        }
    }

    /** Draw the online main menu. */
    private void drawLoggedInMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
        
        // The first row's label depends on whether the player is logged in and, if not, on whether
        // a player name is already stored.
        if (!loggedIn) {
            if (game.playerName.length() < 1) {
                textRenderer.drawTextLine(game.getEntry(11), graphics, menuX, 65, -1);
            }
            else {
                textRenderer.drawTextLine(game.getEntry(21), graphics, menuX, 65, -1);
            }
        }
        else {
            textRenderer.drawTextLine(game.getEntry(48), graphics, menuX, 65, -1);
        }
        
        textRenderer.drawTextLine(game.getEntry(12), graphics, menuX, 85, -1);
        textRenderer.drawTextLine(game.getEntry(13), graphics, menuX, 105, -1);
        textRenderer.drawTextLine(game.getEntry(14), graphics, menuX, 125, -1);
        
        // Help.
        textRenderer.drawTextLine(game.getEntry(15), graphics, menuX, 145, -1);

        // Exit.
        textRenderer.drawTextLine(game.getEntry(10), graphics, menuX, 165, -1);
        
        textRenderer.drawSoftKey(game.getEntry(0), graphics, 0);
        textRenderer.drawSoftKey(game.getEntry(10), graphics, 1);
        
        // The selector sits 3 pixels above each 20-pixel row; row 0 puts it at y 62 beside text at
        // 65, and row 5 at y 162 beside text at 165.
        graphics.drawImage(MMMIDlet.selectorImage, menuX - 20, 62 + selection * 20, 20);
    }

    /** Draw the confirmation screen. */
    private void drawConfirmScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
        
        // Exit.
        textRenderer.drawTextLine(game.getEntry(10), graphics, -1, 65, -1);
        
        String text = game.getEntry(55);
        // cy is the middle of the area below y 65; with a screen height of 208, it is 65 + (143 >>
        // 1) = 136, so the message is drawn at y 126.
        int cy = 65 + ((screenHeight - 65) >> 1);
        textRenderer.drawTextLine(text, graphics, -1, cy - 10, 20);
        
        textRenderer.drawSoftKey(game.getEntry(57), graphics, 0);
        textRenderer.drawSoftKey(game.getEntry(56), graphics, 1);
    }

    /** Draw the offline first time menu. */
    private void drawOfflineMenu() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
        
        textRenderer.drawTextLine(game.getEntry(12), graphics, menuX, 65, -1);

        // Scores.
        textRenderer.drawTextLine(game.getEntry(13), graphics, menuX, 85, -1);

        // Options.
        textRenderer.drawTextLine(game.getEntry(14), graphics, menuX, 105, -1);
        
        // Help.
        textRenderer.drawTextLine(game.getEntry(15), graphics, menuX, 125, -1);

        // Exit.
        textRenderer.drawTextLine(game.getEntry(10), graphics, menuX, 145, -1);
        
        textRenderer.drawSoftKey(game.getEntry(0), graphics, 0);
        textRenderer.drawSoftKey(game.getEntry(10), graphics, 1);
        
        // The selector formula matches drawLoggedInMenu, so row n again lines up with text at 65 +
        // 20n.
        graphics.drawImage(MMMIDlet.selectorImage, menuX - 20, 62 + selection * 20, 20);
    }    
    
    /** Draw the options menu. */
    private void drawOptions() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
        
        // altX stays 0 when the language row is not drawn, which is harmless because selection
        // never reaches row 0 in that mode.
        int altX = 0;
        
        if (!MMMIDlet.englishOnly) {
            // Language.
            altX = textRenderer.drawTextLine(game.getEntry(26),
                graphics, menuX, 90, -1);
        }
        
        // Sound on/off.
        int soundX;
        if (game.soundOn) {
            soundX = textRenderer.drawTextLine(game.getEntry(27) + 
                    " " + game.getEntry(28), graphics, menuX, 110, -1);
        }
        else {
            soundX = textRenderer.drawTextLine(game.getEntry(27) + 
                    " " + game.getEntry(29), graphics, menuX, 110, -1);
        }
        
        // Credits.
        int endX = textRenderer.drawTextLine(game.getEntry(30), graphics,
                menuX, 130, -1);
        
        // Each row's selector is placed 20 pixels left of the x value that drawTextLine returned
        // for that row. Its y is 87 + 20 times the row, 3 pixels above the text at 90, 110 and
        // 130.
        switch (selection) {
            case 0:
                graphics.drawImage(MMMIDlet.selectorImage, altX - 20, 67 + 20 + selection * 20, 20);
                break;
            case 1:
                graphics.drawImage(MMMIDlet.selectorImage, soundX - 20, 67 + 20 + selection * 20, 20);
                break;
            case 2:
                graphics.drawImage(MMMIDlet.selectorImage, endX - 20, 67 + 20 + selection * 20, 20);
                break;    
        }
        
        textRenderer.drawSoftKey(game.getEntry(0), graphics, 0);
        textRenderer.drawSoftKey(game.getEntry(1), graphics, 1);
    }

    /** Draw the language select menu. */
    private void drawLanguageMenu() {
        // The language names are literal strings, so each one appears in its own language whatever
        // language is chosen.
        menuX = 30 + super.getCenterX();
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
        
        // Language choices.
        textRenderer.drawTextLine("ENGLISH", graphics, menuX, 70, -1);
        textRenderer.drawTextLine("FRAN\u00c7AIS", graphics, menuX, 90, -1);
        textRenderer.drawTextLine("DEUTSCH", graphics, menuX, 110, -1);
        textRenderer.drawTextLine("ITALIANO", graphics, menuX, 130, -1);
        textRenderer.drawTextLine("ESPA\u00d1OL", graphics, menuX, 150, -1);
        
        // Literal soft key labels are used when the menu appears at startup, since no language has
        // been chosen yet.
        if (!quickStart) {
            textRenderer.drawSoftKey(game.getEntry(1), graphics, 1);
            textRenderer.drawSoftKey(game.getEntry(0), graphics, 0);
        }
        else {
            textRenderer.drawSoftKey("SELECT", graphics, 0);
            textRenderer.drawSoftKey("EXIT", graphics, 1);
        }
        
        // Rows are at y 70 to 150, and the selector at 67 + 20 times the row is 3 pixels above
        // each.
        graphics.drawImage(MMMIDlet.selectorImage, menuX - 20, 67 + selection * 20, 20);
    }

    /** Draw high score screen. */
    private void drawHighScores() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
        
        // High scores.
        textRenderer.drawTextLine(game.getEntry(13), graphics, -1, 60, -1);
        
        textRenderer.drawTextLine(game.getEntry(25), graphics, -1, 200, -1);
        
        int offsetY = 90;
        int rank;
        // Shows up to five slots, each holding "name:score". A slot like "ANN:120" becomes "#1 ANN
        // 120"; empty slots are skipped without taking a line, but the rank number still counts
        // them. Any non-empty slot must contain ':'.
        for (rank = 0; rank < 5; rank++) {
            String score = game.saveSlots[rank];
            if (score.length() > 0) {
                String name = score.substring(0, score.indexOf(':'));
                score = score.substring(score.indexOf(':') + 1);
                
                textRenderer.drawTextLine("#" + (rank + 1) + " " + name + " " + 
                        score, graphics, -1, offsetY, -1);
                offsetY = offsetY + 20;
            }
        }
    }
    
    /** Converts an alpha numeric string into * characters, except for current
     * selected cursor char.
     * @return mask string
     */
    private String maskedCode() {
        // Trimming drops the padding spaces, and every character but the last becomes '*'. The
        // last character is shown only while the code row is selected, so "ABC" shows as "**C" on
        // row 1 and "***" on other rows. An empty code gives "".
        String code = new String(codeChars).trim();
        StringBuffer data = new StringBuffer(code.length());
        for (int i = 0; i < code.length() - 1; i++) {
            data.append('*');
        }
        if (code.length() > 0) {
            data.append(selection == 1 ? code.charAt(code.length() - 1) : '*');
        }
        return data.toString();
    }
    
    /** Draws the player name entry screen. */
    private void drawNameEntryScreen() {
        graphics.setColor(0);
        
        // A full repaint happens only when dirty is set; otherwise only the two 10-pixel field
        // strips are blanked, so the blinking cursor can be redrawn on every frame cheaply.
        if (dirty) {
            dirty = false;
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            
            graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                    MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
            
            textRenderer.setFontMode((byte)1);
        
            textRenderer.layoutText(game.getEntry(19));
            textRenderer.drawText(graphics, menuX, 80, false);
            
            textRenderer.layoutText(game.getEntry(20));
            textRenderer.drawText(graphics, menuX, 100, false);
            
            textRenderer.layoutWrapped(game.getEntry(23), menuX);
            textRenderer.drawText(graphics, menuX, 120, false);
            
            textRenderer.layoutText(game.getEntry(21));      
            textRenderer.drawText(graphics, menuX, 140, false);
            
            textRenderer.drawSoftKey(game.getEntry(0), graphics, 0);
            textRenderer.drawSoftKey(game.getEntry(1), graphics, 1);
        }
        else {
            // Clear the input fields.
            graphics.fillRect(nameFieldX + 5, 80, screenWidth, 10);
            graphics.fillRect(codeFieldX + 5, 100, screenWidth, 10);
        }
        
        // The cursor index goes to drawTextLine only on the selected field row and only while
        // cursorVisible is true; every other call passes -1.
        if (selection < 2) {
            if (cursorVisible) {
                // Show cursor.
                if (selection == 0) {
                    textRenderer.drawTextLine(new String(nameChars).trim(), graphics,
                            nameFieldX + 5, 80, nameCursor);
                    textRenderer.drawTextLine(maskedCode(), graphics,
                            codeFieldX + 5, 100, -1);
                }
                else {
                    if (selection == 1) {
                        textRenderer.drawTextLine(new String(nameChars).trim(), graphics,
                                nameFieldX + 5, 80, -1);
                        textRenderer.drawTextLine(maskedCode(), graphics,
                                codeFieldX + 5, 100, codeCursor);
                    }
                }
            }
            else {
                // Hide cursor.
                textRenderer.drawTextLine(new String(nameChars).trim(), graphics,
                        nameFieldX + 5, 80, -1);
                textRenderer.drawTextLine(maskedCode(), graphics,
                        codeFieldX + 5, 100, -1);
            }
        }
        else {
            // No cursor.
            textRenderer.drawTextLine(new String(nameChars).trim(), graphics,
                    nameFieldX + 5, 80, -1);
            textRenderer.drawTextLine(maskedCode(), graphics,
                    codeFieldX + 5, 100, -1);
        }
        
        // The selector is drawn at 77 + 20 times the row: row 0 is at 77 beside the name at 80,
        // and row 3 is at 137 beside the label at 140.
        graphics.drawImage(MMMIDlet.selectorImage, menuX - 20, 57 + 20 + selection * 20, 20);
    }
     
    /** Draws the code entry screen. */
    private void drawCodeEntryScreen() {
        graphics.setColor(0);
        
        // Same layout as the name screen, but the label of row 2 (entry 21) and the wrapped text
        // of row 3 (entry 22) come in the other order.
        if (dirty) {
            dirty = false;
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            
            graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                    MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
            
            textRenderer.setFontMode((byte)1);
            
            textRenderer.layoutText(game.getEntry(19));
            textRenderer.drawText(graphics, menuX, 80, false);
            
            textRenderer.layoutText(game.getEntry(20));
            textRenderer.drawText(graphics, menuX, 100, false);
            
            textRenderer.layoutText(game.getEntry(21));      
            textRenderer.drawText(graphics, menuX, 120, false);
            
            textRenderer.layoutWrapped(game.getEntry(22), menuX);
            textRenderer.drawText(graphics, menuX, 140, false);
            
            textRenderer.drawSoftKey(game.getEntry(0), graphics, 0);
            textRenderer.drawSoftKey(game.getEntry(1), graphics, 1);
        }
        else {
            // Clear the input fields.
            graphics.fillRect(nameFieldX + 5, 80, screenWidth, 10);
            graphics.fillRect(codeFieldX + 5, 100, screenWidth, 10);
        }
        
        if (selection < 2) {
            if (cursorVisible) {
                // Show cursor.
                if (selection == 0) {
                    textRenderer.drawTextLine(new String(nameChars).trim(), graphics,
                            nameFieldX + 5, 80, nameCursor);
                    textRenderer.drawTextLine(maskedCode(), graphics,
                            codeFieldX + 5, 100, -1);
                }
                else {
                    if (selection == 1) {
                        textRenderer.drawTextLine(new String(nameChars).trim(), graphics,
                                nameFieldX + 5, 80, -1);
                        textRenderer.drawTextLine(maskedCode(), graphics,
                                codeFieldX + 5, 100, codeCursor);
                    }
                }
            }
            else {
                // Hide cursor.
                textRenderer.drawTextLine(new String(nameChars).trim(), graphics,
                        nameFieldX + 5, 80, -1);
                textRenderer.drawTextLine(maskedCode(), graphics,
                        codeFieldX + 5, 100, -1);
            }
        }
        else {
            // No cursor.
            textRenderer.drawTextLine(new String(nameChars).trim(), graphics,
                    nameFieldX + 5, 80, -1);
            textRenderer.drawTextLine(maskedCode(), graphics,
                    codeFieldX + 5, 100, -1);
        }
        
        // The selector uses the same row formula as the name screen, so rows 1 to 3 line up the
        // same way.
        graphics.drawImage(MMMIDlet.selectorImage, menuX - 20, 57 + 20 + selection * 20, 20);
        
    }
    
    /** Draws the player login screen. */
    private void drawLoginScreen() {
        graphics.setColor(0);
        // After the first paint only the strip from y 130 down is cleared and the dots are
        // redrawn, so the growing dot line animates without a full repaint.
        if (dirty) {
            dirty = false;
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            
            graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                    MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
            
            // Player login progress animated.
            textRenderer.drawTextLine("Logging in to Nimbus lobby.", graphics, -1, 90, -1);
            textRenderer.drawTextLine("Please wait", graphics, -1, 110, -1);
            
            textRenderer.drawTextLine(loginDots, graphics, 10, 140, -1);
        }
        else {
            // Clear the dots line.
            graphics.fillRect(0, 130, screenWidth, 150);
            textRenderer.drawTextLine(loginDots, graphics, 10, 140, -1);
        }
        
    }
    
    /** Draws a generic high level error screen. */
    private void drawErrorScreen() {
        // Painted once per arrival; errorMessage is drawn as it was when the error state was
        // entered.
        if (dirty) {
            dirty = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            
            graphics.drawImage(MMMIDlet.titleImage, (screenWidth - 
                    MMMIDlet.titleImage.getWidth()) >> 1, 5, 20);
            
            // Error message.
            textRenderer.drawTextLine("Network Error:", graphics, -1, 70, -1);
            
            textRenderer.drawTextLine(errorMessage, graphics, -1, 90, -1);
            textRenderer.drawTextLine("Press any button", graphics, -1, 130, -1);
            textRenderer.drawTextLine("to continue...", graphics, -1, 150, -1);
        }
    }
    
    /** Start the sequence to display the first logo.
     * @param next the next screen.
     */
    private void showFirstLogo(int next) {
        // Clearing quickStart here means reset no longer sends the screen back to state 0 once the
        // logos have begun.
        quickStart = false;
        shownState = FIRST_LOGO;
        pauseThenGo(next);
    }

    /** Start the sequence to display the second logo.
     * @param next the next screen.
     */
    private void showSecondLogo(int next) {
        shownState = SECOND_LOGO;
        pauseThenGo(next);
    }
    
    /** Start the sequence to display the third logo.
     * @param next the next screen.
     */
    private void showThirdLogo(int next) {
        shownState = THIRD_LOGO;
        pauseThenGo(next);
    }
    
    /** Start the sequence to display first legal screen.
     * @param next the next screen.
     */
    private void showLegalOne(int next) {
        try {
            // dirty has to be set because the legal draw cases paint only when dirty. If loading
            // fails, only a message is printed and the page field keeps its earlier value.
            dirty = true;
            legalPageOne = game.getText("legal1.txt");
        }
        catch (Exception e) {
            System.out.println("legal1 exception");
        }
        shownState = LEGAL_ONE;
        pauseThenGo(next);
    }
    
    /** Start the sequence to display second legal screen.
     * @param next the next screen.
     */
    private void showLegalTwo(int next) {
        try {
            // Drops the first page's text before loading the second.
            legalPageOne = null;
            dirty = true;
            legalPageTwo = game.getText("legal2.txt");
        }
        catch (Exception e) {
            System.out.println("legal2 exception");
        }
        shownState = LEGAL_TWO;
        pauseThenGo(next);
    }
    
    /** Start the sequence to display third legal screen.
     * @param next the next screen.
     */
    private void showLegalThree(int next) {
        try {
            // Drops the second page's text before loading the third.
            legalPageTwo = null;
            dirty = true;
            legalPageThree = game.getText("legal3.txt");
        }
        catch (Exception e) {
            System.out.println("legal3 exception");
        }
        shownState = LEGAL_THREE;
        pauseThenGo(next);
    }
    
    /** Wait a few seconds and enter the next screen. 
     * @param next the next screen.
     */
    private void pauseThenGo(int next) {
        stateStartTime = System.currentTimeMillis();
        // Each startup screen shows for 2000 ms counted from stateStartTime. The chain is
        // FIRST_LOGO, SECOND_LOGO, THIRD_LOGO, LEGAL_ONE, LEGAL_TWO, LEGAL_THREE, then MAIN, and
        // images are loaded a batch at a time as each screen is entered.
        stateDelay = 2000;
        state = 1;
        // state 1 hands the next 2000 ms to tick, which then copies next into state and runs the
        // following intro entry case.
        nextState = next;
    }
    
    /** Cycles the currently selected character up. */
    private void cycleCharUp() {
        if (selection < 2) {
            // Cycle character up.
            switch (selection) {
                case 0:
                    // UP steps through A to Z and then 0 to 9. A blank becomes 'A'; after 'Z' the
                    // code gives '[', which wraps to '0'; after '9' it gives ':', which is moved
                    // to 'A'.
                    if (nameChars[nameCursor] == ' ') {
                        nameChars[nameCursor] = 'A';
                    }
                    else {
                        nameChars[nameCursor]++;
                        if (nameChars[nameCursor] > 'Z') {
                            nameChars[nameCursor] = '0';
                        }
                        else if (nameChars[nameCursor] > '9' && 
                                nameChars[nameCursor] < 'A') {
                            nameChars[nameCursor] = 'A';
                        }
                    }
                    break;
                // The code field cycles through the same A to Z, 0 to 9 sequence as the name.
                case 1:
                    if (codeChars[codeCursor] == ' ') {
                        codeChars[codeCursor] = 'A';
                    }
                    else {
                        codeChars[codeCursor]++;
                        if (codeChars[codeCursor] > 'Z') {
                            codeChars[codeCursor] = '0';
                        }
                        else if (codeChars[codeCursor] > '9' && 
                                codeChars[codeCursor] < 'A') {
                            codeChars[codeCursor] = 'A';
                        }
                    }
                    break;
            }
        }
        else if (selection >= 2) {
            // Back to field select.
            selection--;
        }
    }
    
    /** Cycles the currently selected character down. */
    private void cycleCharDown() {
        if (selection < 2) {
            switch(selection) {
                case 0:
                    // DOWN runs the sequence backwards. A blank becomes '9'; '0' - 1 is '/', which
                    // wraps to 'Z'; 'A' - 1 is '@', which is moved to '9'.
                    if (nameChars[nameCursor] == ' ') {
                        nameChars[nameCursor] = '9';
                    }
                    else {
                        nameChars[nameCursor]--;
                        if (nameChars[nameCursor] < 'A' && 
                                nameChars[nameCursor] > '9') {
                            nameChars[nameCursor] = '9';
                        }
                        else if (nameChars[nameCursor] < '0') {
                            nameChars[nameCursor] = 'Z';
                        }
                    }
                    break;
                case 1:
                    if (codeChars[codeCursor] == ' ') {
                        codeChars[codeCursor] = '9';
                    }
                    else {
                        codeChars[codeCursor]--;
                        if (codeChars[codeCursor] < 'A' && 
                                codeChars[codeCursor] > '9') {
                            codeChars[codeCursor] = '9';
                        }
                        else if (codeChars[codeCursor] < '0') {
                            codeChars[codeCursor] = 'Z';
                        }
                    }
                    break;
            }
        }
        else if (selection >= 2) {
            // Back to field select.
            selection++;
            // On the action rows DOWN moves one row down, and past row 3 it wraps to row 0 in the
            // name layout or row 1 in the code layout, the first editable field of each.
            if (selection > 3) {
                if (nameEntry) {
                    selection = 0;
                }
                else {
                    selection = 1;
                }
            }
        }
    }
    
    /** Moves the cursor ahead. */
    private void advanceCursor() {
        switch (selection) {
            case 0:
                // A new position opens only after a non-blank character, and it starts as 'A'. The
                // name stops at 10 characters (cursor 9) and the code at 8 (cursor 7); for example
                // "AB" with the cursor on B becomes "ABA".
                if (nameChars[nameCursor] != ' ') {
                    if (nameCursor < 9) {
                        nameCursor++;
                        nameChars[nameCursor] = 'A';
                    }
                }
                break;
            case 1:
                if (codeChars[codeCursor] != ' ') {
                    if (codeCursor < 7) {
                        codeCursor++;
                        codeChars[codeCursor] = 'A';
                    }
                }
                break;
        }
    }
    
    /** Moves the cursor back. */
    private void retreatCursor() {
        switch (selection) {
            case 0:
                // Blanks the current character and steps back; index 0 is never blanked, so each
                // field keeps at least one character.
                if (nameCursor > 0) {
                    nameChars[nameCursor] = ' ';
                    nameCursor--;
                }
                break;
            case 1:
                if (codeCursor > 0) {
                    codeChars[codeCursor] = ' ';
                    codeCursor--;
                }
                break;
        }
    }
    
    /** Set up login screens. */
    private void prepareNameEntry() {
        // With no stored name the name layout opens on row 0; otherwise the code layout opens on
        // row 1, the code field.
        if (game.playerName.length() < 1) {
            nameEntry = true;
            selection = 0;
        }
        else {
            nameEntry = false;
            selection = 1;
        }
        if (nameEntry) {
            shownState = NAME;
            state = NAME;
        }
        else {
            shownState = CODE;
            state = CODE;
        }
        
        // The arrays are made on the first call only and reused afterwards, so repeated logins
        // overwrite them in place.
        if (nameChars == null) {
            nameChars = new char[10];
        }
        for (int i = 0; i < nameChars.length; i++) {
            nameChars[i] = ' ';
        }
        nameChars[0] = 'A';
        
        if (game.playerName != null) {
            if (game.playerName.length() > 0) {
                // Copies the stored name into the padded array with the cursor on its last
                // character; "BOB" gives cursor 2. The name must fit the 10-character array.
                game.playerName.getChars(0, game.playerName.length(), nameChars, 0);
                nameCursor = game.playerName.length() - 1;
            }
            else {
                nameCursor = 0;
            }
        }
        else {
            nameCursor = 0;
        }
        if (codeChars == null) {
            codeChars = new char[8];
        }
        for (int i = 0; i < codeChars.length; i++) {
            codeChars[i] = ' ';
        }
        // The code always starts over as a single 'A' with the cursor at 0; a stored code is never
        // loaded into the field.
        codeChars[0] = 'A';
        codeCursor = 0;

        // The field offsets depend on menuX and the label widths, so they are computed after the
        // layout is known and before any field is drawn.
        nameFieldX = menuX + textRenderer.measureText(game.getEntry(19));
        codeFieldX = menuX + textRenderer.measureText(game.getEntry(20));
    }
    
    /** Start the login screen processing. */
    private void startLogin() {
        // The dots restart empty on each login, and the PLAYER_LOGIN entry has already set dirty
        // so the wait screen paints in full first.
        loginDots = "";
        state = 1;
        stateDelay = -1;
        nextState = PLAYER_LOGIN;
        shownState = PLAYER_LOGIN;
        // Trimming drops the padding spaces, so a name typed as "BOB" is passed without the seven
        // trailing blanks.
        String name = new String(nameChars).trim();
        String code = new String(codeChars).trim();
        // From here canPause reports false, and the login runs on a SearchThread while the wait
        // screen animates.
        interactive = false;
        new SearchThread(this, name, code).start();
    }
}
