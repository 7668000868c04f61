/*
 * Checks Gfx.wrapText, then paints the shop canvas into an off-screen image to find the money in
 * the header and the scroll arrows above and below the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GfxTest {
    @Test
    public void wrappedLinesKeepEveryCharacterAndFitTheWidth() throws Exception {
        Emulator.start();
        // The text has no spaces, so every break must fall between characters.
        String text = "\u6218\u6597\u4e2d\u4f7f\u7528\uff0c\u4f7f\u5012\u4e0b\u7684\u540c\u4f34\u590d\u6d3b\u5e76\u6062\u590d\u4e00\u534a\u751f\u547d\u503c100";
        Vector lines = new Vector();
        Gfx.wrapText(lines, text, 60);
        assertTrue(lines.size() > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); ++i) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, Gfx.stringWidth(line) <= 60);
            joined.append(line);
        }
        // Joining the lines must give the text back, so no character is lost or doubled at a
        // break.
        assertEquals(text, joined.toString());
    }

    private static int[] paintShop(GameMIDlet midlet) {
        Image screen = Image.createImage(176, 176);
        // Gfx.paint is synchronized, and the game thread gives up the canvas lock while it waits
        // in nextKey, so this call from the test thread paints a shop that is not part way through
        // a key.
        midlet.gfx.paint(screen.getGraphics());
        return Emulator.colours(screen);
    }

    @Test
    public void theShopShowsItsMoneyAndArrowsWhereRowsAreHidden() throws Exception {
        GameMIDlet midlet = Emulator.start();
        // The header is one text line plus 4 pixels, and the list is four rows of fontHeight + 1
        // plus 4, so the pixels at x 86 checked below lie one row under each of them.
        int header = Gfx.fontHeight + 4;
        int list = 4 * (Gfx.fontHeight + 1) + 4;
        int[] top = paintShop(midlet);
        boolean money = false;
        for (int i = 0; i < header * 176; ++i) {
            money |= top[i] == 16312064;
        }
        assertTrue("the money in the header", money);
        // six items in four rows: at the top only the down arrow shows
        assertTrue(top[(header + 1) * 176 + 86] != 0xFFFFFF);
        assertEquals(0xFFFFFF, top[(header + list + 1) * 176 + 86]);
        // Five downs reach the sixth and last item, so the list scrolls to its end and the arrows
        // swap.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        int[] end = paintShop(midlet);
        assertEquals(0xFFFFFF, end[(header + 1) * 176 + 86]);
        assertTrue(end[(header + list + 1) * 176 + 86] != 0xFFFFFF);
    }
}
