/*
 * Drives one MIDlet, started offline with GPS-P-FLAG FALSE, through the main menu, options,
 * credits, help and high-score screens by sending keys through Emulator and polling the menu
 * screen's shownState. Every test uses the static MIDlet and screen that start sets up once. Each
 * test waits for MAIN again at its end, so the next test begins on the main menu whatever order
 * they run in.
 */
import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3 to J6: the offline main menu, options, help and high scores, from one start. */
public class MenuTest {
    static MMMIDlet m;
    static MunchersGameScreen s;

    @BeforeClass
    public static void start() throws Exception {
        m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE"));
        s = m.mainMenuScreen;
    }

    /**
     * Polls through Emulator.waitFor, with a limit of 3000, until the shared screen shows the
     * given state constant; the screen number is put in the label so a timeout names the screen
     * that never came.
     */
    static void waitScreen(int screen) throws Exception {
        Emulator.waitFor("screen " + screen, 3000, () -> s.shownState == screen);
    }

    @Test
    public void mainMenuHasFiveWrappingRowsAndAnExitConfirmation() throws Exception {
        // An earlier test may have left another row selected, so step down until the selection
        // wraps to row 0. UP from 0 then lands on 4 and DOWN returns to 0, which shows five rows
        // that wrap both ways.
        while (s.selection != 0)
            Emulator.action(m, Emulator.DOWN);
        Emulator.action(m, Emulator.UP);
        assertEquals(4, s.selection);
        Emulator.action(m, Emulator.DOWN);
        assertEquals(0, s.selection);
        // SOFT2 on the main menu opens the exit confirmation, and SOFT1 there returns to MAIN
        // instead of quitting.
        Emulator.press(m, Emulator.SOFT2);
        waitScreen(MunchersGameScreen.CONFIRM);
        Emulator.press(m, Emulator.SOFT1);
        waitScreen(MunchersGameScreen.MAIN);
    }

    @Test
    public void optionsToggleSoundAndScrollTheCredits() throws Exception {
        Emulator.choose(m, 2);
        waitScreen(MunchersGameScreen.OPTIONS);
        // The options menu has three rows: UP from row 0 wraps to 2.
        assertEquals(0, s.selection);
        Emulator.action(m, Emulator.UP);
        assertEquals(2, s.selection);
        Emulator.action(m, Emulator.DOWN);
        assertEquals(0, s.selection);
        // The value is read before toggling so the check works whether sound started on or off;
        // row 1 with FIRE flips it.
        boolean sound = m.gameData.soundOn;
        Emulator.action(m, Emulator.DOWN);
        Emulator.action(m, Emulator.FIRE);
        assertEquals(!sound, m.gameData.soundOn);
        // Row 2 opens the credits, where each DOWN scrolls one line and UP scrolls back one.
        Emulator.action(m, Emulator.DOWN);
        Emulator.action(m, Emulator.FIRE);
        waitScreen(MunchersGameScreen.CREDITS);
        assertTrue(s.textRenderer.text.startsWith("CREDITS"));
        Emulator.action(m, Emulator.DOWN);
        Emulator.action(m, Emulator.DOWN);
        assertEquals(2, s.textRenderer.scrollOffset);
        Emulator.action(m, Emulator.UP);
        assertEquals(1, s.textRenderer.scrollOffset);
        // SOFT2 backs out one level per press, from credits to options and then to the main menu.
        Emulator.press(m, Emulator.SOFT2);
        waitScreen(MunchersGameScreen.OPTIONS);
        Emulator.press(m, Emulator.SOFT2);
        waitScreen(MunchersGameScreen.MAIN);
    }

    @Test
    public void helpShowsTheVersionBetweenItsMarkersAndScrolls() throws Exception {
        Emulator.choose(m, 3);
        waitScreen(MunchersGameScreen.HELP);
        // The help text must carry the version and have none of the "#%%" markers left, so the
        // markers were replaced rather than shown.
        String help = s.textRenderer.text;
        assertTrue(help, help.contains("VERSION 1.1"));
        assertFalse(help.contains("#%%"));
        Emulator.action(m, Emulator.DOWN);
        assertEquals(1, s.textRenderer.scrollOffset);
        Emulator.press(m, Emulator.SOFT2);
        waitScreen(MunchersGameScreen.MAIN);
    }

    @Test
    public void highScoresShowAndAnyKeyReturns() throws Exception {
        // A known entry goes into the first slot so the table has a row to show; any key, here
        // '5', leaves it.
        m.gameData.saveSlots[0] = "ANN:1200";
        Emulator.choose(m, 1);
        waitScreen(MunchersGameScreen.HIGHSCORE);
        Emulator.press(m, '5');
        waitScreen(MunchersGameScreen.MAIN);
    }
}
