/*
 * Checks how TextRenderer2 lays out text, with a renderer sized per test. The text is upper-cased,
 * split at '~', wrapped at spaces to fit the width minus padding, and long words are broken at
 * that width. Scrolling is kept within the laid-out lines.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** How TextRenderer2 breaks text into lines and scrolls it. */
public class TextRendererTest {
    @Test
    public void textBreaksAtTildesAtTheWidthAndInsideLongWords() {
        // With 49 pixels for 7-pixel letters, "AAAA BBBB" needs 63 and breaks after AAAA, while
        // "BBBB C" needs 42 and fits. The eleven-letter word is cut after seven letters.
        TextRenderer2 renderer = new TextRenderer2(60, 100);
        assertEquals(2, renderer.layoutText("ab~cd"));
        assertArrayEquals(new String[] {"AB", "CD"}, renderer.lines);
        // 60 wide with padding 5 leaves 49 pixels: seven 7-pixel letters
        renderer.layoutText("AAAA BBBB C");
        assertArrayEquals(new String[] {"AAAA", "BBBB C"}, renderer.lines);
        renderer.layoutText("ABCDEFGHIJK");
        assertArrayEquals(new String[] {"ABCDEFG", "HIJK"}, renderer.lines);
        assertEquals(49, renderer.textWidth);
    }

    @Test
    public void longTextScrollsWithinItsLines() {
        // Height 46 gives 4 visible lines. Two lines leave nothing to scroll, scrollUp at the top
        // stays at 0, and ten scrollDowns on six lines stop at offset 4.
        TextRenderer2 renderer = new TextRenderer2(60, 46);
        renderer.layoutText("A~B");
        renderer.scrollDown();
        assertEquals(~0, renderer.scrollOffset);
        renderer.layoutText("A~B~C~D~E~F");
        assertEquals(4, renderer.visibleLines);
        renderer.scrollUp();
        assertEquals(0, renderer.scrollOffset);
        for (int i = 0; i < 10; i++)
            renderer.scrollDown();
        assertEquals(4, renderer.scrollOffset);
    }
}
