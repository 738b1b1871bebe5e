/*
 * Unit tests of GameModel, calling private methods through reflection: level maps loaded whole
 * from streams giving short reads, point, slope and pixel lookups and their bounds, the
 * fixed-point cosine and sine, region respawns, and per-language strings and texts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The terrain, trigonometry, regions and text rules of GameModel. */
public class GameModelTest {
    /**
     * Looks up the method declared on the target's own class, so private methods are found but
     * inherited ones are not; an exception thrown by the method arrives wrapped in
     * InvocationTargetException.
     */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /** Loads GameModel anew, in a loader whose resource streams give at most 1000 bytes a read. */
    static class ShortReads extends ClassLoader {
        ShortReads() {
            super(GameModelTest.class.getClassLoader());
        }

        /**
         * GameModel is defined here from the parent's class bytes rather than delegated, which
         * makes this loader its class loader and routes its resource lookups through the override
         * below; each instance can define it only once.
         */
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals("GameModel"))
                return super.loadClass(name, resolve);
            try (InputStream in = getParent().getResourceAsStream("GameModel.class")) {
                byte[] code = in.readAllBytes();
                return defineClass(name, code, 0, code.length);
            } catch (java.io.IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        public InputStream getResourceAsStream(String name) {
            return new java.io.FilterInputStream(super.getResourceAsStream(name)) {
                // Caps each array read at 1000 bytes; FilterInputStream's read(byte[]) goes
                // through this method too, so a loader that expects one read to fill its buffer
                // comes out short.
                public int read(byte[] b, int off, int len) throws java.io.IOException {
                    return super.read(b, off, Math.min(len, 1000));
                }
            };
        }
    }

    @Test
    public void levelMapsLoadWholeFromStreamsThatGiveLessEachRead() throws Exception {
        // The loaded class is not the test's GameModel type, so the instance is handled through
        // reflection; a cast would throw ClassCastException.
        Object model = new ShortReads().loadClass("GameModel").getConstructor().newInstance();
        for (String loader : new String[] {"loadZBuffers", "loadHeights", "loadSlopes"})
            call(model, loader, new Class<?>[0]);
        // Each pair names a level file and the public field that must hold all its bytes.
        String[][] maps = {{"level1.zbuf", "zBuffer1"}, {"level2.height", "heights2"}, {"level0.slope", "slopes0"}};
        for (String[] map : maps)
            assertArrayEquals(map[0], Files.readAllBytes(Paths.get("src/main/resources/levels/" + map[0])),
                    (byte[]) model.getClass().getField(map[1]).get(model));
    }

    @Test
    public void pointHeightsFollowTheStaggeredGridWithinEachLevelsSize() {
        GameModel model = new GameModel();
        model.heights = new byte[4620];
        model.heights[10] = 5;
        // Stored as a negative byte; the expected 200 shows that heights are read unsigned.
        model.heights[31] = (byte) 200;
        model.heights[3000] = 7;
        assertEquals(5, model.getPointHeight(10, 10));
        assertEquals(200, model.getPointHeight(11, 10));
        assertEquals(0, model.getPointHeight(5, 5));
        model.level = 0;
        // (89,73) reads index 3000 at level 1 but lies outside level 0's size, where 0 is
        // expected.
        assertEquals(0, model.getPointHeight(89, 73));
        model.level = 1;
        assertEquals(7, model.getPointHeight(89, 73));
        model.heights = null;
        assertEquals(0, model.getPointHeight(10, 10));
    }

    @Test
    public void slopesTakeTheirSignBitsAndPixelsStayInTheMap() {
        GameModel model = new GameModel();
        model.heights = new byte[2919];
        model.slopes = new byte[2919];
        model.slopes[10] = (byte) 0xA3;
        model.slopes[31] = (byte) 0x3B;
        // One slope byte carries both axes, each with its own sign: 0xA3 must give Y -2 and X 3.
        assertEquals(-2, model.getSlopeY(10, 10));
        assertEquals(3, model.getSlopeX(10, 10));
        assertEquals(3, model.getSlopeY(11, 10));
        assertEquals(-3, model.getSlopeX(11, 10));
        assertEquals(0, model.getSlopeX(0, 0));

        // (155,295) must read the buffer's last byte; one step further in x or y, or x 11, answers
        // 0.
        model.zBuffer = new byte[296 * 144];
        model.zBuffer[295 * 144 + 143] = (byte) 250;
        assertEquals(250, model.getPixelHeight(155, 295));
        assertEquals(0, model.getPixelHeight(156, 295));
        assertEquals(0, model.getPixelHeight(155, 296));
        assertEquals(0, model.getPixelHeight(11, 0));
    }

    @Test
    public void cosineAndSineCoverTheQuadrantsAndHalfSteps() {
        assertEquals(0, GameModel.cosine(0));
        // A quarter turn is 900 and results are scaled by 2048; 1350 gives 1448, which is 2048
        // times 0.7071.
        assertEquals(2048, GameModel.cosine(900));
        assertEquals(1448, GameModel.cosine(1350));
        assertEquals(0, GameModel.cosine(1800));
        assertEquals(-1448, GameModel.cosine(2250));
        assertEquals(-2048, GameModel.cosine(2700));
        assertEquals(-2048, GameModel.cosine(-900));
        // A half step of 5 must give 18, while -5 must give 0.
        assertEquals(18, GameModel.cosine(5));
        assertEquals(0, GameModel.cosine(-5));
        assertEquals(2048, GameModel.sine(0));
        assertEquals(0, GameModel.sine(900));
    }

    @Test
    public void regionsBringAFallenBallBackToTheirStart() {
        GameModel model = new GameModel();
        model.activeRegions = new Region[] {new Region(0, 0, 9, 9, 2, 3), new Region(10, 0, 20, 9, 15, 4)};
        ViewState ball = new ViewState();
        assertFalse(model.applyRegion(ball));
        ball.pointX = 12 << 6;
        ball.pointY = 5 << 6;
        // Tile (12,5), at 64 units a tile, lies in the second region, whose start tile (15,4)
        // becomes the ball's offset.
        model.findRegion(ball);
        assertTrue(model.applyRegion(ball));
        assertEquals(15 << 6, ball.offsetX);
        assertEquals(4 << 6, ball.offsetY);
        ball.pointX = 50 << 6;
        // A point in no region keeps the last region found, so the ball still returns to (15,4).
        model.findRegion(ball);
        assertTrue(model.applyRegion(ball));
        assertEquals(15 << 6, ball.offsetX);
    }

    @Test
    public void stringsComeFromCrLfSectionsAndFormatTheirX() throws Exception {
        GameModel model = new GameModel();
        InputStream in = new ByteArrayInputStream("12:PLAY \r\n13:SCORES\r\n".getBytes());
        Class<?>[] stream = {InputStream.class};
        // Lines end at CRLF and lose trailing spaces; the end of the stream gives null.
        assertEquals("12:PLAY", call(model, "readLine", stream, in));
        assertEquals("13:SCORES", call(model, "readLine", stream, in));
        assertNull(call(model, "readLine", stream, in));

        model.setLanguage(3);
        assertEquals("SPIELEN", model.getEntry(12));
        assertEquals("SPEICHERN", model.getEntry(GameModel.SAVE_TEXT_INDEX));
        assertEquals("ZEIT 23", model.formatText(34, "23"));
        // A language with no file still returns true and keeps the loaded strings; index 2 has no
        // entry and reads "missing".
        assertEquals(Boolean.TRUE, call(model, "loadLanguage", new Class<?>[] {String.class}, "KLINGON"));
        assertEquals("SPIELEN", model.getEntry(12));
        assertEquals("missing", model.getEntry(2));
        model.setLanguage(9);
        assertEquals("PLAY", model.getEntry(12));
    }

    @Test
    public void textsTakeTheLanguageOrLegalPrefix() {
        // The prefix is static and outlives this test; legal texts use it whatever the language.
        MMMIDlet.legalTextPrefix = "en_";
        GameModel model = new GameModel();
        assertEquals("", model.getText("help.txt"));
        assertTrue(model.getText("legal2.txt").startsWith("THIS GAME"));
        model.language = 4;
        assertTrue(model.getText("help.txt").startsWith("COME SI GIOCA"));
        assertTrue(model.getText("legal2.txt").startsWith("THIS GAME"));
    }
}
