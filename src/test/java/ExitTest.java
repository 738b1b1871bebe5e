/*
 * Turns sound off under Options and sets a name and the first save slot in memory. It then backs
 * out of the exit confirmation once, confirms it the second time, and checks the records quitting
 * writes to "mm_properties" and what a fresh start reads back from them.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J7: the exit confirmation, and what quitting keeps for the next start. */
public class ExitTest {
    @Test
    public void quittingSavesSettingsThatTheNextStartReads() throws Exception {
        MMMIDlet m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE", "Default-Sound", "ON"));
        MunchersGameScreen s = m.mainMenuScreen;
        Emulator.choose(m, 2);
        Emulator.waitFor("options", 3000, () -> s.shownState == MunchersGameScreen.OPTIONS);
        // The second options row toggles sound; with Default-Sound ON, one FIRE turns it off.
        Emulator.action(m, Emulator.DOWN);
        Emulator.action(m, Emulator.FIRE);
        assertFalse(m.gameData.soundOn);
        Emulator.press(m, Emulator.SOFT2);
        // Set directly in memory, so only the save made on quitting can put them in the store.
        m.gameData.playerName = "ZED";
        m.gameData.saveSlots[0] = "ZED:900";

        Emulator.press(m, Emulator.SOFT2);
        Emulator.waitFor("confirmation", 3000, () -> s.shownState == MunchersGameScreen.CONFIRM);
        // SOFT1 answers no and returns to the main menu; the later SOFT2 answers yes.
        Emulator.press(m, Emulator.SOFT1);
        Emulator.waitFor("main menu", 3000, () -> s.shownState == MunchersGameScreen.MAIN);
        Emulator.press(m, Emulator.SOFT2);
        Emulator.waitFor("confirmation", 3000, () -> s.shownState == MunchersGameScreen.CONFIRM);
        Emulator.press(m, Emulator.SOFT2);
        Emulator.waitFor("quit", 3000, () -> m.gameCanvas.state == 5);

        RecordStore store = RecordStore.openRecordStore("mm_properties", false);
        assertEquals(0, store.getRecord(1)[0]);
        assertEquals(1, store.getRecord(2)[0]);
        assertEquals("ZED", new String(store.getRecord(3)));
        assertEquals("ZED:900", new String(store.getRecord(4)));
        assertEquals("abc:---", new String(store.getRecord(8)));
        store.closeRecordStore();

        // The JAD still says Default-Sound ON, so soundOn being false shows that the stored
        // setting wins over it.
        MMMIDlet next = Emulator.start(Emulator.jad("GPS-P-FLAG", "FALSE", "Default-Sound", "ON"));
        assertFalse(next.gameData.soundOn);
        assertEquals(1, next.gameData.language);
        assertEquals("ZED", next.gameData.playerName);
        assertEquals("ZED:900", next.gameData.saveSlots[0]);
    }
}
