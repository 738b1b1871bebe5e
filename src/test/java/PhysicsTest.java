/*
 * Calls LevelScreen's private physics methods by reflection through GameModelTest.call, on a bare
 * LevelScreen whose model has zeroed 2919-byte height and slope arrays, so each test sets only the
 * tiles it needs. Positions are in 1/64 tile (tile << 6). The ball's offsetX/offsetY is its
 * position and pointX/pointY the position it came from. Its width and height act as x and y speed,
 * which moveBall adds to the position. The Walker and MovingSprite scripts are stepped directly.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The ball's rules in LevelScreen and the walkers' scripts. */
public class PhysicsTest {
    LevelScreen level;
    ViewState ball;

    void run(String method) throws Exception {
        GameModelTest.call(level, method, new Class<?>[0]);
    }

    /** Heights 0..255 at tiles, on level 0's grid. */
    void height(int x, int y, int h) {
        // Tiles are stored by diagonal: each x+y from 20 up is a row of 21 bytes, and the column
        // is half of x-y shifted to be non-negative. For example, (10,10) gives row 0, column 10,
        // index 10, and (11,10) gives row 1, column (1+19)/2 = 10, index 31.
        level.gameModel.heights[((x + y) - 20) * 21 + ((x + y) % 2 == 0 ? (20 + x - y) / 2 : (x - y + 19) / 2)] = (byte) h;
    }

    void at(int x, int y, int fromX, int fromY) {
        ball.offsetX = x;
        ball.offsetY = y;
        ball.pointX = fromX;
        ball.pointY = fromY;
    }

    @Before
    public void setUp() throws Exception {
        level = new LevelScreen();
        level.gameModel = new GameModel();
        level.gameModel.heights = new byte[2919];
        level.gameModel.slopes = new byte[2919];
        level.player = ball = new ViewState();
        level.screenHeight = 220;
        // Unsafe.allocateInstance makes an MMMIDlet without running any constructor, so
        // updatePlayerPhysics can count falls on it without a started MIDlet.
        Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        level.midlet = (MMMIDlet) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(MMMIDlet.class);
    }

    @Test
    public void pushesSlopesAndFrictionMoveTheBallBelowOneTileATick() throws Exception {
        // The ball is still at tile (10,10) with mapX 3. One moveBall gives a speed of 2, moves
        // offsetX by 2 and saves the old offset in pointX.
        at(10 << 6, 10 << 6, 0, 0);
        ball.mapX = 3;
        GameModelTest.call(level, "moveBall", new Class<?>[] {ViewState.class}, ball);
        assertEquals(2, ball.width);
        assertEquals((10 << 6) + 2, ball.offsetX);
        assertEquals(10 << 6, ball.pointX);

        // Slope byte 0x02 on the ball's tile, index 10, with mapX 0 and no speed turns into a
        // speed of -14.
        level.gameModel.slopes[10] = 0x02;
        ball.mapX = 0;
        ball.width = 0;
        GameModelTest.call(level, "moveBall", new Class<?>[] {ViewState.class}, ball);
        assertEquals(-14, ball.width);

        // Speeds of +200 and -200 are clamped to 63 and -63, just under the 64 units of one tile,
        // so one tick never skips a tile.
        level.gameModel.slopes[10] = 0;
        ball.width = 200;
        ball.height = -200;
        GameModelTest.call(level, "moveBall", new Class<?>[] {ViewState.class}, ball);
        assertEquals(63, ball.width);
        assertEquals(-63, ball.height);
    }

    @Test
    public void aHigherTileBouncesTheBallBack() throws Exception {
        // The ball has crossed from tile (10,10), height 10, into (11,10). At height 14, a rise of
        // 4, the speed 6 becomes -5 and offsetX goes back to pointX. At 13, a rise of 3, it passes
        // with its speed unchanged.
        height(10, 10, 10);
        height(11, 10, 14);
        at((11 << 6) + 2, (10 << 6) + 32, (10 << 6) + 60, (10 << 6) + 32);
        ball.width = 6;
        ball.height = 0;
        run("bounceOffWalls");
        assertEquals(-5, ball.width);
        assertEquals((10 << 6) + 60, ball.offsetX);

        height(11, 10, 13);
        at((11 << 6) + 2, (10 << 6) + 32, (10 << 6) + 60, (10 << 6) + 32);
        ball.width = 6;
        run("bounceOffWalls");
        assertEquals(6, ball.width);
    }

    @Test
    public void holesDropTheBallAndLandingBringsItBack() throws Exception {
        // The last two Region numbers come back as the reset position, 5 << 6 and 15 << 6, after
        // the fall.
        level.gameModel.activeRegions = new Region[] {new Region(0, 0, 10, 10, 5, 15)};
        // Leaving height 40 for height 0 at (12,10) starts a drop, and flags records 40, the
        // height of that drop.
        height(10, 10, 40);
        at(12 << 6, 10 << 6, 10 << 6, 10 << 6);
        run("updatePlayerPhysics");
        assertTrue(level.ballDropping);
        assertEquals(40, ball.flags);

        // Once the dropping ball is captured with flags at 4, the next update resets it to the
        // region's point, sets ballReset and counts one fall on the MIDlet.
        level.ballDropping = false;
        level.ballCaptured = true;
        ball.flags = 4;
        run("updatePlayerPhysics");
        assertTrue(level.ballReset);
        assertEquals(5 << 6, ball.offsetX);
        assertEquals(15 << 6, ball.offsetY);
        assertEquals(1, level.midlet.falls);

        // with no region found, the ball goes back to the last safe point
        level.gameModel.currentRegion = null;
        // The ball is still and there is no current region, so the reset uses lastSafeX and
        // lastSafeY instead.
        at(12 << 6, 10 << 6, 12 << 6, 10 << 6);
        ball.flags = 0;
        level.lastSafeX = 700;
        level.lastSafeY = 800;
        run("updatePlayerPhysics");
        assertEquals(700, ball.offsetX);
        assertEquals(800, ball.offsetY);
    }

    @Test
    public void aSmallDropBouncesForHalfASecond() throws Exception {
        // A drop of only 8, from 40 to 32, starts a bounce instead of a fall and zeroes the speed.
        // updateBounce keeps bouncing until bounceStart lies 500 earlier, and then ends it.
        height(10, 10, 40);
        height(11, 10, 32);
        at(11 << 6, 10 << 6, 10 << 6, 10 << 6);
        ball.width = 30;
        run("updatePlayerPhysics");
        assertFalse(level.ballDropping);
        assertTrue(level.bouncing);
        assertEquals(0, ball.width);
        run("updateBounce");
        assertTrue(level.bouncing);
        level.bounceStart -= 500;
        run("updateBounce");
        assertFalse(level.bouncing);
    }

    @Test
    public void theViewScrollsWithinTheLevelImage() throws Exception {
        // With screenHeight 220, updateScroll moves scrollY toward the ball's clipY a step per
        // call. It reaches 24 after ten calls and stops at maxScroll 30. With clipY 10 it comes
        // back down and stops at 0.
        level.maxScroll = 30;
        ball.clipY = 200;
        for (int i = 0; i < 10; i++)
            run("updateScroll");
        assertEquals(24, level.scrollY);
        for (int i = 0; i < 10; i++)
            run("updateScroll");
        assertEquals(30, level.scrollY);
        ball.clipY = 10;
        for (int i = 0; i < 20; i++)
            run("updateScroll");
        assertEquals(0, level.scrollY);
    }

    @Test
    public void theTimerRunsAtHalfSpeedAndScoresEveryFiveSeconds() throws Exception {
        // One second has passed, and updateTimer takes about 500 from timeRemaining, half the
        // elapsed time. The accumulator, at 4500, crosses its mark on this tick, so 10 is scored
        // and the accumulator is reset to 0. Then 100 left with a second passed ends the level as
        // STATE_TIMEOUT in both gameState and screenState.
        level.timeRemaining = 50000;
        level.tickAccumulator = 4500;
        level.lastTickTime = System.currentTimeMillis() - 1000;
        run("updateTimer");
        assertTrue(level.timeRemaining <= 49500 && level.timeRemaining > 49400);
        assertEquals(10, level.score);
        assertEquals(0, level.tickAccumulator);
        level.timeRemaining = 100;
        level.lastTickTime = System.currentTimeMillis() - 1000;
        run("updateTimer");
        assertEquals(LevelScreen.STATE_TIMEOUT, level.gameState);
        assertEquals(LevelScreen.STATE_TIMEOUT, level.screenState);
    }

    @Test
    public void walkersFollowTheirLoopingScripts() {
        // Walker with script {0, 4}: 8 advances take x from 100 to 40 with pose 6. Twelve more
        // leave x at 40 with pose 2 and scriptIndex back at 0, so the script looped. MovingSprite
        // with {3, 1} reaches x 130 and pose 10 after 4 advances, and (160,160) after 8 more.
        Walker walker = new Walker(100, 100, new int[] {0, 4}, 0);
        for (int i = 0; i < 8; i++)
            walker.advance();
        assertEquals(40, walker.x);
        assertEquals(6, walker.pose);
        for (int i = 0; i < 12; i++)
            walker.advance();
        assertEquals(40, walker.x);
        assertEquals(2, walker.pose);
        assertEquals(0, walker.scriptIndex);

        MovingSprite sprite = new MovingSprite(100, 100, new int[] {3, 1}, 0);
        for (int i = 0; i < 4; i++)
            sprite.advance();
        assertEquals(130, sprite.x);
        assertEquals(10, sprite.pose);
        for (int i = 0; i < 8; i++)
            sprite.advance();
        assertEquals(160, sprite.x);
        assertEquals(160, sprite.y);
    }
}
