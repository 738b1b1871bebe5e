/*
 * Shows the end-of-game score summary over ten bouncing balls and, when the MIDlet is not both
 * connected and logged in, lets the player enter a three-character name that softkey 1 submits
 * with the final score. runFrame drives an integer state machine: state 0 builds sprites, scores
 * and a back buffer, then moves to 3 or 4; state 3 parks in the waiting state 1 and starts a
 * StopThread; states 4 and 6 repaint. Static text is painted once into backBuffer, and each frame
 * copies it and overlays the name, dots or sprites. A stateDelay of -1 holds state 1 until
 * something sets a delay and nextState.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreScreen extends BaseScreen {
   public static final int SPRITE_COUNT = 10;
   /**
    * Holds the report text painted once by paintText; drawResults and drawNameEntry copy it to the
    * screen each frame before drawing over it.
    */
   public Image backBuffer;
   /**
    * Start time for the stateDelay countdown, set when state 3 runs.
    */
   public long stateStart;
   /**
    * Milliseconds after stateStart before updateTimers copies nextState into state; -1 disables
    * the switch.
    */
   public long stateDelay;
   public int nextState;
   /**
    * Set whenever state 4 or 6 runs; drawError draws only while it is true and clears it.
    */
   public boolean needsRedraw;
   public long dotStart;
   public String loadingDots = "";
   /**
    * Time of the last blink toggle; blinkOn flips at most once per 250 ms and decides whether
    * drawNameEntry passes the cursor.
    */
   public long blinkTime;
   public boolean blinkOn;
   /**
    * Three name cells, each a space, A-Z or 0-9; allocated once and reused across resets.
    */
   public char[] nameChars;
   /**
    * Index into nameChars, kept between 0 and 2 by handleKey.
    */
   public int cursor;
   public boolean bonusEnabled;
   public int winPoints;
   public int lossPoints;
   public int bonusPoints;
   /**
    * Value submitted with the name: the MIDlet's score plus the time bonus points, minus the fall
    * points, plus any completion bonus.
    */
   public int finalScore;
   public String errorText;
   public String scoreText = "";
   public boolean connected = false;
   /**
    * Vertical start for content drawn below the back-buffer text; recomputed by paintText from the
    * report's line count.
    */
   public int contentY;
   public GameModel strings;
   public BouncingBall[] sprites;

   /**
    * Only records bonusEnabled; sprites, scores and the back buffer are created later by initGame
    * when state 0 runs.
    */
   public HighScoreScreen(int index, boolean bonusEnabled) {
      this.contentY = 0;
      this.bonusEnabled = bonusEnabled;
   }

   public final void runFrame() {
      switch(state) {
      case 0:
         this.initGame();
         break;
      case 1:
         this.animateSprites();
         this.updateTimers();
         break;
      case 2:
         midlet.switchScreen(MMMIDlet.MAIN_SCREEN, MunchersGameScreen.MAIN);
         break;
      case 3:
         // Enters the waiting state with no timed exit, so state 1 repeats until stateDelay is
         // set, for example by onBackKey.
         state = 1;
         stateDelay = -1L;
         nextState = 3;
         shownState = 3;
         stateStart = System.currentTimeMillis();
         (new StopThread(this)).start();
         break;
      case 4:
         shownState = 4;
         // State 4 is not left here; it stays until a key changes screens.
         needsRedraw = true;
         this.animateSprites();
         break;
      case 6:
         // Runs once: arms drawError and drops to the waiting state, keeping shownState at 6 so
         // the message stays.
         needsRedraw = true;
         state = 1;
         stateDelay = -1L;
         shownState = 6;
      }

      // Drawing follows shownState, not state, so state 1 keeps drawing whatever view was last
      // shown.
      this.drawState();
   }

   /**
    * Moves every ball one step and toggles blinkOn when 250 ms have passed since the last toggle.
    */
   private final void animateSprites() {
      for(int i = 0; i < SPRITE_COUNT; ++i) {
         this.sprites[i].move();
      }

      long now = System.currentTimeMillis();
      if(now - blinkTime >= 250L) {
         blinkOn = !blinkOn;
         blinkTime = now;
      }

   }

   public final void onShow() {
   }

   public final void drawState() {
      switch(shownState) {
      case 3:
      case 4:
         this.drawScreen();
         break;
      case 6:
         this.drawError();
      }

   }

   private final void drawScreen() {
      if(midlet.isConnected() && midlet.loggedIn) {
         this.drawResults();
      } else {
         this.drawNameEntry();
      }

   }

   private final void drawResults() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(backBuffer, 0, 0, 20);
      // connected is set only by initGame's online branch; when false the other message is shown
      // instead of the dots.
      if(!connected) {
         textRenderer.layoutText(strings.getEntry(25));
         textRenderer.drawText(graphics, -1, contentY + 30, false);
      } else {
         textRenderer.layoutText(strings.getEntry(52));
         textRenderer.drawText(graphics, -1, contentY + 30, false);
         graphics.setColor(0);
         // Clears a strip under the waiting message before redrawing the dots line.
         graphics.fillRect(0, contentY + 40, screenWidth, contentY + 50);
         textRenderer.drawTextLine(loadingDots, graphics, 10, contentY + 40, -1);
      }

      for(int i = 0; i < SPRITE_COUNT; ++i) {
         sprites[i].draw(graphics);
      }

   }

   private final void drawNameEntry() {
      graphics.setColor(BaseScreen.INITIAL);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      // The cursor index is passed only on blink-on frames and -1 otherwise; trim drops trailing
      // blank cells, so A, B, space shows as AB.
      if(blinkOn) {
         textRenderer.drawTextLine((new String(nameChars)).trim(), graphics, -1, contentY + 10, cursor);
      } else {
         textRenderer.drawTextLine((new String(nameChars)).trim(), graphics, -1, contentY + 10, -1);
      }

      for(int i = 0; i < SPRITE_COUNT; ++i) {
         sprites[i].draw(graphics);
      }

      textRenderer.drawSoftKey(strings.getEntry(GameModel.SAVE_TEXT_INDEX), graphics, TextRenderer2.DEFAULT_MODE);
   }

   private final void drawError() {
      // Drawn once per entry into state 6; later frames leave the message on screen untouched.
      if(needsRedraw) {
         needsRedraw = false;
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         textRenderer.drawTextLine("Network Error:", graphics, -1, 70, -1);
         textRenderer.drawTextLine(errorText, graphics, -1, 90, -1);
         textRenderer.drawTextLine("Press any button", graphics, -1, 130, -1);
         textRenderer.drawTextLine("to continue...", graphics, -1, 150, -1);
      }

   }

   public final void onRelease(int keyCode, int action) {
   }

   public final void onRepeat(int keyCode, int action) {
      // Held keys scroll the name only in name-entry mode; online, repeats are ignored.
      if(!midlet.isConnected() || !midlet.loggedIn) {
         this.handleKey(keyCode, action);
      }

   }

   public final void onPress(int keyCode, int action) {
      // Uses the same online test as drawScreen, so keys go to the view that is showing.
      if(midlet.isConnected() && midlet.loggedIn) {
         this.onBackKey(keyCode, action);
      } else {
         this.handleKey(keyCode, action);
      }

   }

   public final void onBackKey(int keyCode, int action) {
      // Without a connection the screen is left at once; online, a key on the error screen sets a
      // zero delay and nextState 4, so the next updateTimers in state 1 moves to state 4.
      if(!connected) {
         midlet.switchScreen(MMMIDlet.MAIN_SCREEN, MunchersGameScreen.MAIN);
      } else if(shownState == 6) {
         stateDelay = 0L;
         nextState = 4;
      }

   }

   public final void handleKey(int keyCode, int action) {
      // Any key except the two softkeys edits the name through its game action.
      if(keyCode != FullCanvas.KEY_SOFTKEY1 && keyCode != FullCanvas.KEY_SOFTKEY2) {
         switch(action) {
         case Canvas.UP:
            // Up turns a blank into A, otherwise steps through A-Z then 0-9 and back: Z+1 becomes
            // 0, and 9+1, which is ':', becomes A.
            if(nameChars[cursor] == ' ') {
               nameChars[cursor] = 'A';
            } else {
               nameChars[cursor]++;
               if(nameChars[cursor] > 'Z') {
                  nameChars[cursor] = '0';
               } else if(nameChars[cursor] > '9' && nameChars[cursor] < 'A') {
                  nameChars[cursor] = 'A';
               }
            }
            break;
         case Canvas.LEFT:
            // Left blanks the current cell before moving back, so no characters remain to the
            // right of the cursor.
            if(cursor > 0) {
               nameChars[cursor] = ' ';
               --cursor;
            }
            break;
         case Canvas.RIGHT:
            // Right moves on only from a filled cell and never past index 2, so the name has no
            // gaps; the new cell starts at A.
            if(nameChars[cursor] != ' ' && cursor < 2) {
               ++cursor;
               nameChars[cursor] = 'A';
            }
            break;
         case Canvas.DOWN:
            // Down is the reverse cycle: a blank becomes 9, A-1 ('@') wraps to 9, and 0-1 ('/')
            // wraps to Z.
            if(nameChars[cursor] == ' ') {
               nameChars[cursor] = '9';
            } else {
               nameChars[cursor]--;
               if(nameChars[cursor] < 'A' && nameChars[cursor] > '9') {
                  nameChars[cursor] = '9';
               } else if(nameChars[cursor] < '0') {
                  nameChars[cursor] = 'Z';
               }
            }
         }
      } else {
         // Softkey 1 submits the trimmed name with finalScore and returns to the main screen;
         // softkey 2 does nothing here.
         if(keyCode == FullCanvas.KEY_SOFTKEY1) {
            midlet.submitScore((new String(nameChars)).trim(), finalScore);
            midlet.switchScreen(MMMIDlet.MAIN_SCREEN, MunchersGameScreen.MAIN);
         }

      }
   }

   /**
    * Sending state back to 0 makes the next runFrame rebuild everything through initGame.
    */
   public final void reset() {
      state = 0;
   }

   public final void onPause() {
   }

   public final void onExit() {
   }

   /**
    * Picks the layout with the same online test as drawScreen; both branches set contentY,
    * overwriting the value initGame stored.
    */
   private final void paintText(Graphics graphics) {
      if(midlet.isConnected() && midlet.loggedIn) {
         this.paintBonusText(graphics);
      } else {
         this.paintPlainText(graphics);
      }

   }

   /**
    * Draws header, report and final score in font modes 2, 1, 2 and ends in mode 1; the score line
    * follows the report, so a three-line report gives contentY 90 + 30 = 120 with the bonus, or 80
    * + 30 = 110 without.
    */
   private final void paintBonusText(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if(bonusEnabled) {
         textRenderer.setFontMode((byte) 2);
         textRenderer.layoutText(strings.getEntry(31) + "~~" + strings.getEntry(32));
         textRenderer.drawText(graphics, -1, 30, false);
         textRenderer.setFontMode((byte) 1);
         int lines = textRenderer.layoutText(scoreText);
         textRenderer.drawText(graphics, -1, 75, false);
         textRenderer.setFontMode((byte) 2);
         contentY = 90 + lines * 10;
         textRenderer.layoutText(strings.getEntry(38) + ": " + finalScore);
         textRenderer.drawText(graphics, -1, contentY, false);
         textRenderer.setFontMode((byte) 1);
      } else {
         textRenderer.setFontMode((byte) 2);
         textRenderer.drawTextLine(strings.getEntry(51), graphics, -1, 30, -1);
         textRenderer.setFontMode((byte) 1);
         int lines = textRenderer.layoutText(scoreText);
         textRenderer.drawText(graphics, -1, 60, false);
         textRenderer.setFontMode((byte) 2);
         contentY = 80 + lines * 10;
         textRenderer.layoutText(strings.getEntry(38) + ": " + finalScore);
         textRenderer.drawText(graphics, -1, contentY, false);
         textRenderer.setFontMode((byte) 1);
      }

   }

   /**
    * Same layout as paintBonusText, then moves 20 pixels further and draws the name prompt; with a
    * three-line report and no bonus contentY ends at 110 + 20 = 130, and drawNameEntry puts the
    * name at 140.
    */
   private final void paintPlainText(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if(bonusEnabled) {
         textRenderer.setFontMode((byte) 2);
         textRenderer.layoutText(strings.getEntry(31) + "~~" + strings.getEntry(32));
         textRenderer.drawText(graphics, -1, 30, false);
         textRenderer.setFontMode((byte) 1);
         int lines = textRenderer.layoutText(scoreText);
         textRenderer.drawText(graphics, -1, 75, false);
         textRenderer.setFontMode((byte) 2);
         contentY = 90 + lines * 10;
         textRenderer.layoutText(strings.getEntry(38) + ": " + finalScore);
         textRenderer.drawText(graphics, -1, contentY, false);
         textRenderer.setFontMode((byte) 1);
      } else {
         textRenderer.setFontMode((byte) 2);
         textRenderer.drawTextLine(strings.getEntry(51), graphics, -1, 30, -1);
         textRenderer.setFontMode((byte) 1);
         int lines = textRenderer.layoutText(scoreText);
         textRenderer.drawText(graphics, -1, 60, false);
         textRenderer.setFontMode((byte) 2);
         contentY = 80 + lines * 10;
         textRenderer.layoutText(strings.getEntry(38) + ": " + finalScore);
         textRenderer.drawText(graphics, -1, contentY, false);
         textRenderer.setFontMode((byte) 1);
      }

      contentY += 20;
      textRenderer.layoutText(strings.getEntry(19) + ":");
      textRenderer.drawText(graphics, -1, contentY, false);
   }

   /**
    * Must run before any other state, since it creates the strings, sprites and back buffer that
    * the drawing code reads.
    */
   private final void initGame() {
      strings = midlet.gameData;
      connected = false;
      sprites = new BouncingBall[SPRITE_COUNT];

      for(int i = 0; i < SPRITE_COUNT; ++i) {
         sprites[i] = new BouncingBall(this, screenWidth, screenHeight, 10);
      }

      // Scores come first because both report builders print winPoints, lossPoints and
      // bonusPoints.
      this.computeScores();
      if(bonusEnabled) {
         contentY = this.buildBonusReport();
      } else {
         contentY = this.buildReport();
      }

      // The back buffer is painted only here; later changes to the report text do not reach the
      // screen.
      backBuffer = Image.createImage(screenWidth, screenHeight);
      this.paintText(backBuffer.getGraphics());
      if(midlet.isConnected() && midlet.loggedIn) {
         if(midlet.loggedIn) {
            // Online: mark connected and go to state 3, which starts the StopThread on the next
            // frame; dotStart begins the loading-dot timer.
            connected = true;
            state = 3;
            shownState = 3;
            dotStart = System.currentTimeMillis();
            return;
         } else {
            state = 4;
            shownState = 4;
         }
      } else {
         textRenderer.measureText(strings.getEntry(19));
         // nameChars survives reset, so it is allocated once, then cleared to blanks with the
         // first cell set to A.
         if(nameChars == null) {
            nameChars = new char[3];
         }

         for(int i = 0; i < nameChars.length; ++i) {
            nameChars[i] = ' ';
         }

         cursor = 0;
         nameChars[0] = 'A';
      }

      // Name entry ends in state 4 with a redraw request.
      state = 4;
      shownState = 4;
      needsRedraw = true;
   }

   /**
    * Builds the '~'-separated report: completion bonus, time bonus x 1000, falls x -1000, and a
    * total without midlet.score; a time bonus of 3 and 2 falls give 3000, -2000 and 20000 + 3000 -
    * 2000 = 21000. Returns layoutText's result, which paintText uses as the line count.
    */
   private final int buildBonusReport() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(strings.getEntry(33) + ": 20000~");
      buffer.append(strings.formatText(34, String.valueOf(midlet.timeBonus)));
      buffer.append(" x 1000: " + winPoints + "~");
      buffer.append(strings.formatText(35, String.valueOf(midlet.falls)));
      buffer.append(" x -1000: -" + lossPoints + "~");
      buffer.append(strings.getEntry(37) + ": " + (winPoints - lossPoints + bonusPoints));
      this.scoreText = buffer.toString();
      return textRenderer.layoutText(this.scoreText);
   }

   /**
    * Same report without the completion line; its total is winPoints - lossPoints, since
    * bonusPoints stays 0 when the bonus is off.
    */
   private final int buildReport() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(strings.formatText(34, String.valueOf(midlet.timeBonus)));
      buffer.append(" x 1000: " + winPoints + "~");
      buffer.append(strings.formatText(35, String.valueOf(midlet.falls)));
      buffer.append(" x -1000: -" + lossPoints + "~");
      buffer.append(strings.getEntry(37) + ": " + (winPoints - lossPoints + bonusPoints));
      this.scoreText = buffer.toString();
      return textRenderer.layoutText(this.scoreText);
   }

   /**
    * With a score of 5000, time bonus 3, 2 falls and the bonus on, finalScore is 5000 + 3000 -
    * 2000 + 20000 = 26000.
    */
   private final void computeScores() {
      winPoints = 0;
      lossPoints = 0;
      bonusPoints = 0;
      winPoints = midlet.timeBonus * 1000;
      lossPoints = midlet.falls * 1000;
      if(bonusEnabled) {
         bonusPoints = 20000;
      }

      finalScore = midlet.score + winPoints - lossPoints + bonusPoints;
   }

   private final void fetchScores() {
      Vector entries = new Vector();
      if(MMMIDlet.cheatMode) {
         // value after the ':' of the fifth entry, "---" when empty
         String slotScore = strings.saveSlots[4].substring(strings.saveSlots[4].indexOf(':') + 1);
         int score;
         if(slotScore.equals("---")) {
            score = 0;
         } else {
            score = Integer.parseInt(slotScore);
         }
         this.finalScore = score + 10;
      }

      // The MIDlet returns an error text or null and fills entries; the error is only printed
      // here.
      this.errorText = midlet.fetchScores(finalScore, midlet.username, entries);
      if(errorText != null) {
         System.out.println(errorText);
      }

      try {
         if(entries != null && entries.size() > 0) {
            Enumeration enumeration = entries.elements();

            // Copies at most six entries, into slots 0 to 5; any exception during the copy is
            // ignored and keeps the slots already written.
            for(int i = 0; enumeration.hasMoreElements() && i <= 5; ++i) {
               strings.saveSlots[i] = (String)enumeration.nextElement();
            }
         }
      } catch (Exception e) {
      }

   }

   private final void updateTimers() {
      long now = System.currentTimeMillis();
      // While waiting, adds a dot every 250 ms; after the 51st dot the line empties, a cycle of
      // about 12.75 seconds.
      if(shownState == 3 && now - dotStart >= 250L) {
         loadingDots = loadingDots + ".";
         if(loadingDots.length() > 50) {
            loadingDots = "";
         }

         dotStart = now;
      }

      if(now - blinkTime >= 250L) {
         blinkOn = !blinkOn;
         blinkTime = now;
      }

      // A stateDelay of 0 switches on the next call; -1 never switches.
      if(stateDelay != -1L && now - stateStart >= stateDelay) {
         state = nextState;
      }

   }

   public final boolean canPause() {
      return true;
   }

   /**
    * Static entry point that lets other classes run the private fetchScores on a given screen.
    */
   public static void startFetchScores(HighScoreScreen screen) {
      screen.fetchScores();
   }
}
