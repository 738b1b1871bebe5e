/*
 * Runs one play screen of an isometric ball-rolling game as a state machine that runFrame advances
 * once per tick, moving through loading, a level-start popup, play, pause, time-out and the
 * results screen; drawState then renders whatever screenState names. Loading runs on a
 * LoaderThread given this screen, and loadLevelFor is the static entry into loadLevel, which
 * places the ball, hazards and timer for levelIndex and then sets gameState to STATE_LEVEL_START.
 * During play, updateGame turns key flags and tile slopes into ball velocity, resolves hazards,
 * walls and drops, scrolls, fires zone effects after a countdown and runs the clock. Positions are
 * map units with 64 per tile, projected to pixels by x' = (-4x+4y)>>6 and y' = (2x+2y)>>6.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all fields are public and are shared between the tick methods, the key handlers and the
 * loader; key and pause callbacks only set flags that the next runFrame reads.
 */
public class LevelScreen extends BaseScreen {
  /**
   * The STATE_* values feed three fields: gameState picks what runFrame does, screenState picks
   * what drawState draws, and inputMode picks how onPress reacts and, while waiting in
   * STATE_RUNNING, which state gameState takes once stateTimeout has run out.
   */
  public static final int STATE_BOOT = 0;
  /**
   * Key codes matched one at a time against presses during play when MMMIDlet.cheatMode is set;
   * cheatIndex counts how many have matched in a row.
   */
  public int[] cheatSequence = {
    '*', '2', '3', '8', '2', '6', '2', '3'
  };
  public int cheatIndex = 0;
  /**
   * A waiting state: updateRunning animates the loading dots and, once stateTimeout milliseconds
   * have passed since stateStartTime, copies inputMode into gameState. A timeout of -1 waits until
   * something else sets gameState.
   */
  static final int STATE_RUNNING = 1;
  static final int STATE_LEVEL_START = 3;
  public static final int STATE_PLAY = 4;
  public static final int STATE_TIMEOUT = 5;
  static final int STATE_LEVEL_END = 7;
  /**
   * As gameState it stops the music and parks in STATE_RUNNING with timeout -1, so the game stays
   * paused until a soft key handled in onPress resumes it.
   */
  private static final int STATE_PAUSED = 8;
  /**
   * As gameState it redraws the loading screen and drops back to STATE_BOOT, which starts a fresh
   * loader; reset() and the goal effects in applyZoneEffect use it to load a level.
   */
  private static final int STATE_LOAD_LEVEL = 10;
  public int gameState;
  public int screenState;
  /**
   * Milliseconds from System.currentTimeMillis when the current wait began; stateTimeout is the
   * wait length in milliseconds, or -1 for no limit.
   */
  public long stateStartTime;
  public long stateTimeout;
  public int inputMode;
  public int overlayOffsetX;
  public int overlayOffsetY;
  public int markerOffsetX;
  public int markerOffsetY;
  public int originX;
  public int originY;
  /**
   * Vertical pixel offset of the level image; updateScroll keeps it within 0..maxScroll and every
   * draw method subtracts it.
   */
  public int scrollY = 0;
  public boolean scrollingDown = false;
  public boolean scrollingUp = false;
  /**
   * Level image height minus screen height, set by loadLevel.
   */
  public int maxScroll;
  public int scrollFrames = 0;
  public boolean accelerate = false;
  public boolean brake = false;
  public boolean turnLeft = false;
  public boolean turnRight = false;
  public int levelIndex = 0;
  /**
   * Level for the next loadLevel to switch to; -1 keeps levelIndex as it is.
   */
  public int pendingLevel = -1;
  /**
   * True while the ball is falling after leaving an edge: velocity updates, steering and scrolling
   * stop, and drawBall lifts the ball by player.flags instead of terrain height.
   */
  public boolean ballCaptured = false;
  /**
   * Map position of the player on the last flat tile of nonzero height; a fall puts the ball back
   * here when gameModel.applyRegion returns false.
   */
  public int lastSafeX;
  public int lastSafeY;
  /**
   * Trigger region the player is in, -1 for none. zoneDelay counts ticks down to applyZoneEffect;
   * -1 means nothing pending, and checkZoneTrigger ignores new regions until it is -1 again.
   */
  public int zoneId = -1;
  public int zoneDelay = -1;
  /**
   * Level-one cycle value 0, 1 or 2 from updatePhase; it picks the meter frame and the slope and
   * lift of the ramp zone.
   */
  public int animPhase = 0;
  public int animTimer = 0;
  /**
   * When false drawBall skips drawing the ball; it is cleared once a captured ball has no visible
   * pixel and set again when a fall starts or ends.
   */
  public boolean redrawMask = true;
  public boolean paused = false;
  /**
   * Level-two falling blocks run only while this is set, which zone 13 does.
   */
  public boolean obstaclesActive = false;
  /**
   * Three {x, y} slots in map units; x of -1 marks a free slot.
   */
  public int[][] obstacles;
  /**
   * Time of the last block spawn; updateSpawnTimer spawns again 3000 ms after it.
   */
  public long endTime = 0;
  /**
   * Set while the player rests on a falling block; drawBall lifts the ball 2 px and applySteering
   * stops braking at offsetX 5200.
   */
  public boolean onRail = false;
  /**
   * Set when a block pushes the ball back from below; drawBall then adds shadeOffsets to the
   * surface depths it tests against.
   */
  public boolean hitObstacle = false;
  /**
   * endTime minus the time of pausing, so resumeGame can restore the spawn clock without counting
   * the paused time.
   */
  public long remainingTime = 0;

  /*********************
   * LEVEL COMPONENTS  *
   *********************/

  // level 1
  public Walker trapOne = null;
  /**
   * Step codes handed to the Walker constructor in createLevelOneTraps, one array per trap.
   */
  public static final int[] trapPathOne = {0, 1, 1, 0, 1, 1, 3, 2, 3, 2, 2, 0, 0, 2, 3, 3};
  public Walker trapTwo = null;
  public static final int[] trapPathTwo = {0, 2, 2, 0, 2, 2, 3, 1, 3, 1, 1, 0, 0, 1, 3, 3};
  public Walker trapThree = null;
  public static final int[] trapPathThree = {0, 1, 0, 1, 0, 0, 2, 3, 2, 3, 3, 1, 1, 3, 2, 2};

  // level 2
  public Walker enemyOne = null;
  /**
   * Step codes for the two level-two Walkers built in createLevelTwoTraps.
   */
  public static final int[] spikePathOne = {1, 1, 1, 1, 1, 0, 0, 3, 3, 2, 2, 2, 2, 2};
  public Walker enemyTwo = null;
  public static final int[] spikePathTwo = {3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0, 0};
  /**
   * The four MovingSprite hazards are passed to checkTrapCollision, whose parameter is a Walker,
   * so MovingSprite must be a Walker subtype.
   */
  public MovingSprite enemyThree = null;
  public MovingSprite enemyFour = null;
  public MovingSprite enemyFive = null;
  public MovingSprite enemySix = null;
  public static final int[] rollerPath =
      {1, 1, 0, 0, 2, 3, 2, 3};
  /**
   * Fifty-six step codes shared by enemyFour, enemyFive and enemySix, which are built with last
   * arguments 0, 17 and 38.
   */
  public static final int[] movingPath =
      {
        0,
        2,
        2,
        0,
        0,
        0,
        2,
        2,
        2,
        2,
        3,
        1,
        1,
        1,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        1,
        1,
        1,
        3,
        2,
        2,
        2,
        2,
        0,
        0,
        0,
        0,
        2,
        2,
        3,
        1,
        1,
        3,
        3,
        3,
        3,
        3,
        3,
        1,
        1,
        3,
        3,
        3,
        3,
        3,
        3,
        3,
        1,
        1
      };
  /**
   * Set by teleporting zone effects so the next landing in updatePlayerPhysics keeps the new
   * position instead of going back to lastSafeX/Y; cleared after one use.
   */
  public boolean skipReset = false;
  /**
   * Set on entering a goal region; updatePlayerPhysics then pins the ball instead of letting it
   * fall, and loadLevel clears it.
   */
  public boolean goalReached = false;

  /**************
   * IMAGE DATA *
   **************/

  public Image levelImage = null;

  /*****************
   * SPRITES       *
   *****************/

  // the player ball
  public ViewState player;
  // level 1 marbles
  public SpinningArm marbleOne;
  public SpinningArm marbleTwo;

  /*******************************
   * BOUNCING ANIMATION COMPONENTS*
   *******************************/

  public long bounceStart;
  /**
   * Length of a bounce in milliseconds; bouncing stays true until that much time has passed since
   * bounceStart, and bounceFrame counts the ticks in between.
   */
  public long bounceDuration = 0;
  public boolean bouncing = false;
  /**
   * Time of the last updateTimer call; it is set when play starts so time spent in the popup or
   * pause is not charged.
   */
  public long lastTickTime;
  /**
   * Level time left in milliseconds, counted down at half the wall-clock rate.
   */
  public long timeRemaining = 0;
  public int score = 0;
  /**
   * Wall-clock milliseconds gathered towards the next 10-point award.
   */
  public long tickAccumulator = 0;
  public int bounceFrame;

  // loading dots timer
  public long blinkTime;

  // ui
  public String loadingDots = "";
  /**
   * Set when a one-shot screen must be drawn; drawState draws the pause, time-out and loading
   * texts once and clears it.
   */
  public boolean messageDirty;

  // set once the level has been entered and fallen off
  public boolean ballReset = false;
  /**
   * Set on the tick a fall starts; the next updateGame turns it into ballCaptured.
   */
  public boolean ballDropping = false;

  // cleared once a level has loaded
  public boolean loading = true;

  // set by canPause; keeps loadLevel from starting the music
  public boolean holdMusic = false;

  // reload requested by onExit, done on the next tick while playing
  public boolean pendingReload = false;

  public LevelScreen() {
    super();
  }
  /**
   * advance the state machine one tick
   */
  public final void runFrame() {

    // Each tick handles exactly one gameState case, draws, and then performs any music reload
    // onExit asked for.
    switch (gameState) {
      // Starts the loader thread and parks in STATE_RUNNING with no timeout, so only loadLevel
      // moves the game on, by setting STATE_LEVEL_START; the dots keep animating because
      // screenState is STATE_LOAD_LEVEL.
      case STATE_BOOT:
        gameState = STATE_RUNNING;
        inputMode = STATE_RUNNING;
        screenState = STATE_LOAD_LEVEL;
        stateTimeout = -1;
        // begin load
        startLoader();
        break;
      case STATE_RUNNING:
        updateRunning();
        break;
      case STATE_LEVEL_START:
        showLevelStart();
        break;
      case STATE_PLAY:
        updateGame();
        break;
      case STATE_TIMEOUT:
        // Reached when updateTimer runs out of time; showLevelEnd shows the message for 5000 ms
        // and then inputMode STATE_LEVEL_END takes effect.
        gameModel.releaseMusic();
        showLevelEnd();
        break;
      case STATE_LEVEL_END:
        gameModel.releaseMusic();
        // The final score goes to the midlet before the results screen is shown.
        midlet.score = score;
        midlet.switchScreen(MMMIDlet.RESULTS_SCREEN, -1);
        break;
      case STATE_PAUSED:
        // Entered from onPress or onPause; the wait never times out, so only resumeGame (through
        // stateTimeout 0) or a switch to the main screen ends it.
        gameModel.stopMusic();
        gameState = STATE_RUNNING;
        inputMode = STATE_PAUSED;
        screenState = STATE_PAUSED;
        stateTimeout = -1;
        break;
      case STATE_LOAD_LEVEL:
        // level loaded, reset
        messageDirty = true;
        // Returns to STATE_BOOT so the next tick starts a loader, which loads pendingLevel if one
        // is set.
        gameState = STATE_BOOT;
        inputMode = STATE_BOOT;
        screenState = STATE_LOAD_LEVEL;
        loading = true;
        break;
    }

    // draw frame output
    drawState();

    // deferred reload requested by onExit
    if (pendingReload && gameState == STATE_PLAY) {
      // Music is started here only once the game is back in play, so leaving and returning during
      // a pause or load does not start it early.
      gameModel.playMusic(levelIndex);
      pendingReload = false;
    }
  }
  /**
   * draw frame
   */
  public final void drawState() {

    // States other than the five handled here draw nothing on this tick.
    switch (screenState) {
      case STATE_LEVEL_START:
        // The start popup is redrawn every tick on top of the level, for the 2000 ms that
        // showLevelStart waits.
        drawFrame();
        textRenderer.layoutText(gameModel.getEntry(9));
        textRenderer.drawText(graphics, -1, -1, true);
        break;
      case STATE_PLAY:
        drawFrame();
        break;
      case STATE_TIMEOUT:
        // drawn once, then idle
        if (messageDirty) {
          // Time-out and pause screens are drawn once and then left as they are until messageDirty
          // is set again.
          messageDirty = false;
          drawFrame();
          textRenderer.layoutText(gameModel.getEntry(53) + "~" + gameModel.getEntry(54));
          textRenderer.drawText(graphics, -1, 90, true);
        }
        break;
      case STATE_PAUSED:
        if (messageDirty) {
          messageDirty = false;
          drawFrame();
          textRenderer.layoutText(gameModel.getEntry(18));
          textRenderer.drawText(graphics, -1, 90, true);
        }
        break;
      case STATE_LOAD_LEVEL:
        {
          // The black background, title and text are drawn once; the dots line below is redrawn
          // every tick as updateRunning grows it.
          if (messageDirty) {
            messageDirty = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // draw title
            graphics.drawImage(
              MMMIDlet.titleImage,
              (screenWidth - MMMIDlet.titleImage.getWidth()) >> 1,
              5,
              Graphics.LEFT | Graphics.TOP);
            textRenderer.layoutText(gameModel.getEntry(50) + "~" + gameModel.getEntry(47));
            textRenderer.drawText(graphics, -1, -1, false);
          }
          // loading dots
          textRenderer.drawTextLine(loadingDots, graphics, 10, 120, -1);
          break;
        }
    }
  }
  /**
   * draw all level elements
   */
  private final void drawFrame() {

    // background color
    drawBackground();
    // timer (before translation, so unmoving)
    drawTimer();
    // score
    drawScore();
    // translate the level view
    super.translateToCenter();

    // if level 1 and in one of the ramp zones, draw the meter first
    if (levelIndex == 1 && (zoneId == 9 || zoneId == 11)) drawMeter();
    // level one elements
    if (levelIndex == 1) {
      // marbleOne is placed with the level origin and its terrain height; marbleTwo uses the fixed
      // origin (76, 14) and no height.
      drawMarble(marbleOne);
      placeMarble(marbleTwo);
      // The meter is drawn exactly once per frame: before the marbles when zoneId is 9 or 11,
      // otherwise after the traps.
      drawTraps();
      // unless on a ramp, draw the meter after the traps
      if (zoneId != 10 && (zoneId == 9 || zoneId == 11)) {
      } else drawMeter();
    } else if (levelIndex == 2) {
      // The ball is drawn last, so it covers the hazards except where drawBall's depth test hides
      // its pixels.
      drawEnemies();
      drawObstacles();
    }
    // draw the game ball
    drawBall(player);

    // return translation to default
    super.resetTranslation();
  }
  /**
   * handle keypress
   */
  public final void onPress(int keyCode, int action) {
    // '#' is ignored while playing
    if (inputMode == STATE_PLAY && keyCode == Canvas.KEY_POUND) {
      return;
    }
    // inputMode rather than gameState decides, because gameState stays STATE_RUNNING during the
    // popup and the pause; during the popup inputMode is already STATE_PLAY.
    switch (inputMode) {
      case STATE_PLAY:
        // Sets the steering flags or pauses; the sound toggle and cheat steps below run after it
        // for the same key.
        applyKeyAction(keyCode, action);

        // menu toggle
        if (keyCode == Canvas.KEY_POUND) {
          if (gameModel.soundOn) {
            gameModel.releaseMusic();
            gameModel.soundOn = false;
          } else {
            gameModel.soundOn = true;
            gameModel.playMusic(levelIndex);
            gameModel.resumeMusic();
          }
        }

        // advance cheat
        if (MMMIDlet.cheatMode) {
          // Any key that does not match resets the count to 0, so the codes must be pressed
          // without anything between them.
          if (keyCode == cheatSequence[cheatIndex]) cheatIndex++;
          else cheatIndex = 0;

          // After a full match the level's goal zone is set with a 10-tick delay, so
          // applyZoneEffect finishes the level just as a goal region would, with the same 100
          // points.
          if (cheatIndex == cheatSequence.length) {
            // jump to the level's goal
            switch (levelIndex) {
              case 0:
                zoneId = 2;
                break;
              case 1:
                zoneId = 3;
                break;
              case 2:
                zoneId = 4;
                break;
            }
            // apply effect
            goalReached = true;
            zoneDelay = 10;
            // bonus score
            score = score + 100;
            // complete
            cheatIndex = 0;
          }
        }
        break;
      case STATE_PAUSED:
        // Key code -7 stores the level through setLevel(levelIndex, false) and leaves for the main
        // screen; -6 resumes; canvas.resume runs for any key pressed while paused.
        if (keyCode == -7) {
          midlet.setLevel(levelIndex, false);
          midlet.verifyConnection();
          midlet.switchScreen(MMMIDlet.MAIN_SCREEN, MunchersGameScreen.MAIN);
        } else if (keyCode == -6) {
          resumeGame();
        }
        canvas.resume();
        break;
    }
  }

  /**
   * reports whether the level has loaded; also keeps loadLevel from starting the music
   */
  public final boolean canPause() {
    // Set on every call. While set, loadLevel does not start the music; onPause clears it.
    holdMusic = true;
    // True once a level has loaded, until reset() or the next load sets loading.
    return loading == false;
  }
  /**
   * pause the running level
   */
  public final void onPause() {

    // don't pause on the time-out screen
    if (screenState == STATE_TIMEOUT) return;
    // pause the game
    this.gameModel.stopMusic();

    // endTime lies in the past, so this is usually negative: with the last spawn 1000 ms ago it is
    // -1000, and resumeGame sets endTime to 1000 ms before the resume time, leaving 2000 ms to the
    // next spawn.
    remainingTime = endTime - System.currentTimeMillis();
    // go to the pause state
    gameState = STATE_PAUSED;
    // runFrame's pause case runs on the next tick; messageDirty makes drawState show the pause
    // text once.
    messageDirty = true;
    // showLevelStart reads this to send the popup into the pause instead of play.
    paused = true;
    // Cleared so the next loadLevel starts the music again.
    holdMusic = false;
    canvas.onHidden();
  }
  /**
   * leaving the screen
   */
  public final void onExit() {
    // The reload is deferred until runFrame sees gameState back in STATE_PLAY.
    gameModel.releaseMusic();
    // reload on the next tick while playing
    pendingReload = true;
  }
  /**
   * resume execution after pause
   */
  public final void resumeGame() {

    // unpause
    gameModel.resumeMusic();
    // set input and screen states
    inputMode = STATE_PLAY;
    // gameState is still STATE_RUNNING from the pause case, so the zero timeout below passes on
    // the next updateRunning and inputMode STATE_PLAY becomes gameState.
    paused = false;
    // Entering play through updateRunning also resets lastTickTime, so the paused time is not
    // taken off the level clock.
    stateTimeout = 0;
    messageDirty = true;
    // resume the spawn clock
    endTime = System.currentTimeMillis() + remainingTime;
  }
  /**
   * reset all state data
   */
  public final void reset()
  {

    // The next runFrame shows the loading screen and returns to STATE_BOOT, which starts the
    // loader for levelIndex 0.
    gameState = STATE_LOAD_LEVEL;
    // Totals kept on the midlet across levels start again from zero here.
    midlet.score = 0;
    midlet.falls = 0;
    midlet.timeBonus = 0;
    midlet.startTime = System.currentTimeMillis();

    // rendering
    overlayOffsetX = 0;
    overlayOffsetY = 0;
    markerOffsetX = 0;
    markerOffsetY = 0;
    originX = 0;
    originY = 0;
    scrollY = 0;
    scrollingDown = false;
    scrollingUp = false;
    maxScroll = 0;
    scrollFrames = 0;
    // input bits
    accelerate = false;
    brake = false;
    turnLeft = false;
    turnRight = false;

    // level
    levelIndex = 0;
    pendingLevel = -1;
    ballCaptured = false;
    lastSafeX = 0;
    lastSafeY = 0;

    zoneId = -1;
    zoneDelay = -1;
    animPhase = 0;
    animTimer = 0;
    redrawMask = true;

    paused = false;
    obstaclesActive = false;
    endTime = 0;
    onRail = false;
    hitObstacle = false;
    remainingTime = 0;

    // bounce animation
    bounceStart = 0;
    bounceDuration = 0;
    bouncing = false;

    // timer
    lastTickTime = 0;
    timeRemaining = 0;

    score = 0;

    tickAccumulator = 0;
    bounceFrame = 0;

    blinkTime = 0;
    loadingDots = "";
    paused = false;
    // canPause reports false until the loader has finished a level.
    loading = true;
    holdMusic = false;

  }

  public final void onShow()
  {
  }
  /**
   * count down the level timer and add the periodic score
   */
  private final void updateTimer()
  {
     long now = System.currentTimeMillis();

    long elapsed = now - lastTickTime;
    // Only half the elapsed time is charged: a 101 ms tick takes 50 ms off. Values of 99000 or
    // more are not counted down.
    if (timeRemaining < 99000) timeRemaining -= elapsed / 2;
    lastTickTime = now;

    // apply the periodic score
    tickAccumulator += elapsed;
    // The accumulator is set to 0 rather than reduced, so overshoot is dropped: 4990 ms plus a 40
    // ms tick gives 10 points and loses 30 ms.
    if (tickAccumulator >= 5000) {
      score+=10;
      tickAccumulator = 0;
    }

    // Both states change at once, so the next runFrame calls showLevelEnd.
    if (timeRemaining <= 0) screenState = (gameState = STATE_TIMEOUT);
  }
  /**
   * kick off load thread
   */
  private final void startLoader() {
    LoaderThread loaderThread = new LoaderThread(this);
    loaderThread.start();
  }
  /**
   * update loading text and wait for the state timeout
   */
  private final void updateRunning() {

    long now = System.currentTimeMillis();
    // update loading string
    if (screenState == STATE_LOAD_LEVEL && (now - blinkTime >= 250L)) {
        // One dot every 250 ms; after the 51st the string empties, so the line cycles about every
        // 12.75 s.
        loadingDots+=".";
        if (loadingDots.length() > 50) loadingDots = "";
        blinkTime = now;
    }

    // -1 never expires; otherwise the wait ends once now minus stateStartTime reaches the timeout.
    if (stateTimeout != -1 && (now - stateStartTime) >= stateTimeout) {

        // inputMode names the next state: STATE_PLAY after the popup, STATE_PAUSED when a pause is
        // standing, STATE_LEVEL_END after the time-out message.
        gameState = inputMode;

        // Starting play restarts the timer base so the first tick charges no popup time.
        if (gameState == STATE_PLAY) {
            lastTickTime = System.currentTimeMillis();
            gameState = STATE_PLAY;
            inputMode = STATE_PLAY;
            screenState = STATE_PLAY;
        }

    }
}

  /**
   * dynamic ball logic
   */
  private final void updateGame()
  {
      // Steering is ignored while a bounce runs, since bounce zeroed the pushes.
      if (bouncing) updateBounce();
      else applySteering();

      // A landing on the previous tick ends the fall and lets the ball be drawn again.
      if (ballReset)
      {
        redrawMask = true;
        ballReset = false;
        ballCaptured = false;
      }

      // A drop found on the previous tick becomes a fall here, before moveBall, so the fall's
      // first step already skips velocity updates.
      if (ballDropping)
      {
        redrawMask = true;
        ballCaptured = true;
        ballDropping = false;
      }

      // move the player ball
      moveBall(player);

      // Level-one order: phase, marbles, trap checks, then trap movement. moveBall for the player
      // has already run with the previous tick's phase.
      if (levelIndex == 1) {
        updatePhase();

        // marbles and marble-ball collision
        marbleOne.update();
        // Marbles move with the same slope physics as the ball, but moveBall applies friction only
        // to the player.
        moveBall((ViewState) marbleOne);
        collideMarble(marbleOne);
        marbleTwo.update();
        moveBall((ViewState) marbleTwo);
        collideMarble(marbleTwo);

        // 80 * 80 compares squared distance with a radius of 80 map units, one and a quarter
        // tiles.
        checkTrapCollision(trapOne, 80 * 80);
        checkTrapCollision(trapTwo, 80 * 80);
        checkTrapCollision(trapThree, 80 * 80);

        updateTraps();
      } else if (levelIndex == 2) {
        checkTrapCollision(enemyOne, 80 * 80);
        checkTrapCollision(enemyTwo, 80 * 80);
        checkTrapCollision(enemyThree, 80 * 80);
        checkTrapCollision(enemyFour, 80 * 80);
        checkTrapCollision(enemyFive, 80 * 80);
        checkTrapCollision(enemySix, 80 * 80);
        // Block collision runs before the blocks move, so it tests last tick's block positions
        // against the ball's new one.
        checkObstacleHits();
        updateLevelTwoTraps();
        moveObstacles();
        updateSpawnTimer();
      }

      // The wall bounce compares against pointX/pointY, which moveBall saved before this tick's
      // step.
      clampBall();
      bounceOffWalls();

      // update scroll
      updateScroll();

      // falling, landing and drop detection
      updatePlayerPhysics();

      // Goal regions wait 10 ticks, other zones 1 to 5, before their effect is applied.
      if (zoneDelay > 0) {
        --zoneDelay;
        if (zoneDelay <= 0)
          // transition action
          applyZoneEffect();
      }
      // Music is resumed on every play tick.
      gameModel.resumeMusic();

      // The clock runs last, so a time-out found here is drawn by this tick's drawState.
      updateTimer();
  }

  /***********
   * ELEMENTS
   *************/

  /**
   * level-start popup
   */
  private final void showLevelStart()
  {
     // The popup lasts 2000 ms in STATE_RUNNING before inputMode becomes gameState.
     gameState = STATE_RUNNING;
     stateTimeout = 2000L;

     // A pause that is still standing sends the popup into the pause state instead of play.
     if (!paused)
     {
       inputMode = STATE_PLAY;
     }
     else
     {
       inputMode = STATE_PAUSED;
     }

     screenState = STATE_LEVEL_START;
     stateStartTime = System.currentTimeMillis();
  }

  private final void showLevelEnd()
  {
      // The time-out message stays for 5000 ms, then STATE_LEVEL_END shows the results.
      gameState = STATE_RUNNING;
      stateTimeout = 5000L;
      // The same call the pause menu makes on quitting; only the last goal passes true.
      midlet.setLevel(levelIndex, false);
      inputMode = STATE_LEVEL_END;
      screenState = STATE_TIMEOUT;
      stateStartTime = System.currentTimeMillis();
      messageDirty = true;
  }

  /**
   * mapped tilt
   * @param keyCode
   * @param action
   */
  private final void applyKeyAction(int keyCode, int action)
  {

    // No input is taken while a goal zone (2, 3 or 4) is counting down, not even pause.
    if (zoneId != 2 && zoneId != 3 && zoneId != 4) {
      if (keyCode == -7) {
        onPause();
        return;
      }
      // Key -7 pauses even during the popup or a fall; steering keys are ignored then.
      if (screenState == STATE_LEVEL_START || ballCaptured)
      {
          return;
      }
      // Keys 7, 3, 9 and 1 each set one flag; every other digit clears all four. Every digit
      // returns here, so the action switch sees only non-digit keys.
      switch (keyCode) {
        case '7':
          accelerate = true;
          return;
        case '3':
          brake = true;
          return;
        case '9':
          turnRight = true;
          return;
        case '1':
          turnLeft = true;
          return;
        case '4':
        case '6':
        case '8':
        case '2':
        case '5':
        case '0':
          accelerate = false;
          turnRight = false;

          brake = false;
          turnLeft = false;
          return;
      }
      // Game actions map to the same flags, UP and DOWN to the turn flags and LEFT and RIGHT to
      // accelerate and brake; flags stay set until onRelease or a game event clears them.
      switch (action) {
        case Canvas.UP:
          turnLeft = true;
          break;
        case Canvas.LEFT:
          accelerate = true;
          break;
        case Canvas.RIGHT:
          brake = true;
          break;
        case Canvas.DOWN:
          turnRight = true;
          break;
        }
    }
  }

  /***********
   * ELEMENTS
   ***********/

  /**
   * render score, from right to left, one digit at a time
   */
  private final void drawScore()
  {
      // Digits are drawn from the right, ones first, starting 10 px from the right edge and moving
      // 7 px left each time.
      int digitX = screenWidth - 10;

      int previousDigit = 0;

      // count digits
      int number = score;
      int digitCount = 0;
      // A zero score still counts as one digit so "0" is drawn. For 120: three digits, 0 at
      // width-10, 2 at width-17, 1 at width-24.
      if (number == 0) {
          digitCount = 1;
      } else {
          while (number > 0) {
              number /= 10;
              digitCount++;
          }
      }

      // generate per-digit render
      number = score;
      for (int i = 0; i < digitCount; i++) {

          // extract current digit
          int digit = number % 10;

          // sanity check
          if (digit >= 0 && digit < 10) {

              // render digit
              graphics.setClip(digitX, 10, 7, 7);
              // digitsImage holds 7-px glyphs side by side; shifting it left by digit*7 puts the
              // wanted glyph under the 7x7 clip.
              graphics.drawImage(MMMIDlet.digitsImage, digitX - (digit * 7), 10, Graphics.LEFT | Graphics.TOP);
              digitX -= 7;
          }

          // move to next digit
          number /= 10;
      }
  }

  /**
   * render the remaining seconds as two digits
   */
  private final void drawTimer()
  {
      int i = 1;

      // The ones digit goes at the horizontal centre and the tens digit 7 px to its left.
      int digitX = screenWidth >> 1;

      int previousDigit = 0;

      // Only the last two digits of the seconds left are shown: 7400 ms gives 7, drawn as "07". A
      // negative value gives negative digits, which the range check skips.
      int number = (int) (timeRemaining / 1000);

      for (i = 0; i < 2; i++) {
          int digit = number % 10;

          // sanity check
          if (digit >= 0 && digit < 10) {
              // render the digit
              graphics.setClip(digitX, 10, 7, 7);
              graphics.drawImage(MMMIDlet.digitsImage, digitX - (digit * 7), 10, Graphics.LEFT | Graphics.TOP);
              digitX -= 7;
          }
          // advance to next digit
          number /= 10;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
  }
  public final void onRepeat(int keyCode, int action) {}

  /**
   * key release
   */
  public final void onRelease(int keyCode, int action) {
    // Releasing a steering key clears its flag and zeroes the matching player.mapX or mapY, the
    // push applySteering builds up while the key is held.
    switch (gameState) {
      case STATE_PLAY:
        // As in applyKeyAction, every digit key returns before the action switch.
        switch (keyCode) {
          case '7':
            accelerate = false;
            player.mapX = 0;
            return;
          case '3':
            brake = false;
            player.mapX = 0;
            return;
          case '9':
            turnRight = false;
            player.mapY = 0;
            return;
          case '1':
            turnLeft = false;
            player.mapY = 0;
            return;
          case '4':
          case '6':
          case '8':
          case '2':
          case '5':
          case '0':
            accelerate = false;
            turnRight = false;
            brake = false;
            turnLeft = false;
            return;
        }
        switch (action) {
          case Canvas.UP:
            turnLeft = false;
            player.mapY = 0;
            break;
          case Canvas.LEFT:
            accelerate = false;
            player.mapX = 0;
            break;
          case Canvas.RIGHT:
            brake = false;
            player.mapX = 0;
            break;
          case Canvas.DOWN:
            turnRight = false;
            player.mapY = 0;
        }
    }
  }
  /**
   * gameplay background
   */
  private final void drawBackground()
  {
     // The level image is offset 15 px plus the centre offset across, and moved up by scrollY.
     graphics.setColor(0);
     graphics.fillRect(0, 0, screenWidth, screenHeight);
     graphics.drawImage(levelImage, 15 + super.getCenterX(), -scrollY, Graphics.LEFT | Graphics.TOP);

    String buffer = null;
    // The time-out screen has no soft keys; play shows one label and the pause screen two.
    if (screenState == STATE_TIMEOUT) return;
    if (screenState != STATE_PAUSED) {
      textRenderer.drawSoftKey(gameModel.getEntry(16), graphics, 1);
    } else {
      textRenderer.drawSoftKey(gameModel.getEntry(17), graphics, 0);
      textRenderer.drawSoftKey(gameModel.getEntry(10), graphics, 1);
    }
  }

  /**
   * render level-one marble
   */
  private final void drawMarble(SpinningArm marble)
  {
     // Example: offsets (1152, 2112) give (-4608+8448)>>6 = 60 plus originX 80 for x = 140, and
     // (2304+4224)>>6 = 102 plus originY 116 for y = 218, before terrain height and scroll are
     // subtracted.
     marble.clipX = ((-4 * marble.offsetX + 4 * marble.offsetY) >> 6) + originX;
     marble.clipY = ((2 * marble.offsetX + 2 * marble.offsetY) >> 6) + originY;
     marble.clipY -= gameModel.getPointHeight(marble.offsetX >> 6, marble.offsetY >> 6);
     marble.clipY -= scrollY;

    graphics.setClip(marble.clipX - markerOffsetX + 3, marble.clipY - markerOffsetY, MMMIDlet.marbleImage.getWidth(), MMMIDlet.marbleImage.getHeight());
    graphics.drawImage(MMMIDlet.marbleImage, marble.clipX - markerOffsetX + 3, marble.clipY - markerOffsetY, Graphics.LEFT | Graphics.TOP);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * place second marble
   * @param marble
   */
  private final void placeMarble(SpinningArm marble)
  {
     // Same projection as drawMarble but with the fixed origin (76, 14) and no terrain height.
     marble.clipX = ((-4 * marble.offsetX + 4 * marble.offsetY) >> 6) + 76;
     marble.clipY = ((2 * marble.offsetX + 2 * marble.offsetY) >> 6) + 14;
     marble.clipY -= scrollY;

    graphics.setClip(marble.clipX - markerOffsetX + 3, marble.clipY - markerOffsetY, MMMIDlet.marbleImage.getWidth(), MMMIDlet.marbleImage.getHeight());
    graphics.drawImage(MMMIDlet.marbleImage, marble.clipX - markerOffsetX + 3, marble.clipY - markerOffsetY, Graphics.LEFT | Graphics.TOP);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * all levels render
   * @param ball
   */
  private final void drawBall(ViewState ball)
  {
    // The projection is done before the origin is added, so clipX and clipY end as screen pixels
    // before scroll.
    ball.clipX = (-4 * ball.offsetX + 4 * ball.offsetY) >> 6;
    ball.clipY = (2 * ball.offsetX + 2 * ball.offsetY) >> 6;
    ball.clipY += originY;
    ball.clipX += originX;

     boolean emptyMask = true;

     // depth of the ball, compared against the depth mask
     int ballAlpha = ((((ball.offsetX + ball.offsetY) >> 6) + 15) << 1) & 0xFF;

    // (x & 32) + (y & 32) reaches 64 only when both coordinates are in the upper half of their
    // tile; those positions get depth + 1.
    if (((ball.offsetX & 32) + (ball.offsetY & 32) >= 64)) ballAlpha = (ballAlpha + 1) & 0xFF;

    // While falling the ball is lifted by flags, the height it is falling from; otherwise it sits
    // on the terrain, 2 px higher on a block and raised by flags on the ramp.
    if (ballCaptured || ballDropping) {
      ball.clipY -= ball.flags;
    } else {
      if (onRail) ball.clipY -= 2;
      if (ball == player && zoneId == 9)
        ball.clipY -= ball.flags;
      ball.clipY -= gameModel.getPointHeight(ball.offsetX >> 6, ball.offsetY >> 6);
    }
    ball.clipY -= scrollY;
    // Drawing is skipped entirely while redrawMask is false; it turns false below once a captured
    // ball has no visible pixel.
    if (redrawMask) {

      int sliceWidth = MMMIDlet.ballImage.getWidth() / 3;
      int sliceHeight = MMMIDlet.ballImage.getHeight();

      for (int x = 0; x < sliceWidth; x++) {
        // Pixels at screen x 11 or less, x 156 or more, or above the top of the map are not drawn.
        for (int y = 0; y < sliceHeight; y++) {

          // clip to visible game area
          if (ball.clipX - overlayOffsetX + x <= 11 || ball.clipX - overlayOffsetX + x >= 156 || ball.clipY - overlayOffsetY + y + scrollY <= 0) continue;

          // The ball is drawn one pixel at a time, each compared against the map's depth at that
          // screen pixel.
          int surfaceAlpha = gameModel.getPixelHeight(ball.clipX - overlayOffsetX + x, ball.clipY - overlayOffsetY + y + scrollY);

          // shadeOffsets raise surface depth more towards the bottom right of the ball, so more of
          // it is hidden there.
          if (hitObstacle)
            surfaceAlpha = surfaceAlpha + shadeOffsets[x][y];

          // wrap-around of the depth values
          if (surfaceAlpha - ballAlpha > 200)
            // the ball counts as 256 for this pixel alone
            surfaceAlpha += ballAlpha - 256;

          else if (ballAlpha - surfaceAlpha > 200)
            surfaceAlpha = 256;

          // Depths wrap at 256. Surface 250 and ball 5 differ by over 200, so the surface becomes
          // 250+5-256 = -1 and the pixel shows; ball 250 and surface 10 make the surface 256 and
          // hide it. Otherwise the pixel shows when the surface is at most ball depth + 1.
          if (ballAlpha + 1 < surfaceAlpha) {
            continue;
          } else {
            // ball pixel is visible
            emptyMask = false;
            // A bouncing ball alternates the frames 7 and 14 px along the image by bounceFrame
            // parity; otherwise the first frame is used. A 1x1 clip lets only this pixel through.
            if (bouncing) {
              graphics.setClip(0, 0, screenWidth, screenHeight);
              if (bounceFrame % 2 == 0) {
                graphics.setClip(ball.clipX - overlayOffsetX + x + 3, ball.clipY - overlayOffsetY + y, 1, 1);
                graphics.drawImage(MMMIDlet.ballImage, (ball.clipX - overlayOffsetX) + (1 * -7) + 3, ball.clipY - overlayOffsetY, Graphics.LEFT | Graphics.TOP);
              } else {
                graphics.setClip(ball.clipX - overlayOffsetX + x + 3, ball.clipY - overlayOffsetY + y, 1, 1);
                graphics.drawImage(MMMIDlet.ballImage, (ball.clipX - overlayOffsetX) + (2 * -7) + 3, ball.clipY - overlayOffsetY, Graphics.LEFT | Graphics.TOP);
              }
            } else {
              graphics.setClip(ball.clipX - overlayOffsetX + x + 3, ball.clipY - overlayOffsetY + y, 1, 1);
              graphics.drawImage(MMMIDlet.ballImage, (ball.clipX - overlayOffsetX) + (0 * -7) + 3, ball.clipY - overlayOffsetY, Graphics.LEFT | Graphics.TOP);
            }
          }
        }
      }

      // stop drawing once nothing is visible while captured
      if (emptyMask && ballCaptured) redrawMask = false;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }
  /**
   * renders level-two enemies
   */
  private final void drawEnemies()
  {
      // level 2 only
      if (enemyOne != null) {
          // Each enemy uses the same projection with the fixed origin (73, -15) and a 14-px frame
          // of trapImage chosen by pose.
          int enemyOffX = (-4 * enemyOne.x + 4 * enemyOne.y) >> 6;
          enemyOffX += 73;
          int enemyClipY = (2 * enemyOne.x + 2 * enemyOne.y) >> 6;
          enemyClipY -= 15;
          graphics.setClip(enemyOffX, enemyClipY - scrollY, 14, 14);
          graphics.drawImage(MMMIDlet.trapImage, enemyOffX - (enemyOne.pose * 14), enemyClipY - scrollY, Graphics.LEFT | Graphics.TOP);
          graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      if (enemyTwo != null) {
          int enemyOffX = (-4 * enemyTwo.x + 4 * enemyTwo.y) >> 6;
          enemyOffX += 73;
          int enemyClipY = (2 * enemyTwo.x + 2 * enemyTwo.y) >> 6;
          enemyClipY -= 15;
          graphics.setClip(enemyOffX, enemyClipY - scrollY, 14, 14);
          graphics.drawImage(MMMIDlet.trapImage, enemyOffX - (enemyTwo.pose * 14), enemyClipY - scrollY, Graphics.LEFT | Graphics.TOP);
          graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      if (enemyThree != null) {
          int enemyOffX = (-4 * enemyThree.x + 4 * enemyThree.y) >> 6;
          enemyOffX += 73;
          int enemyClipY = (2 * enemyThree.x + 2 * enemyThree.y) >> 6;
          enemyClipY -= 15;
          graphics.setClip(enemyOffX, enemyClipY - scrollY, 14, 14);
          graphics.drawImage(MMMIDlet.trapImage, enemyOffX - (enemyThree.pose * 14), enemyClipY - scrollY, Graphics.LEFT | Graphics.TOP);
          graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      if (enemyFour != null) {
          int enemyOffX = (-4 * enemyFour.x + 4 * enemyFour.y) >> 6;
          enemyOffX += 73;
          int enemyClipY = (2 * enemyFour.x + 2 * enemyFour.y) >> 6;
          enemyClipY -= 15;
          graphics.setClip(enemyOffX, enemyClipY - scrollY, 14, 14);
          graphics.drawImage(MMMIDlet.trapImage, enemyOffX - (enemyFour.pose * 14), enemyClipY - scrollY, Graphics.LEFT | Graphics.TOP);
          graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      if (enemyFive != null) {
          int enemyOffX = (-4 * enemyFive.x + 4 * enemyFive.y) >> 6;
          enemyOffX += 73;
          int enemyClipY = (2 * enemyFive.x + 2 * enemyFive.y) >> 6;
          enemyClipY -= 15;
          graphics.setClip(enemyOffX, enemyClipY - scrollY, 14, 14);
          graphics.drawImage(MMMIDlet.trapImage, enemyOffX - (enemyFive.pose * 14), enemyClipY - scrollY, Graphics.LEFT | Graphics.TOP);
          graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      if (enemyFive != null) {
          int enemyOffX = (-4 * enemySix.x + 4 * enemySix.y) >> 6;
          enemyOffX += 73;
          int enemyClipY = (2 * enemySix.x + 2 * enemySix.y) >> 6;
          enemyClipY -= 15;
          graphics.setClip(enemyOffX, enemyClipY - scrollY, 14, 14);
          graphics.drawImage(MMMIDlet.trapImage, enemyOffX - (enemySix.pose * 14), enemyClipY - scrollY, Graphics.LEFT | Graphics.TOP);
          graphics.setClip(0, 0, screenWidth, screenHeight);
      }
  }
  /**
   * level 1 meter
   */
  private final void drawMeter()
  {
      // level 1 only
      graphics.setClip(45, 245 - scrollY, 35, 30);
      // The meter sits at map pixel (45, 245); animPhase picks one of its 35-px frames.
      graphics.drawImage(MMMIDlet.meterImage, 45 - (animPhase * 35), 245 - scrollY, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * level 1 traps
   */
  private final void drawTraps()
  {
      // level 1 only
      if (trapOne != null) {
          // Traps use the projection with the fixed origin (76, 11) and a 14-px trapImage frame
          // chosen by pose.
          int trapOffX = (-4 * trapOne.x + 4 * trapOne.y) >> 6;
          trapOffX += 76;
          int trapClipY = (2 * trapOne.x + 2 * trapOne.y) >> 6;
          trapClipY += 11;
          graphics.setClip(trapOffX, trapClipY - scrollY, 14, 14);
          graphics.drawImage(MMMIDlet.trapImage, trapOffX - (trapOne.pose * 14), trapClipY - scrollY, Graphics.LEFT | Graphics.TOP);
          graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      if (trapTwo != null) {
          int trapOffX = (-4 * trapTwo.x + 4 * trapTwo.y) >> 6;
          trapOffX += 76;
          int trapClipY = (2 * trapTwo.x + 2 * trapTwo.y) >> 6;
          trapClipY += 11;
          graphics.setClip(trapOffX, trapClipY - scrollY, 14, 14);
          graphics.drawImage(MMMIDlet.trapImage, trapOffX - (trapTwo.pose * 14), trapClipY - scrollY, Graphics.LEFT | Graphics.TOP);
          graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      if (trapThree != null) {
          int trapOffX = (-4 * trapThree.x + 4 * trapThree.y) >> 6;
          trapOffX += 76;
          int trapClipY = (2 * trapThree.x + 2 * trapThree.y) >> 6;
          trapClipY += 11;
          graphics.setClip(trapOffX, trapClipY - scrollY, 14, 14);
          graphics.drawImage(MMMIDlet.trapImage, trapOffX - (trapThree.pose * 14), trapClipY - scrollY, Graphics.LEFT | Graphics.TOP);
          graphics.setClip(0, 0, screenWidth, screenHeight);
      }
  }
  /**
   * renders the level-two falling obstacles
   */
  private final void drawObstacles()
  {
    // level 2 only

    if (!obstaclesActive) return;

    for (int i = 0; i < 3; i++) {
      // Free slots are skipped; blocks use the origin (63, 63) plus the 3 px the ball also gets.
      if (obstacles[i][0] == -1) continue;
      int offX = (-4 * obstacles[i][0] + 4 * obstacles[i][1]) >> 6;
      offX += 63;
      int clipY = (2 * obstacles[i][0] + 2 * obstacles[i][1]) >> 6;
      clipY += 63;
      clipY -= scrollY;
      graphics.setClip(offX + 3, clipY, MMMIDlet.obstacleImage.getWidth(), MMMIDlet.obstacleImage.getHeight());
      graphics.drawImage(MMMIDlet.obstacleImage, offX + 3, clipY, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }
  /**
   * Seven by seven depth additions indexed [x][y] by ball pixel, growing by about 2 per step in
   * each direction.
   */
  public static final int[][] shadeOffsets = {
      {1, 3, 5, 7, 9, 11, 13}, {3, 5, 7, 9, 11, 13, 15}, {5, 7, 9, 11, 13, 15, 17}, {7, 9, 11, 13, 15, 17, 19}, {9, 11, 13, 15, 17, 19, 21}, {11, 13, 15, 17, 19, 21, 23}, {13, 15, 17, 18, 21, 23, 25}
  };

  private final void applySteering()
  {
    // Only one flag acts per tick, in the order left, right, accelerate, brake. The push builds up
    // while held: three ticks of accelerate make mapX 3, 6, 9, which moveBall adds to velocity
    // each tick.
    if (turnLeft) {
      player.mapY -= 5;
    } else if (turnRight) {
      player.mapY += 3;
    } else if (accelerate) {
      player.mapX += 3;
    } else if (brake) {
      player.mapX -= 3;
      // keep the ball on the rail
      if (onRail && player.offsetX < 5200) {
        // On a block, braking stops at offsetX 5200 and the push is dropped, so the ball cannot be
        // steered off the block's back edge.
        player.offsetX = 5200;
        player.mapX = 0;
      }
    }
  }
 private final void moveObstacles()
 {
    if (!obstaclesActive) return;
    // Each block moves 15 units in y per tick and is freed at 6055; from its spawn y of 4950 that
    // takes 74 ticks.
    for (int i = 0; i < 3; i++) {
      if (obstacles[i][0] == -1) continue;
      obstacles[i][1] += 15;
      if (obstacles[i][1] >= 6055) {
        obstacles[i][0] = -1;
        obstacles[i][1] = -1;
      }
    }
  }
  private final void spawnObstacle()
  {
    // The first free slot gets the spawn point; with all three busy nothing spawns, but endTime is
    // still reset, so the next try is 3000 ms later.
    for (int i = 0; i < 3; i++) {
      if (obstacles[i][0] == -1) {
        obstacles[i][0] = 5245;
        obstacles[i][1] = 4950;
        break;
      }
    }
    endTime = System.currentTimeMillis();
  }
  /**
   * step the ball along the slope
   * @param ball
   */
  private final void moveBall(ViewState ball)
  {
     // Tile coordinates are map units divided by 64.
     int absX = ball.offsetX >> 6;
     int absY = ball.offsetY >> 6;
     // slope tile offset
     int slopeX = -gameModel.getSlopeX(absX, absY);
     // Slope values are negated, so the velocity below grows down the slope.
     int slopeY = -gameModel.getSlopeY(absX, absY);
    // check for zones
    if (ball == player) {
       // Only the player triggers zones, with its lift in flags as the height; on the ramp, zone
       // 9, the phase replaces the terrain's y slope with 1 or 2.
       checkZoneTrigger(absX, absY, ball.flags);
       // ramps
      if (zoneId == 9 && animPhase == 1) slopeY = 1;
      else if (zoneId == 9 && animPhase == 2) slopeY = 2;
    }
    // remember the last flat, solid position
    if (slopeY == 0 && slopeX == 0)
      if (!ballCaptured)
        if (gameModel.getPointHeight(absX, absY) != 0) if (ball == player) {
          // lastSafeX/Y are updated only on a flat tile of nonzero height while the player is not
          // falling.
          lastSafeX = ball.offsetX;
          lastSafeY = ball.offsetY;
        }
    // apply directional slope and decay from friction

    if (!ballCaptured) {
      // width and height hold the x and y velocity here. With slopeX 1 and mapX 3, x velocity
      // grows by 3 + 8 = 11.
      ball.width += ball.mapX + (8 * slopeX);
    }
    // Friction keeps 90% per tick for the player outside zone 1; integer division rounds towards
    // zero, so 63 becomes 56 and a speed of 1 becomes 0.
    if (zoneId != 1)
      if (ball == player)
        if (!ballCaptured)
          ball.width = (ball.width * 90) / 100;
    // Speeds stay within plus or minus 63, less than one tile per tick.
    if (ball.width > 63) ball.width = 63;
    else if (ball.width < -63) ball.width = -63;

    if (!ballCaptured) {
      ball.height += ball.mapY + (8 * slopeY);
    }
    if (zoneId != 1)
      if (ball == player)
        if (!ballCaptured)
          ball.height = (ball.height * 90) / 100;
    if (ball.height > 63) ball.height = 63;
    else if (ball.height < -63) ball.height = -63;
    // remember the previous position
    ball.pointX = ball.offsetX;
    ball.pointY = ball.offsetY;
    // The previous position was saved just above, for bounceOffWalls and updatePlayerPhysics.
    ball.offsetX += ball.width;
    ball.offsetY += ball.height;
  }

  private final void clampBall()
  {
    // view edge
    if ((-player.offsetY + player.offsetX + (600 * 2)) < 0 || (-player.offsetY + player.offsetX - 1050) > 0) {
      // offsetX - offsetY is kept within -1200..1050, which bounds the projected x. At x 1000 and
      // y 2300 the difference is -1300, so y becomes 2200.
      if ((-player.offsetY + player.offsetX + (600 * 2)) < 0) player.offsetY = player.offsetX + (600 * 2);
      else if ((-player.offsetY + player.offsetX - 1050) > 0) player.offsetY = player.offsetX - 1050;
      // swap direction
      int swap = player.width;
      // After a clamp the x and y velocities swap, turning the ball along the edge.
      player.width = player.height;
      player.height = swap;
    }
  }

  /**
   * bounce off tiles that are higher than the previous one
   */
  private final void bounceOffWalls()
  {
     int col = 0;
     int row = 0;

    // previous height tile
    int prevX = player.pointX >> 6;
    int prevY = player.pointY >> 6;
    // current height tile
    int px = player.offsetX >> 6;
    int py = player.offsetY >> 6;

    // Only a step up of 4 or more height units between the previous and the current tile counts as
    // a wall.
    if (gameModel.getPointHeight(px, py) >= (gameModel.getPointHeight(prevX, prevY) + 4))
    { 

              int x = 0, y = 0;
              int between = 0;

              // slope between player and previous points
               int dx = player.offsetX - player.pointX;
               // between is 1 when dx and dy share a sign, i.e. the move runs along the x = y
               // diagonal.
               int dy = player.offsetY - player.pointY;

              // direction
              if ((dx > 0 && dy > 0) || (dx < 0 && dy < 0)) between = 1;

              // slope ratio and intercept of the line through the current position
               int absX = Math.abs(dx);
               int absY = Math.abs(dy);
               // ratio is |dy|/|dx| in 64ths, 0 for a move purely along y; dx 20 and dy 10 give
               // 32. intercept places a line with that slope through the current position.
               int ratio = absX != 0 ? (absY << 6) / absX : 0;
               int intercept = ((ratio * player.offsetX) >> 6);
              if (between == 0) intercept = -intercept;
              intercept = -(intercept - player.offsetY);

            // north west
            if (player.offsetX < player.pointX && player.offsetY < player.pointY) {
              // For each direction the line is tested against the corner of the new tile facing
              // the old one; the side it passes decides whether the y or the x velocity is
              // reversed at 85%.
              x = ((px + 1) << 6);
              y = ((py + 1) << 6);
              if (between != 0) {
                if (((ratio * x) >> 6) + intercept - y > 0) player.height = -((player.height * 85) / 100);
                else player.width = -((player.width * 85) / 100);
              } else {
                if ((-((ratio * x) >> 6)) + intercept - y > 0) player.height = -((player.height * 85) / 100);
                else player.width = -((player.width * 85) / 100);
              }
              // south west
            } else if (player.offsetX < player.pointX && player.offsetY > player.pointY) {
              // Moving towards lower x and higher y, so the facing corner is (px+1, py).
              x = ((px + 1) << 6);
              y = (py << 6);
              if (between != 0) {
                if (((ratio * x) >> 6) + intercept - y > 0) player.width = -((player.width * 85) / 100);
                else player.height = -((player.height * 85) / 100);
              } else {
                if ((-((ratio * x) >> 6)) + intercept - y > 0) player.width = -((player.width * 85) / 100);
                else player.height = -((player.height * 85) / 100);
              }
              // north east
            } else if (player.offsetX > player.pointX && player.offsetY < player.pointY) {
              x = (px << 6);
              y = ((py + 1) << 6);
              if (between != 0) {
                if (((ratio * x) >> 6) + intercept - y > 0) player.height = -((player.height * 85) / 100);
                else player.width = -((player.width * 85) / 100);
              } else {
                if ((-((ratio * x) >> 6)) + intercept - y > 0) player.height = -((player.height * 85) / 100);
                else player.width = -((player.width * 85) / 100);
              }
              // south east
            } else if (player.offsetX > player.pointX && player.offsetY > player.pointY) {
              x = (px << 6);
              y = (py << 6);
              if (between != 0) {
                if (((ratio * x) >> 6) + intercept - y > 0) player.width = -((player.width * 85) / 100);
                else player.height = -((player.height * 85) / 100);
              } else {
                if ((-((ratio * x) >> 6)) + intercept - y > 0) player.width = -((player.width * 85) / 100);
                else player.height = -((player.height * 85) / 100);
              }
            } else // reflect both directions
            {
              // Movement along one axis only reverses both velocities at 85%.
              player.width = -((player.width * 85) / 100);
              player.height = -((player.height * 85) / 100);
            }
            // reset
            player.offsetX = player.pointX;
            // Together with the line above, this puts the ball back where moveBall found it this
            // tick, outside the higher tile.
            player.offsetY = player.pointY;
      }
    }
  
    /**
     * helper to repel the player from a marble on overlap
     * @param marble
     */
    private final void collideMarble(SpinningArm marble)
    {
         // Within 80 map units the player takes the negative of the marble's velocity: a marble
         // moving at x speed 20 sends the player at -20.
         int dx = Math.abs(marble.offsetX - player.offsetX);
         int dy = Math.abs(marble.offsetY - player.offsetY);
        if ((dx * dx) + (dy * dy) < (80 * 80)) {
          player.width = -marble.width;
          player.height = -marble.height;
        }
    }
    private final void checkTrapCollision(Walker walker, int radiusSquared)
    {

         // Hazards of other levels may be null. A hit starts a bounce, which zeroes the player's
         // velocity and pushes for 500 ms.
         if (walker == null) return;
         int dx = Math.abs(walker.x - player.offsetX);
         int dy = Math.abs(walker.y - player.offsetY);
        if ((dx * dx) + (dy * dy) < radiusSquared)
        {
            bounce();
        }
    }
    private final void checkObstacleHits()
    {
        if (!obstaclesActive) return;

        // Both flags are recomputed every tick and stay false unless a block below sets them.
        onRail = false;
        hitObstacle = false;

        for (int i = 0; i < 3; i++) {
            if (obstacles[i][1] == -1) continue;

            // rail landing
            if (player.offsetX > 5100 && player.offsetX < 5445 &&
                player.offsetY > 4933 && player.offsetY < 6270)
            {
                // Inside the block column and within 360 units below the block's y, the player
                // lands on it: block y 5000 and player y 5100 give player y 5291, with y speed and
                // turning cleared.
                if (player.offsetY > obstacles[i][1] && player.offsetY < obstacles[i][1] + 360)
                {
                    player.height = 0;
                    player.offsetY = obstacles[i][1] + 311 - 20;
                    onRail = true;

                    int overlap = i;
                    turnRight = false;
                    turnLeft = false;
                    player.mapY = 0;
                    return;
                }
                // block below player
                if (obstacles[i][1] - 64 < player.offsetY && obstacles[i][1] + 100 > player.offsetY) {
                    // A player from 64 units before the block up to the block's own y is pushed to
                    // block y - 65 and its y speed reversed at 85%: block 5000, player 4980 gives
                    // 4935.
                    player.offsetY = obstacles[i][1] - 65;
                    player.height = -((player.height * 85) / 100);
                    hitObstacle = true;
                    return;
                }
            }

            // lateral hit
            if (obstacles[i][1] <= player.offsetY && obstacles[i][1] + 360 >= player.offsetY) {
                // A player within the block's 360-unit y span and at x 5450..5550 is pushed to x
                // 5560 with x speed reversed at 85%.
                if (player.offsetX <= 5550 && player.offsetX >= 5450) {
                    player.offsetX = 5560;
                    player.width = -((player.width * 85) / 100);
                }
            }
        }
    }

    /**
     * floor logic
     */
    private final void updatePlayerPhysics()
    {
        // Tiles before and after this tick's move; their heights decide landings, drops and
        // bounces.
        int prevTileX = player.pointX >> 6;
        int prevTileY = player.pointY >> 6;

        int currX = player.offsetX >> 6;
        int currY = player.offsetY >> 6;

        int curHeight = gameModel.getPointHeight(currX, currY);
        int prevHeight = gameModel.getPointHeight(prevTileX, prevTileY);

        // ball is falling
        if (ballCaptured) {

            // flags, the fall height, drops 4 per tick: from 30 it goes 26, 22, and so on until it
            // reaches the tile height, which counts as a landing.
            if (player.flags > 0) player.flags -= 4;

            // On landing the ball returns to gameModel's region or to lastSafeX/Y, all motion and
            // key flags are cleared and a fall is counted, unless skipReset marks a teleport.
            if (player.flags <= curHeight) {

                // skip once after a teleport
                if (skipReset) {
                    // A teleport lands where the zone effect put it; the flag is used once.
                    skipReset = false;

                } else {

                    // reset to a safe position and count the fall
                    try {
                        // applyRegion returning false means the ball goes back to lastSafeX/Y
                        // instead.
                        if (!gameModel.applyRegion(player)) {
                            player.offsetX = lastSafeX;
                            player.offsetY = lastSafeY;
                        }

                        player.clipX = ((-4 * player.offsetX + 4 * player.offsetY) >> 6) + originX;
                        player.clipY = ((2 * player.offsetX + 2 * player.offsetY) >> 6) + originY;

                        player.width = 0;
                        player.height = 0;
                        player.mapX = 0;
                        player.mapY = 0;
                        accelerate = false;
                        brake = false;
                        turnRight = false;
                        turnLeft = false;

                        // Counts falls. The counter is cleared in reset().
                        midlet.falls++;

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }
                // begin reset
                ballReset = true;
            }
        } else if (bouncing) {
            // During a bounce the lift falls by 4 per tick and stops at 0.
            if (player.flags > 3) player.flags -= 4;
            else player.flags = 0;
        }
        // A tile of height 0, or one 10 or more below the previous tile, starts a fall unless one
        // is already under way.
        if ((curHeight == 0 || curHeight <= (prevHeight - 10)) && !ballCaptured && !ballDropping) {

            // At a goal the ball is held at its previous position instead of falling.
            if (goalReached) {
                // lock on finish
                player.offsetX = player.pointX;
                player.offsetY = player.pointY;
                return;
            } else {
                // The fall starts from the previous tile's height and clears all steering flags.
                ballDropping = true;
                // store elevation to drop from
                player.flags = prevHeight;
                // reset input
                turnLeft = false;
                turnRight = false;
                accelerate = false;
                brake = false;
                gameModel.findRegion(player);
                return;
            }
        }
        // During normal rolling a drop of 7 to 9 reaches here and starts a bounce: previous 20 and
        // current 12 bounce, while 20 and 9 fall.
        if (curHeight <= (prevHeight - 7) && !bouncing) {
            player.flags = prevHeight;
            turnLeft = false;
            turnRight = false;
            accelerate = false;
            brake = false;

            bounce();
        }
    }
    private final void updateScroll()
    {
        // The view does not scroll during a fall or on the tick that ends one.
        if (ballCaptured || ballDropping || ballReset) return;

        // A ball within 25 px of the top or bottom edge starts a 20-frame ease in that direction,
        // unless one is already running that way.
        if (player.clipY < 25 && scrollingUp == false) {
            scrollingUp = true;
            scrollingDown = false;
            scrollFrames = 20;
        }

        if (player.clipY > screenHeight - 25 && scrollingDown == false) {
            scrollingDown = true;
            scrollingUp = false;
            scrollFrames = 20;
        }

        if (scrollingDown) {

            // Over a full 20-frame run a downward scroll moves 2×1, 2×2, 11×3, 3×2 and 2×1 px, 47
            // px in all.
            if (scrollFrames > 18) {
                scrollY++;
            } else if (scrollFrames > 16) {
                scrollY += 2;
            } else if (scrollFrames > 5) {
                scrollY += 3;
            } else if (scrollFrames > 2) {
                scrollY += 2;
            } else if (scrollFrames > 0) {
                scrollY++;
            }
            scrollFrames--;

        } else if (scrollingUp) {

            // With 20 frames the first two steps never apply, so an upward run moves 15×3 + 3×2 +
            // 2×1 = 53 px.
            if (scrollFrames > 23) {
                scrollY--;
            } else if (scrollFrames > 21) {
                scrollY -= 2;
            } else if (scrollFrames > 5) {
                scrollY -= 3;
            } else if (scrollFrames > 2) {
                scrollY -= 2;
            } else if (scrollFrames > 0) {
                scrollY--;
            }
            scrollFrames--;
        }

        // At zero both directions stop; the edge tests above can start a new run on a later tick.
        if (scrollFrames == 0) {
            scrollingDown = false;
            scrollingUp = false;
        }

        // Scrolling never leaves 0..maxScroll.
        if (scrollY < 0) scrollY = 0;
        else if (scrollY > maxScroll) scrollY = maxScroll;
    }


    /**
     * load entry point for the loader thread
     * @param level
     */
    public static void loadLevelFor(LevelScreen level)
    {
       // Static entry used by the loading code to run loadLevel on this screen.
       level.loadLevel();
    }
    private final void loadLevel()
    {

      // set level
      if (pendingLevel != -1) {
        // A pending level from a goal effect replaces levelIndex once.
        levelIndex = pendingLevel;
        pendingLevel = -1;
      }

      goalReached = false;

      gameModel.releaseMusic();
      loadingDots = "";
      // The ball and marbles are created on first load and reused by later levels.
      if (player == null) player = new ViewState();
      if (marbleOne == null) marbleOne = new SpinningArm(1152, 2112, 170, gameModel);
      if (marbleTwo == null) marbleTwo = new SpinningArm(3600, 4360, 170, gameModel);

      // The model is switched first, since the height and slope lookups below and during play read
      // it.
      gameModel.setLevel(levelIndex);

      // Ball anchor: one frame width (a third of ballImage) across and half its height less 2 up;
      // the marble anchor is half its image each way.
      overlayOffsetX = MMMIDlet.ballImage.getWidth() / 3;
      overlayOffsetY = (MMMIDlet.ballImage.getHeight() >> 1) - 2;

      markerOffsetX = MMMIDlet.marbleImage.getWidth() >> 1;
      markerOffsetY = (MMMIDlet.marbleImage.getHeight() >> 1) - 2;

      // reset scrolling
      scrollY = 0;
      scrollingUp = false;
      scrollingDown = false;
      player.width = 0;
      player.width = 0;
      player.height = 0;
      player.mapX = 0;
      player.mapY = 0;
      zoneDelay = -1;
      zoneId = -1;
      ballCaptured = false;
      skipReset = false;
      turnLeft = false;
      turnRight = false;
      accelerate = false;
      brake = false;

      // Unless MMMIDlet.keepLevelImages is set, the other levels' images are dropped and the
      // garbage collector is asked to run before loading.
      if (!MMMIDlet.keepLevelImages) {
        // dealloc all but the current
        if (levelIndex != 0) MMMIDlet.level0Image = null;
        if (levelIndex != 1) MMMIDlet.level1Image = null;
        if (levelIndex != 2) MMMIDlet.level2Image = null;

        System.gc();

      }
      if (levelIndex == 0) {
        // The image is loaded only when missing; a failure is printed and the field stays null.
        if (MMMIDlet.level0Image == null) try {
          MMMIDlet.level0Image = Image.createImage("/images/level0.png");
        } catch (Exception exception) {
          exception.printStackTrace();
        }
        levelImage = MMMIDlet.level0Image;
        originX = 81;
        originY = 96;
        player.offsetX = 1152;
        player.offsetY = 1088;
        // Level times are 50, 70 and 85 s on the clock; since updateTimer charges half the elapsed
        // time they last about 100, 140 and 170 s.
        timeRemaining = (50000L);

      } else if (levelIndex == 1) {
        if (MMMIDlet.level1Image == null) try {
          MMMIDlet.level1Image = Image.createImage("/images/level1.png");
        } catch (Exception exception) {
          exception.printStackTrace();
        }
        levelImage = MMMIDlet.level1Image;
        originX = 80;
        originY = 116;
        player.offsetX = 1728;
        player.offsetY = 896;
        marbleOne.offsetX = 1152;
        marbleOne.offsetY = (2112);
        marbleOne.width = 0;
        marbleOne.height = 0;
        marbleOne.pointX = marbleOne.offsetX;
        marbleOne.pointY = marbleOne.offsetY;
        marbleOne.mapX = 0;
        marbleOne.mapY = 0;
        marbleTwo.offsetX = 3600;
        marbleTwo.offsetY = (4360);
        marbleTwo.width = 0;
        marbleTwo.height = 0;
        marbleTwo.pointX = marbleTwo.offsetX;
        marbleTwo.pointY = marbleTwo.offsetY;
        marbleTwo.mapX = 0;
        marbleTwo.mapY = 0;
        createLevelOneTraps();
        // Each load resets both marbles to their start positions at rest and builds new traps.
        timeRemaining = (70000L);
      } else if (levelIndex == 2) {
        if (MMMIDlet.level2Image == null) try {
          MMMIDlet.level2Image = Image.createImage("/images/level2.png");
        } catch (Exception exception) {
          exception.printStackTrace();
        }
        levelImage = MMMIDlet.level2Image;
        // Free memory is printed to the console during this load.
        System.out.println("tp1: mem=" + Runtime.getRuntime().freeMemory());
        originX = 80;
        originY = 100;
        player.offsetX = 1408;
        player.offsetY = 576;
        createLevelTwoTraps();
        // New hazards are created on every load, so they always start from their first step.
        timeRemaining = (85000L);
      }

      // A level image that could not be made leaves the level for the menu.
      if (levelImage == null) {
        // The level is left before maxScroll is computed from an image that does not exist.
        midlet.switchScreen(MMMIDlet.MAIN_SCREEN, MunchersGameScreen.MAIN);
        return;
      }
      // scroll limit from image height
      maxScroll = levelImage.getHeight() - screenHeight;
      // Setting the previous position to the start makes the first drop and wall tests compare the
      // start tile with itself.
      player.pointX = player.offsetX;
      player.pointY = player.offsetY;

      // The track is prepared every load but only resumed when canPause has not set holdMusic.
      gameModel.playMusic(levelIndex);
      if (!holdMusic)
      gameModel.resumeMusic();

      // transition
      gameState = STATE_LEVEL_START;
      // The main tick picks up STATE_LEVEL_START. loading false makes canPause report true.
      stateTimeout = -1;
      // STATE_LEVEL_START is set directly, since runFrame's wait in STATE_RUNNING has no timeout.
      loading = false;
    }

    private final void checkZoneTrigger(int absX, int absY, int height)
    {
        // Only one zone effect is pending at a time.
        if (zoneDelay != -1) return;

        // Bounds are exclusive on both sides: absX > 71 && absX < 80 covers tiles 72..79. The
        // first matching region wins, and leaving all regions sets zoneId to -1.
        switch (levelIndex) {
            case 0:
                // goal
                if (absX > 71 && absX < (71 + 9) && absY > 63 && absY < (64 + 4)) {
                    // Level-zero goal: tiles 72..79 by 64..67, worth 100 points, with a 10-tick
                    // delay.
                    zoneId = 2;
                    goalReached = true; zoneDelay = 10;
                    score += 100;
                }
                break;
            case 1:
                // Zone 1, tiles 96..105 by 93..104, switches player friction off in moveBall.
                if (absX > 95 && absX < (95 + 11) && absY > 92 && absY < (92 + 13)) zoneId = 1;
                else if (absX > 109 && absX < (109 + 5) && absY > 108 && absY < (108 + 11)) {
                    zoneId = 3;
                    goalReached = true; zoneDelay = 10;
                    score += 100;
                } else if (absX > 60 && absX < (60 + 5) && absY > 52 && absY < (52 + 4)) zoneId = 10;
                else if (absX > 60 && absX < (60 + 5) && absY > 59 && absY < (59 + 4)) zoneId = 11;
                else // ramp, synced to the phase
                if (absX > 60 && absX < (60 + 5) && absY > 55 && absY < (55 + 5)) {
                    // Entering the ramp from zone 10 while animPhase is not 0 moves the ball back
                    // to its previous position and reverses its y speed.
                    if (zoneId == 10 && animPhase != 0) {
                        player.offsetX = player.pointX;
                        player.offsetY = player.pointY;
                        player.height = -player.height;
                    } else {
                        // On the ramp, flags lifts the ball by row and phase: phase 2 gives 5, 3,
                        // 2, 1 for rows 56..59, phase 1 gives 3, 2, 1, 0, and phase 0 gives 0.
                        zoneId = 9;

                        if (animPhase == 2) {
                            if (absY == 56) player.flags = (1 * 5);
                            else if (absY == 57) player.flags = (1 * 3);
                            else if (absY == 58) player.flags = (1 * 2);
                            else if (absY == 59) player.flags = (1 * 1);
                        } else if (animPhase == 1) {
                            if (absY == 56) player.flags = (1 * 3);
                            else if (absY == 57) player.flags = (1 * 2);
                            else if (absY == 58) player.flags = (1 * 1);
                            else if (absY == 59) player.flags = (1 * 0);
                        } else {

                            player.flags = 0;
                        }
                    }
                } else if (absX > 61 && absX < (61 + 4) && absY > 74 && absY < (74 + 5) && height > 0) {
                    // Zone 5 fires only with a positive lift in flags, as from the ramp; zones 5
                    // to 7 also start a downward scroll.
                    zoneId = 5;
                    scrollingDown = true; scrollFrames = 20;
                    zoneDelay = 5;
                } else if (absX > 84 && absX < (84 + 4) && absY > 83 && absY < (83 + 4)) {
                    zoneId = 6;
                    scrollingDown = true; scrollFrames = 20;
                    zoneDelay = 3;
                } else if (absX > 78 && absX < (78 + 4) && absY > 83 && absY < (83 + 4)) {
                    zoneId = 7;
                    scrollingDown = true; scrollFrames = 20;
                    zoneDelay = 3;
                } else if (absX > 75 && absX < (75 + 15) && absY > 89 && absY < (89 + 4)) {
                    // Zones 15 to 17 take effect on the next tick.
                    zoneId = 15;
                    zoneDelay = 1;
                } else if (absX >= 84 && absX <= (84 + 1) && absY > 93 && absY < (93 + 2)) {
                    zoneId = 16;
                    zoneDelay = 1;
                } else if (absX >= 79 && absX <= (79 + 1) && absY > 93 && absY < (93 + 2)) {
                    zoneId = 17;
                    zoneDelay = 1;
                } else zoneId = -1;
                break;
            case 2:
                // Level-two goal clears all pushes and key flags as well.
                if (absX > 91 && absX < (91 + 5) && absY > 100 && absY < (100 + 11)) {
                    zoneId = 4;
                    goalReached = true; zoneDelay = 10;
                    score += 100;
                    player.mapX = 0;
                    player.mapY = 0;
                    brake = false;
                    accelerate = false;
                    turnRight = false;
                    turnLeft = false;
                } else if (absX > 75 && absX < (76 + 3) && absY > 78 && absY < (78 + 5) && height > 0) {
                    // Zone 8 also needs a positive lift; zone 13 starts the falling blocks.
                    zoneId = 8;
                    scrollingDown = true; scrollFrames = 20;
                    zoneDelay = 4;
                } else if (absX > 88 && absX < (88 + 3) && absY > 77 && absY < (77 + 4)) {
                    zoneId = 13;
                    zoneDelay = 1;
                } else zoneId = -1;
                break;
        }
    }

    /**
     * apply the effect of the zone once its delay has run out
     */
    private final void applyZoneEffect()
    {
        // Effects run once, after which the zone fields are cleared so regions can fire again.
        switch (zoneId) {
            case 2:
                // Seconds left are added to the bonus: 23500 ms adds 23. Level 1 is loaded next.
                pendingLevel = 1;
                midlet.timeBonus = (int) (midlet.timeBonus + timeRemaining / 1000L);
                gameState = STATE_LOAD_LEVEL;
                break;
            case 3:
                pendingLevel = 2;
                midlet.timeBonus = (int) (midlet.timeBonus + timeRemaining / 1000L);
                gameState = STATE_LOAD_LEVEL;
                break;
            // The last goal sets level 0 and hands over to the results screen.
            case 4:
                levelIndex = 0;
                midlet.timeBonus = (int) (midlet.timeBonus + timeRemaining / 1000L);
                midlet.setLevel(levelIndex, true);
                gameState = STATE_LEVEL_END;
                break;
            // Teleport to (4096, 4928) at full x speed, worth 2000 points; skipReset keeps the
            // landing here.
            case 5:
                skipReset = true;
                player.offsetX = 4096;
                player.offsetY = 4928;
                player.width = 63;
                player.height = 0;
                player.flags = 0;
                score += 2000;
                break;
            // Both land at (5312, 5952) falling at full y speed, worth 1000 points.
            case 6:
            case 7:
                skipReset = true;
                player.offsetX = 5312;
                player.offsetY = 5952;
                player.width = 0;
                player.height = 63;
                player.flags = 0;
                ballDropping = true;
                score += 1000;
                break;
            // Teleport with y speed -65; moveBall's clamp brings it to -63 on its next step.
            case 8:
                skipReset = true;
                player.offsetX = 4928;
                player.offsetY = 4800;
                player.width = 0;
                player.height = -65;
                player.flags = 0;
                score += 1000;
                break;
            // Adds 20 ms to the clock.
            case 12:
                timeRemaining += 20L;
                break;
            case 13:
                obstaclesActive = true;
                break;
            // Same landing point as zones 6 and 7, without points, fall or skipReset.
            case 15:
                player.offsetX = 5312;
                player.offsetY = 5952;
                player.width = 0;
                player.height = 63;
                player.flags = 0;
                break;
            // Zones 16 and 17 nudge the ball one unit and reverse its x speed, stopping y.
            case 16:
                player.offsetX--;
                player.width = -player.width;
                player.height = 0;
                player.flags = 0;
                break;
            case 17:
                player.offsetX++;
                player.width = -player.width;
                player.height = 0;
                player.flags = 0;
                break;
        }
        zoneDelay = -1;
        zoneId = -1;
    }
    private final void updatePhase()
    {
      // phase
      if (animTimer == 0) animTimer = 30;
      else animTimer--;

      // One cycle is 31 ticks: animTimer 30..24 gives phase 1 for 7 ticks, 23..19 phase 2 for 5,
      // 18..14 phase 1 for 5 and 13..0 phase 0 for 14.
      if (animTimer > 23) animPhase = 1;
      else if (animTimer > 18) animPhase = 2;
      else if (animTimer > 13) animPhase = 1;
      else animPhase = 0;
    }
    private final void updateTraps()
    {
        // Each trap steps along its path once per tick.
        if (trapOne != null) trapOne.advance();
        if (trapTwo != null) trapTwo.advance();
        if (trapThree != null) trapThree.advance();

    }
    private final void createLevelOneTraps()
    {
      // Start positions in map units; the last argument is 0 for all three.
      trapOne = new Walker(3395, 2997, trapPathOne, 0);
      trapTwo = new Walker(2928, 3325, trapPathTwo, 0);
      trapThree = new Walker(3940, 3328, trapPathThree, 0);
    }

    private final void updateLevelTwoTraps()
    {
      if (enemyOne != null) enemyOne.advance();
      if (enemyTwo != null) enemyTwo.advance();
      if (enemyThree != null) enemyThree.advance();
      if (enemyFour != null) enemyFour.advance();
      if (enemyFive != null) enemyFive.advance();
      if (enemySix != null) enemySix.advance();
    }
    private final void createLevelTwoTraps()
    {
        // The three MovingSprites sharing movingPath get last arguments 0, 17 and 38.
        enemyOne = new Walker(2806, 2164, spikePathOne, 0);
        enemyTwo = new Walker(2050, 2910, spikePathTwo, 0);
        enemyThree = new MovingSprite(4000, 3700, rollerPath, 0);
        enemyFour = new MovingSprite(4674, 4650, movingPath, 0);
        enemyFive = new MovingSprite(4314, 4470, movingPath, 17);
        enemySix = new MovingSprite(3894, 4350, movingPath, 38);
        // All block slots start free and blocks stay off until zone 13.
        obstacles = new int[3][2];

        for (int i = 0; i < 3; i++) {
            obstacles[i][0] = -1;
            obstacles[i][1] = -1;
        }
        obstaclesActive = false;
        endTime = 0;
    }
    private final void updateSpawnTimer()
    {
        if (!obstaclesActive) return;

        long now = System.currentTimeMillis();
        // With endTime 0 from the level load, the first block spawns on the first tick after
        // activation, then every 3000 ms.
        if ((now - endTime) >= 3000) {
            spawnObstacle();
        }
    }
    private final void bounce()
    {
      // A running bounce is not restarted; a new one zeroes velocity and pushes and lasts 500 ms.
      if (!bouncing) {
        bounceStart = System.currentTimeMillis();
        bounceDuration = 500;
        bouncing = true;
        bounceFrame = 0;
        player.width = 0;
        player.height = 0;
        player.mapX = 0;
        player.mapY = 0;
      }
    }
    private final void updateBounce()
    {

      // bounceFrame grows once per tick, so drawBall switches frames every tick while the bounce
      // lasts.
      if (System.currentTimeMillis() - bounceStart >= bounceDuration) bouncing = false;
      else bounceFrame++;
    }

}
