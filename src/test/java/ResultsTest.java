/*
 * Plays level 0 offline with the timer cut to 500 so the level soon ends, then waits for
 * HighScoreScreen state 4 and checks the zero-score summary. It edits the name with the direction
 * keys and confirms with SOFT1. The new entry "B9" with its final score lands in slot 0, and the
 * negative entry moves down to slot 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J13: the offline results, the three-letter name entry and the five-slot table. */
public class ResultsTest {
    @Test
    public void theEnteredNameAndScoreGoIntoTheTable() throws Exception {
        MMMIDlet m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE"));
        // A negative score in slot 0 makes sure the new score of 0 ranks above it.
        m.gameData.saveSlots[0] = "ANN:-5";
        LevelScreen level = Emulator.play(m, 0);
        level.timeRemaining = 500;
        Emulator.waitFor("results", 10000, () -> m.currentScreen instanceof HighScoreScreen
                && ((HighScoreScreen) m.currentScreen).state == 4);
        HighScoreScreen results = (HighScoreScreen) m.currentScreen;
        assertTrue(results.scoreText.startsWith("TIME 0 x 1000: 0~FALLS 0 x -1000: -0~TOTAL: 0"));
        Emulator.action(m, Emulator.UP);
        Emulator.action(m, Emulator.RIGHT);
        Emulator.action(m, Emulator.DOWN);
        Emulator.action(m, Emulator.RIGHT);
        Emulator.action(m, Emulator.LEFT);
        assertEquals("B9", new String(results.nameChars).trim());
        Emulator.press(m, Emulator.SOFT1);
        Emulator.waitFor("main menu", 3000, () -> m.mainMenuScreen.shownState == MunchersGameScreen.MAIN);
        assertEquals("B9:" + results.finalScore, m.gameData.saveSlots[0]);
        assertEquals("ANN:-5", m.gameData.saveSlots[1]);
    }
}
