import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/** J14 and J15: the online menu, logging in to the lobby stand-in, and the online results. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    static Lobby lobby;
    static MMMIDlet m;
    static MunchersGameScreen s;

    @BeforeClass
    public static void start() throws Exception {
        lobby = new Lobby(Lobby.freePort());
        m = Emulator.toMainMenu(Emulator.jad("GPS-P-FLAG", "TRUE", "Lobby-URL", lobby.url()));
        s = m.mainMenuScreen;
    }

    @AfterClass
    public static void stop() throws Exception {
        lobby.close();
    }

    static void waitScreen(int screen) throws Exception {
        Emulator.waitFor("screen " + screen + " (at " + s.state + " " + s.shownState + " " + s.nextState + " " + s.stateDelay + ")", 5000, () -> s.shownState == screen);
    }

    /** From the main menu's Login row: selects the row for the action (2 or 3) and waits for the end. */
    static void login(int row) throws Exception {
        // FIRE advances the selection until it reaches row; the last FIRE then acts on it.
        while (s.selection < row)
            Emulator.action(m, Emulator.FIRE);
        Emulator.action(m, Emulator.FIRE);
        Emulator.waitFor("login done", 5000, () -> s.shownState == MunchersGameScreen.MAIN || s.shownState == MunchersGameScreen.ERROR);
    }

    @Test
    public void j14aRegisterLogOutAndLogInAgain() throws Exception {
        assertTrue(m.isConnected());
        while (s.selection != 0)
            Emulator.action(m, Emulator.DOWN);
        // UP from row 0 wraps to row 5, so the online menu has six rows; DOWN wraps back to the
        // Login row.
        Emulator.action(m, Emulator.UP);
        assertEquals(5, s.selection);
        Emulator.action(m, Emulator.DOWN);
        Emulator.action(m, Emulator.FIRE);
        waitScreen(MunchersGameScreen.NAME);
        Emulator.action(m, Emulator.RIGHT);
        Emulator.action(m, Emulator.UP);
        Emulator.action(m, Emulator.FIRE);
        Emulator.action(m, Emulator.UP);
        login(2);
        assertTrue(m.loggedIn);
        assertTrue(s.loggedIn);
        assertEquals("AB", m.gameData.playerName);
        assertEquals("abc:---", m.gameData.saveSlots[0]);

        // FIRE on the Login row while logged in logs out.
        Emulator.action(m, Emulator.FIRE);
        Emulator.waitFor("logged out", 3000, () -> !m.loggedIn && !s.loggedIn && s.stateDelay == -1);

        Emulator.action(m, Emulator.FIRE);
        waitScreen(MunchersGameScreen.CODE);
        assertEquals(1, s.selection);
        // The code is left as it was, which the lobby refuses with "Wrong code"; '5' then closes
        // the error.
        login(2);
        assertEquals(MunchersGameScreen.ERROR, s.shownState);
        assertEquals("Wrong code", s.errorMessage);
        Emulator.press(m, '5');
        waitScreen(MunchersGameScreen.CODE);
        Emulator.action(m, Emulator.UP);
        assertEquals(1, s.selection);
        Emulator.action(m, Emulator.UP);
        // a key pressed while the login waits for the lobby starts no second login
        Emulator.action(m, Emulator.FIRE);
        lobby.signal("STOP");
        Emulator.action(m, Emulator.FIRE);
        waitScreen(MunchersGameScreen.PLAYER_LOGIN);
        Emulator.press(m, '5');
        lobby.signal("CONT");
        Emulator.waitFor("login done", 5000, () -> s.shownState == MunchersGameScreen.MAIN);
        assertTrue(m.loggedIn);
        Thread.sleep(500);
        assertEquals(2, lobby.log.stream().filter(line -> line.startsWith("/login")).count());
    }

    @Test
    public void j14bRefusalsAndScoresFromTheLobby() throws Exception {
        // Cleared so that loginOrRegister can be called directly; going by the refusals, its last
        // argument true logs in and false registers.
        m.loggedIn = false;
        assertEquals("Name AB is taken", m.loginOrRegister("AB", "C", new java.util.Vector(), false));
        assertEquals("Unknown player CD", m.loginOrRegister("CD", "C", new java.util.Vector(), true));
        m.networkClient.submitScore("MarbleMadness", "AB", 0, 1, 700, 0);
        Emulator.waitFor("score kept", 3000, () -> lobby.get("/scores?game=MarbleMadness").contains("AB:700"));
        java.util.Vector slots = new java.util.Vector();
        assertNull(m.loginOrRegister("AB", "B", slots, true));
        // The lobby's table fills the slots, with AB:700 first and default slots after it.
        assertEquals("[AB:700, abc:---, abc:---, abc:---, abc:---]", slots.toString());
    }

    @Test
    public void j15OnlineResultsFetchTheTableAndSubmitTheScore() throws Exception {
        assertTrue(m.loggedIn);
        long begun = System.currentTimeMillis();
        LevelScreen level = Emulator.play(m, 1);
        // Half a second left ends the level quickly with a score of 50.
        level.score = 50;
        level.timeRemaining = 500;
        Emulator.waitFor("results", 10000, () -> m.currentScreen instanceof HighScoreScreen);
        HighScoreScreen results = (HighScoreScreen) m.currentScreen;
        Emulator.waitFor("fetched", 5000, () -> results.state == 4 && !results.connected);
        assertNull(results.errorText);
        assertEquals("AB:700", m.gameData.saveSlots[0]);
        Emulator.waitFor("submitted", 3000, () -> lobby.get("/scores?game=MarbleMadness").contains("AB:50"));
        // The record's second field, parsed as the time played, must lie between 0 and the
        // milliseconds since the test began.
        java.util.function.Predicate<String> submitted = line -> line.startsWith("/submit") && line.contains(",50,");
        Emulator.waitFor("record logged", 3000, () -> lobby.log.stream().anyMatch(submitted));
        String record = lobby.log.stream().filter(submitted).findFirst().get();
        int played = Integer.parseInt(record.replaceAll(".*record=\\d+,(-?\\d+),.*", "$1"));
        assertTrue(record, played >= 0 && played <= System.currentTimeMillis() - begun);
        Emulator.press(m, '5');
        waitScreen(MunchersGameScreen.MAIN);

        // With the lobby stopped, requests fail with "Lobby not reached" and the results show
        // their error state 6.
        lobby.close();
        LevelScreen again = Emulator.play(m, 1);
        again.timeRemaining = 500;
        Emulator.waitFor("results", 10000, () -> m.currentScreen instanceof HighScoreScreen);
        HighScoreScreen failed = (HighScoreScreen) m.currentScreen;
        Emulator.waitFor("error screen", 5000, () -> failed.shownState == 6);
        assertEquals("Lobby not reached", failed.errorText);
        Emulator.press(m, '5');
        waitScreen(MunchersGameScreen.MAIN);

        m.networkClient.submitScore("MarbleMadness", "AB", 0, 1, 20, 0);
        Emulator.waitFor("record kept", 3000, () -> m.networkClient.unsent.get("AB") != null);
        lobby = new Lobby(lobby.port);
        m.networkClient.submitScore("MarbleMadness", "AB", 0, 1, 30, 0);
        Emulator.waitFor("kept record sent", 3000, () -> lobby.get("/user?name=AB").contains("AB:30,AB:20"));
    }
}
