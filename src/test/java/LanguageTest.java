/*
 * Picks the second language at the first start and checks its strings, then switches languages
 * under Options and checks the strings, credits and help of the new one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J2: a language chosen at the first start, and again under Options. */
public class LanguageTest {
    @Test
    public void aChosenLanguageLoadsItsStringsHelpAndCredits() throws Exception {
        Emulator.wipeStore();
        MMMIDlet m = Emulator.start(Emulator.jad("GPS-P-FLAG", "FALSE"));
        MunchersGameScreen s = m.mainMenuScreen;
        Emulator.waitFor("language menu", 10000, () -> s.shownState == MunchersGameScreen.LANGUAGE);
        // One DOWN from the preselected row picks language 2, whose strings are checked below.
        Emulator.action(m, Emulator.DOWN);
        Emulator.action(m, Emulator.FIRE);
        assertEquals(2, m.gameData.language);
        assertEquals("JOUER", m.gameData.getEntry(12));
        assertEquals("SAUVER", m.gameData.getEntry(GameModel.SAVE_TEXT_INDEX));
        Emulator.waitFor("main menu", 20000, () -> s.shownState == MunchersGameScreen.MAIN);

        Emulator.choose(m, 2);
        Emulator.waitFor("options", 3000, () -> s.shownState == MunchersGameScreen.OPTIONS);
        Emulator.action(m, Emulator.FIRE);
        Emulator.waitFor("language menu", 3000, () -> s.shownState == MunchersGameScreen.LANGUAGE);
        // The menu opens on the row of the language in use, row 1 for language 2; two UPs wrap
        // past the top to the row of language 5.
        assertEquals(1, s.selection);
        Emulator.action(m, Emulator.UP);
        Emulator.action(m, Emulator.UP);
        Emulator.action(m, Emulator.FIRE);
        Emulator.waitFor("options", 3000, () -> s.shownState == MunchersGameScreen.OPTIONS);
        assertEquals(5, m.gameData.language);
        assertEquals("JUGAR", m.gameData.getEntry(12));
        assertEquals("GUARDAR", m.gameData.getEntry(GameModel.SAVE_TEXT_INDEX));
        // Whole texts such as credits and help are loaded for the new language, not only the short
        // strings.
        assertTrue(m.gameData.getText("credits.txt").startsWith("CREDITOS"));
        assertTrue(m.gameData.getText("help.txt").startsWith("COMO SE JUEGA"));
    }
}
