/*
 * Plays level 0 offline and checks that a pause freezes the player's position and the level timer.
 * SOFT1 resumes on the same level, hideNotify pauses just as SOFT2 does, and a second SOFT2 from
 * the pause returns to the main menu. pausedWithMessage requires both the level's screenState 8
 * and the canvas's paused flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J10: soft key 2 pauses, soft key 1 resumes where it was, soft key 2 leaves; hiding pauses too. */
public class PauseTest {
    static void pausedWithMessage(MMMIDlet m, LevelScreen level) throws Exception {
        Emulator.waitFor("pause", 3000, () -> level.screenState == 8 && m.gameCanvas.paused);
    }

    @Test
    public void pauseResumesWhereItWasOrLeavesToTheMenu() throws Exception {
        MMMIDlet m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE"));
        LevelScreen level = Emulator.play(m, 0);
        // Key '7' is held so the player is moving when the pause comes. It is released only after
        // the pause, so the fixed offsetX shows the pause stopped it, not the key release.
        m.gameCanvas.keyPressed('7');
        Thread.sleep(300);
        Emulator.press(m, Emulator.SOFT2);
        pausedWithMessage(m, level);
        m.gameCanvas.keyReleased('7');
        int x = level.player.offsetX;
        long time = level.timeRemaining;
        Thread.sleep(1000);
        assertEquals(x, level.player.offsetX);
        assertEquals(time, level.timeRemaining);

        Emulator.press(m, Emulator.SOFT1);
        Emulator.waitFor("play", 2000, () -> level.gameState == LevelScreen.STATE_PLAY);
        assertEquals(0, level.levelIndex);
        // After resuming, the player may move on, so only a position within 200 of the paused one
        // is required.
        assertTrue(Math.abs(level.player.offsetX - x) < 200);

        m.gameCanvas.hideNotify();
        pausedWithMessage(m, level);
        m.gameCanvas.showNotify();
        Emulator.press(m, Emulator.SOFT1);
        Emulator.waitFor("play", 2000, () -> level.gameState == LevelScreen.STATE_PLAY);

        Emulator.press(m, Emulator.SOFT2);
        pausedWithMessage(m, level);
        Emulator.press(m, Emulator.SOFT2);
        Emulator.waitFor("main menu", 3000, () -> m.currentScreen == m.mainMenuScreen
                && m.mainMenuScreen.shownState == MunchersGameScreen.MAIN);
    }
}
