/*
 * Starts one MIDlet on a wiped record store with English-Only, GPS-P-FLAG TRUE and a Lobby-URL
 * pointing at a local HttpServer. That server answers every request "OK\nhs=\n", OK with an empty
 * score list. The tests then call MIDlet, HighScoreScreen and GameModel methods directly to check
 * table insertion, score totals, name entry, the login answer, saving settings to the record store
 * and the English-only menu. The settings test wipes the store again.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules behind the results, the login and the settings, in a started MIDlet. */
public class RulesTest {
    static MMMIDlet m;
    static HttpServer busyLobby;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // for the Lobby-URL.
        busyLobby = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        busyLobby.createContext("/", exchange -> {
            byte[] body = "OK\nhs=\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busyLobby.start();
        Emulator.wipeStore();
        m = Emulator.start(Emulator.jad("English-Only", "ON", "GPS-P-FLAG", "TRUE",
                "Lobby-URL", "http://localhost:" + busyLobby.getAddress().getPort()));
    }

    /**
     * Copies the five strings into the live saveSlots array and returns that same array, so the
     * assertions see what submitScore changes in place.
     */
    static String[] slots(String... five) {
        System.arraycopy(five, 0, m.gameData.saveSlots, 0, 5);
        return m.gameData.saveSlots;
    }

    /**
     * submitting is cleared before each call because it blocks a second submission. The direct
     * call with Y 99 leaves the table unchanged.
     */
    static void submit(String name, int score) {
        m.submitting = false;
        m.submitScore(name, score);
    }

    @Test
    public void aScoreGoesAboveLowerOnesAndBelowEqualOnesOncePerResult() {
        // "abc:---" fills empty slots. N 40 goes between 50 and 30, and T 30 goes below the
        // existing 30. Z 0 takes the last empty slot, and X -1 ranks below everything in the full
        // table, so it is dropped.
        String[] table = slots("A:50", "B:30", "abc:---", "abc:---", "abc:---");
        submit("N", 40);
        assertArrayEquals(new String[] {"A:50", "N:40", "B:30", "abc:---", "abc:---"}, table);
        submit("T", 30);
        assertArrayEquals(new String[] {"A:50", "N:40", "B:30", "T:30", "abc:---"}, table);
        submit("Z", 0);
        assertEquals("Z:0", table[4]);
        m.submitScore("Y", 99);
        assertEquals("A:50", table[0]);
        submit("X", -1);
        assertEquals("Z:0", table[4]);
    }

    @Test
    public void resultsAddTimeBonusAndSubtractFalls() throws Exception {
        // Worked total: 120 + 7 × 1000 − 2 × 1000 = 5120; the screen made with true adds 20000
        // more.
        m.score = 120;
        m.timeBonus = 7;
        m.falls = 2;
        HighScoreScreen plain = new HighScoreScreen(0, false);
        plain.midlet = m;
        GameModelTest.call(plain, "computeScores", new Class<?>[0]);
        assertEquals(120 + 7000 - 2000, plain.finalScore);
        HighScoreScreen bonus = new HighScoreScreen(0, true);
        bonus.midlet = m;
        GameModelTest.call(bonus, "computeScores", new Class<?>[0]);
        assertEquals(120 + 7000 - 2000 + 20000, bonus.finalScore);
    }

    @Test
    public void nameEntryCyclesLettersThenDigitsWithinThreeCharacters() {
        HighScoreScreen screen = new HighScoreScreen(0, false);
        screen.midlet = m;
        // UP steps Z to 0 and 9 to A, and DOWN steps back. The cursor stops at 0 and at 2, and the
        // blanks it moves over become 'A', which gives "ZAA".
        screen.nameChars = new char[] {'Z', ' ', ' '};
        screen.handleKey(0, Emulator.UP);
        assertEquals('0', screen.nameChars[0]);
        screen.nameChars[0] = '9';
        screen.handleKey(0, Emulator.UP);
        assertEquals('A', screen.nameChars[0]);
        screen.handleKey(0, Emulator.DOWN);
        assertEquals('9', screen.nameChars[0]);
        screen.nameChars[0] = '0';
        screen.handleKey(0, Emulator.DOWN);
        assertEquals('Z', screen.nameChars[0]);
        screen.handleKey(0, Emulator.LEFT);
        assertEquals(0, screen.cursor);
        screen.handleKey(0, Emulator.RIGHT);
        screen.handleKey(0, Emulator.RIGHT);
        screen.handleKey(0, Emulator.RIGHT);
        assertEquals(2, screen.cursor);
        assertEquals("ZAA", new String(screen.nameChars));
    }

    @Test
    public void anEmptyScoreListFromTheLobbyIsServerBusy() {
        // Connected but not logged in, so the empty "hs=" from the lobby makes loginOrRegister
        // return "Server Busy" and leave loggedIn false.
        m.connected = true;
        m.loggedIn = false;
        assertEquals("Server Busy", m.loginOrRegister("AB", "C", new Vector(), true));
        assertFalse(m.loggedIn);
    }

    @Test
    public void settingsGoToANewStoreAndBackFromAnExistingOne() throws Exception {
        // The first load on a wiped store sets newStore, and a later load does not. Saving twice
        // keeps only the last value, ANA:20. The language, which selects the text getEntry(12)
        // returns, and the player name are read back by new models.
        Emulator.wipeStore();
        GameModel first = new GameModel();
        first.loadSettings();
        assertTrue(first.newStore);
        first.language = 4;
        first.playerName = "ANA";
        first.saveSlots[2] = "ANA:10";
        first.saveSettings();
        first.saveSlots[2] = "ANA:20";
        first.saveSettings();
        GameModel second = new GameModel();
        second.loadSettings();
        assertFalse(second.newStore);
        assertEquals(4, second.language);
        assertEquals("GIOCA", second.getEntry(12));
        assertEquals("ANA:20", second.saveSlots[2]);
        second.playerName = "BO";
        second.saveSettings();
        GameModel third = new GameModel();
        third.loadSettings();
        assertEquals("BO", third.playerName);
    }

    @Test
    public void englishOnlySkipsTheLanguageMenuAndRow() throws Exception {
        MunchersGameScreen s = m.mainMenuScreen;
        // Screen 12 follows the start with no language menu, and English-Only has already set
        // language 1. The options menu then starts on row 1 and wraps between rows 1 and 2, with
        // row 0 left out.
        Emulator.waitFor("first logo", 10000, () -> s.shownState == 12);
        assertEquals(1, m.gameData.language);
        Emulator.waitFor("main menu", 15000, () -> s.shownState == MunchersGameScreen.MAIN);
        Emulator.choose(m, 3);
        Emulator.waitFor("options", 3000, () -> s.shownState == MunchersGameScreen.OPTIONS);
        assertEquals(1, s.selection);
        Emulator.action(m, Emulator.UP);
        assertEquals(2, s.selection);
        Emulator.action(m, Emulator.DOWN);
        assertEquals(1, s.selection);
    }
}
