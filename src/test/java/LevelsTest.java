/*
 * Moves the ball onto each level's goal tile in turn and checks what each level brings: marbles,
 * walking traps, six enemies and falling rails. The last goal must open the results with the bonus
 * on. A second test lets time run out and expects the message, then the results without the bonus.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J9: each goal leads to the next level and the last to the results; time running out too. */
public class LevelsTest {
    @Test
    public void theGoalsLeadThroughTheThreeLevelsToTheResults() throws Exception {
        MMMIDlet m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE"));
        LevelScreen level = Emulator.play(m, 0);
        // (75,65) is a tile in level 0's goal zone.
        Emulator.teleport(level, 75, 65);
        Emulator.waitFor("level 1", 8000, () -> level.levelIndex == 1 && level.gameState == LevelScreen.STATE_PLAY);
        assertTrue(m.timeBonus > 0);
        assertNotNull(level.marbleOne);
        assertNotNull(level.marbleTwo);
        int trapX = level.trapOne.x, trapY = level.trapOne.y;
        Emulator.waitFor("traps walking", 3000, () -> level.trapOne.x != trapX || level.trapOne.y != trapY);
        assertNotNull(level.trapThree);

        Emulator.teleport(level, 111, 112);
        Emulator.waitFor("level 2", 8000, () -> level.levelIndex == 2 && level.gameState == LevelScreen.STATE_PLAY);
        for (Walker enemy : new Walker[] {level.enemyOne, level.enemyTwo, level.enemyThree, level.enemyFour, level.enemyFive, level.enemySix})
            assertNotNull(enemy);
        assertFalse(level.obstaclesActive);
        // The position is set again on every poll because the game keeps moving the ball.
        Emulator.waitFor("rails trigger", 3000, () -> {
            level.player.offsetX = 89 << 6;
            level.player.offsetY = 79 << 6;
            return level.obstaclesActive;
        });
        Emulator.waitFor("a rail falls", 5000, () -> level.obstacles[0][1] > 4950);
        assertEquals(-1, level.obstacles[2][1]);
        // A bare LevelScreen draws onto a 176 by 208 image, which MIDP creates all white; rails at
        // -1 must leave pixel (70,64) untouched.
        LevelScreen free = new LevelScreen();
        Image shot = Image.createImage(176, 208);
        free.graphics = shot.getGraphics();
        free.obstaclesActive = true;
        free.obstacles = new int[][] {{-1, -1}, {-1, -1}, {-1, -1}};
        GameModelTest.call(free, "drawObstacles", new Class<?>[0]);
        int[] pixel = new int[1];
        // getRGB reads the single pixel at (70,64); the mask drops its alpha.
        shot.getRGB(pixel, 0, 1, 70, 64, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);

        Emulator.teleport(level, 93, 105);
        Emulator.waitFor("results", 8000, () -> m.currentScreen instanceof HighScoreScreen);
        assertTrue(((HighScoreScreen) m.currentScreen).bonusEnabled);
    }

    @Test
    public void timeRunningOutShowsTheMessageThenTheResults() throws Exception {
        MMMIDlet m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE"));
        LevelScreen level = Emulator.play(m, 0);
        // Half a second left ends the level almost at once.
        level.timeRemaining = 500;
        Emulator.waitFor("time-out message", 3000, () -> level.screenState == LevelScreen.STATE_TIMEOUT);
        long shown = System.currentTimeMillis();
        Emulator.waitFor("results", 8000, () -> m.currentScreen instanceof HighScoreScreen);
        // The time-out message stays up for at least 4.5 s before the results.
        assertTrue(System.currentTimeMillis() - shown >= 4500);
        assertFalse(((HighScoreScreen) m.currentScreen).bonusEnabled);
    }
}
