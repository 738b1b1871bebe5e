import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageThenLogosLegalAndMenu() throws Exception {
        Emulator.wipeStore();
        MMMIDlet m = Emulator.start(new HashMap<>());
        MunchersGameScreen s = m.mainMenuScreen;
        Emulator.waitFor("language menu", 5000, () -> s.tileWidth == MunchersGameScreen.LEVEL);
        System.out.println("depth " + s.depth + " tile " + s.tileWidth);
        Emulator.action(m, Emulator.FIRE);
        Emulator.waitFor("first logo", 3000, () -> s.tileWidth == MunchersGameScreen.FIRST_LOGO);
        Emulator.waitFor("main menu", 16000, () -> s.tileWidth == MunchersGameScreen.MAIN);
    }
}
