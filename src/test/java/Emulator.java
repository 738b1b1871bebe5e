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
