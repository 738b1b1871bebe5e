/*
 * Starts MIDlets with empty JAD settings on a wiped record store and records the order of
 * shownState values until a target screen appears. On the first start the language menu shows and
 * SOFT2 quits (canvas state 5). Nothing was chosen, so the second start asks again. Choosing goes
 * through screens 12 to 16 and 22 to MAIN, taking at least 12 seconds. The third start skips the
 * language menu.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** J1: the start, from the JAD's settings and the record store to the main menu. */
public class StartTest {
    /**
     * The check runs on each poll and appends the current state only when it differs from the last
     * one recorded, so the list holds each screen once, in order, until the target appears.
     */
    static List<Integer> screensUntil(MunchersGameScreen s, int last) throws Exception {
        List<Integer> seen = new ArrayList<>();
        Emulator.waitFor("screen " + last, 20000, () -> {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s.shownState)
                seen.add(s.shownState);
            return s.shownState == last;
        });
        return seen;
    }

    @Test
    public void firstStartAsksTheLanguageAndALaterOneGoesStraightToTheLogos() throws Exception {
        Emulator.wipeStore();
        MMMIDlet m = Emulator.start(new HashMap<>());
        assertEquals("1.1", MMMIDlet.version);
        assertEquals("en_", MMMIDlet.legalTextPrefix);
        Emulator.waitFor("language menu", 10000, () -> m.mainMenuScreen.shownState == MunchersGameScreen.LANGUAGE);
        Emulator.press(m, Emulator.SOFT2);
        Emulator.waitFor("quit", 3000, () -> m.gameCanvas.state == 5);

        // The first run quit from the language menu without choosing one, so the store still
        // counts as new and the language menu returns.
        MMMIDlet second = Emulator.start(new HashMap<>());
        MunchersGameScreen s = second.mainMenuScreen;
        Emulator.waitFor("language menu again", 10000, () -> s.shownState == MunchersGameScreen.LANGUAGE);
        long chosen = System.currentTimeMillis();
        Emulator.action(second, Emulator.FIRE);
        assertEquals(java.util.Arrays.asList(12, 13, 14, 15, 16, 22, 3),
                screensUntil(s, MunchersGameScreen.MAIN));
        assertTrue(System.currentTimeMillis() - chosen >= 12000);
        assertTrue(s.legalPageThree.startsWith("ONLINE PLAY"));
        Emulator.press(second, Emulator.SOFT2);
        Emulator.press(second, Emulator.SOFT2);
        Emulator.waitFor("quit", 3000, () -> second.gameCanvas.state == 5);

        // The second run chose a language, so this start goes straight to the logos and never
        // shows the language menu.
        MMMIDlet third = Emulator.start(new HashMap<>());
        List<Integer> seen = screensUntil(third.mainMenuScreen, 12);
        assertFalse(seen.contains(MunchersGameScreen.LANGUAGE));
        Emulator.press(third, Emulator.SOFT2);
        Emulator.waitFor("quit from a logo", 3000, () -> third.gameCanvas.state == 5);
    }
}
