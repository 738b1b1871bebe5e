/*
 * Starts the MIDlet with Default-Sound ON or OFF and follows gameData.player through level 0. With
 * sound on, the level replaces the menu's player, which ends CLOSED, with one that is STARTED.
 * Pausing leaves it PREFETCHED, resuming starts it again, and leaving from the pause brings it to
 * REALIZED before the main menu shows. With sound off, no player is made.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** J12: with sound on each level's MIDI player starts, stops on pause and is released on leaving. */
public class MusicTest {
    @Test
    public void soundOnPlaysStopsAndReleasesTheLevelsMusic() throws Exception {
        MMMIDlet m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE", "Default-Sound", "ON"));
        Player before = m.gameData.player;
        LevelScreen level = Emulator.play(m, 0);
        Player player = m.gameData.player;
        assertNotSame(before, player);
        assertEquals(Player.CLOSED, before.getState());
        assertEquals(Player.STARTED, player.getState());
        Emulator.press(m, Emulator.SOFT2);
        Emulator.waitFor("pause", 3000, () -> level.screenState == 8);
        assertEquals(Player.PREFETCHED, player.getState());
        Emulator.press(m, Emulator.SOFT1);
        Emulator.waitFor("play", 2000, () -> player.getState() == Player.STARTED);
        Emulator.press(m, Emulator.SOFT2);
        Emulator.waitFor("pause", 3000, () -> level.screenState == 8);
        Emulator.press(m, Emulator.SOFT2);
        Emulator.waitFor("released", 3000, () -> player.getState() == Player.REALIZED);
        Emulator.waitFor("main menu", 3000, () -> m.mainMenuScreen.shownState == MunchersGameScreen.MAIN);
    }

    @Test
    public void soundOffMakesNoPlayer() throws Exception {
        MMMIDlet m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "FALSE", "Default-Sound", "OFF"));
        Emulator.play(m, 0);
        // The pause gives the level time to start any music before the null check, so the check
        // does not pass only because it ran too early.
        Thread.sleep(500);
        assertNull(m.gameData.player);
    }
}
