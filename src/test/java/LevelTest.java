/*
 * Starts level 0 offline and rolls the ball with held keys. It then drives the ball off the side
 * into a hole and checks the fall count and where the ball is put back. Last, it rolls the ball
 * down the course until the view scrolls.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J8: level 0 loads, the keys push the ball, it falls off an edge and comes back, the view scrolls. */
public class LevelTest {
    /**
     * Unlike Emulator.press, which releases at once, the key stays down for millis, so the game
     * sees it held across frames.
     */
    static void hold(MMMIDlet m, int key, long millis) throws InterruptedException {
        m.gameCanvas.keyPressed(key);
        Thread.sleep(millis);
        m.gameCanvas.keyReleased(key);
    }

    @Test
    public void theKeysRollTheBallWhichFallsOffTheEdgeAndComesBack() throws Exception {
        MMMIDlet m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE"));
        Emulator.choose(m, 0);
        // The level passes through screen state 10 while loading, then 3 for the level-start
        // popup, before play begins.
        Emulator.waitFor("loading screen", 3000, () -> m.currentScreen instanceof LevelScreen
                && ((LevelScreen) m.currentScreen).screenState == 10);
        LevelScreen level = (LevelScreen) m.currentScreen;
        Emulator.waitFor("level-start popup", 5000, () -> level.screenState == 3);
        Emulator.waitFor("play", 5000, () -> level.gameState == LevelScreen.STATE_PLAY);
        ViewState ball = level.player;
        // 1152 is 18 << 6, the same start column the fall brings the ball back to.
        assertEquals(1152, ball.offsetX);

        hold(m, '7', 400);
        // The ball moves while the map stays at column 0.
        assertEquals(0, ball.mapX);
        assertTrue(ball.offsetX > 1152);
        int y = ball.offsetY;
        hold(m, m.gameCanvas.getKeyCode(Emulator.DOWN), 400);
        assertTrue(ball.offsetY > y);

        Thread.sleep(4500);
        assertTrue(level.timeRemaining < 48000 && level.timeRemaining > 45000);
        assertEquals(10, level.score);

        // 3 pushes the ball to the course's side edge, over the holes
        m.gameCanvas.keyPressed('3');
        Emulator.waitFor("fall", 8000, () -> level.ballCaptured);
        m.gameCanvas.keyReleased('3');
        Emulator.waitFor("back on the course", 5000, () -> !level.ballCaptured);
        assertEquals(1, m.falls);
        assertEquals(18 << 6, ball.offsetX);
        assertEquals(17 << 6, ball.offsetY);

        // 7 then 9 held together roll the ball down the course
        m.gameCanvas.keyPressed('7');
        Thread.sleep(300);
        m.gameCanvas.keyPressed('9');
        Emulator.waitFor("scroll", 8000, () -> level.scrollY > 0);
        m.gameCanvas.keyReleased('9');
        m.gameCanvas.keyReleased('7');
    }
}
