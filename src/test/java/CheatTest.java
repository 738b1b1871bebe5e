/*
 * Starts with the cheat setting on and the second JAD flag on or off, types the key sequence in
 * level 0, and checks that the goal, a score of at least 100 and level 1 follow only when both are
 * on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J11: the cheat keys reach the goal only with both JAD settings on. */
public class CheatTest {
    /**
     * Pressed in this order; Emulator.press waits 250 ms after each key, so the sequence takes
     * about two seconds.
     */
    static final int[] KEYS = {'*', '2', '3', '8', '2', '6', '2', '3'};

    static LevelScreen typeCheat(String cheat, String flag) throws Exception {
        MMMIDlet m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE", "MIDlet-Cheat", cheat, "GPS-T-FLAG", flag));
        LevelScreen level = Emulator.play(m, 0);
        for (int key : KEYS)
            Emulator.press(m, key);
        return level;
    }

    @Test
    public void cheatKeysReachTheGoalWithBothSettings() throws Exception {
        LevelScreen level = typeCheat("ON", "TRUE");
        assertTrue(level.goalReached);
        assertTrue(level.score >= 100);
        Emulator.waitFor("level 1", 8000, () -> level.levelIndex == 1);
    }

    @Test
    public void cheatKeysDoNothingWithoutBothSettings() throws Exception {
        LevelScreen level = typeCheat("ON", "FALSE");
        Thread.sleep(1500);
        assertFalse(level.goalReached);
        assertEquals(0, level.levelIndex);
        assertTrue(level.score < 100);
    }
}
