import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host with the JAD's settings, and drives it. */
public class Emulator {
    public static final int SOFT1 = -6, SOFT2 = -7;

    /** Starts the MIDlet with the JAD's settings, each override replacing one. */
    public static MMMIDlet start(Map<String, String> overrides) throws IOException {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/jad/MMMIDlet.jad"))) {
            String key = line.substring(0, line.indexOf(':'));
            jad.append(overrides.containsKey(key) ? key + ": " + overrides.get(key) : line).append('\n');
        }
        File file = new File("target/test.jad");
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad.toString());
        }
        // A MIDlet still running is ended; its end shows the emulator's launcher, which must be on
        // screen before the next MIDlet shows its canvas.
        Object previous = MIDletBridge.getCurrentMIDlet();
        if (previous instanceof MMMIDlet && ((MMMIDlet) previous).gameCanvas.state != 5)
            ((MMMIDlet) previous).destroyApp(true);
        if (previous != null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", file.getPath(), "MMMIDlet"});
        return (MMMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Forgets the record store, as on a new phone. */
    public static void wipeStore() throws IOException {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (home.exists())
            Files.walk(home.toPath()).sorted((a, b) -> b.compareTo(a)).map(java.nio.file.Path::toFile).forEach(File::delete);
    }

    public static void press(MMMIDlet m, int key) throws InterruptedException {
        m.gameCanvas.keyPressed(key);
        m.gameCanvas.keyReleased(key);
        Thread.sleep(250);
    }

    public static void action(MMMIDlet m, int gameAction) throws InterruptedException {
        press(m, m.gameCanvas.getKeyCode(gameAction));
    }

    /** JAD overrides from key, value pairs. */
    public static Map<String, String> jad(String... pairs) {
        Map<String, String> map = new java.util.HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /** A first start with an empty store, English chosen, on to the main menu. */
    public static MMMIDlet toMainMenu(Map<String, String> overrides) throws Exception {
        wipeStore();
        MMMIDlet m = start(overrides);
        waitFor("language menu", 10000, () -> m.mainMenuScreen.shownState == MunchersGameScreen.LANGUAGE);
        action(m, FIRE);
        waitFor("main menu", 20000, () -> m.mainMenuScreen.shownState == MunchersGameScreen.MAIN);
        return m;
    }

    /** Moves the main menu's selector to row and selects it. */
    public static void choose(MMMIDlet m, int row) throws Exception {
        while (m.mainMenuScreen.selection != row)
            action(m, DOWN);
        action(m, FIRE);
    }

    /** Plays from the main menu (Play is row 0 offline, 1 online) until the ball rolls. */
    public static LevelScreen play(MMMIDlet m, int row) throws Exception {
        choose(m, row);
        waitFor("level", 10000, () -> m.currentScreen instanceof LevelScreen
                && ((LevelScreen) m.currentScreen).gameState == LevelScreen.STATE_PLAY);
        return (LevelScreen) m.currentScreen;
    }

    /** Puts the ball on a tile until a goal zone takes it. */
    public static void teleport(LevelScreen level, int tileX, int tileY) throws Exception {
        waitFor("goal", 3000, () -> {
            level.player.offsetX = tileX << 6;
            level.player.offsetY = tileY << 6;
            return level.goalReached;
        });
    }

    public interface Condition { boolean holds() throws Exception; }

    public static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
