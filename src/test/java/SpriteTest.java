/*
 * Checks Sprite on the arrow file and on a hand-built sheet of one image: the number and size of
 * frames, where drawAnchored puts a frame of two parts around a bottom-centre anchor, plain and
 * mirrored, and the size and pixels of getFrameImage with and without a quarter turn.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    private static final int RED = 0xFF0000, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    @Test
    public void theArrowFileDefinesBothAnimatedArrows() throws Exception {
        Emulator.start();
        // One file is loaded, and both arrows are then looked up under their own names.
        Sprite.loadSprite("arrow", null, false, (byte) 0);
        Sprite up = Sprite.getSprite("arrowup", true);
        Sprite down = Sprite.getSprite("arrowdown", true);
        assertEquals(3, up.frameCount);
        assertEquals(3, down.frameCount);
        up.drawAnchored(20, 20, Image.createImage(40, 40).getGraphics());
        // The frame images are read after a draw; the first up frame is 8 x 6.
        assertEquals(8, up.frameImages[0].getWidth());
        assertEquals(6, up.frameImages[0].getHeight());
    }

    /** A sheet with a red 4 x 2 clip at (0, 0) and a blue 2 x 3 clip at (4, 0). */
    private static Sprite twoPartSprite(int lastTransform) {
        // A 6 x 3 sheet read row by row: columns 0 to 3 are red in the first two rows (i < 12) and
        // white in the third, and columns 4 and 5 are blue in all three rows.
        int[] rgb = new int[6 * 3];
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] = 0xFF000000 | (i % 6 < 4 ? (i < 12 ? RED : WHITE) : BLUE);
        }
        Sprite sprite = new Sprite();
        sprite.images = new Image[]{Image.createRGBImage(rgb, 6, 3, true)};
        sprite.clips = new byte[][]{{2, 4, 0, 0, 3, 2, 4, 0}};
        // red 4 left of the centre line, blue right of it, both resting on the foot
        sprite.frameParts = new byte[][][]{{{0, 0, 0, -4, -2, -1}, {0, 4, 0, 0, -3, (byte) lastTransform}}};
        sprite.frameCount = 1;
        return sprite;
    }

    private static int[] draw(Sprite sprite) {
        Image target = Image.createImage(40, 40);
        Graphics g = target.getGraphics();
        // The target is filled white first, so a pixel left transparent reads as white.
        g.setColor(WHITE);
        g.fillRect(0, 0, 40, 40);
        // (20, 30) is the frame's bottom centre.
        sprite.drawAnchored(20, 30, g);
        return Emulator.colours(target);
    }

    @Test
    public void aFrameOfSeveralPartsStandsOnItsBottomCentre() throws Exception {
        Emulator.start();
        int[] plain = draw(twoPartSprite(-1));
        // the frame is 8 wide and 3 high, so its corner lands at (16, 27)
        assertEquals(RED, plain[28 * 40 + 16]);
        assertEquals(RED, plain[29 * 40 + 19]);
        assertEquals(BLUE, plain[27 * 40 + 20]);
        assertEquals(BLUE, plain[29 * 40 + 21]);
        // the key colour around the parts is transparent
        assertEquals(WHITE, plain[27 * 40 + 16]);
        assertEquals(WHITE, plain[29 * 40 + 22]);

        Sprite mirrored = twoPartSprite(-1);
        mirrored.mirrored = true;
        int[] flipped = draw(mirrored);
        // Mirrored about the centre line x 20, blue moves to x 18 and 19 and red to x 20 to 23,
        // which leaves x 16 empty.
        assertEquals(BLUE, flipped[27 * 40 + 18]);
        assertEquals(RED, flipped[28 * 40 + 23]);
        assertEquals(WHITE, flipped[28 * 40 + 16]);
    }

    @Test
    public void theFrameImageIsTheLastPartCroppedAndTurned() throws Exception {
        Emulator.start();
        Image part = twoPartSprite(-1).getFrameImage();
        // Untransformed, the frame image is the 2 x 3 blue clip alone.
        assertEquals(2, part.getWidth());
        assertEquals(3, part.getHeight());
        // -4 turns a quarter, so width and height swap
        Image turned = twoPartSprite(-4).getFrameImage();
        assertEquals(3, turned.getWidth());
        assertEquals(2, turned.getHeight());
        // Every pixel is blue, so the turned crop holds the blue clip and nothing from around it.
        int[] rgb = Emulator.colours(turned);
        for (int i = 0; i < rgb.length; ++i) {
            assertEquals(BLUE, rgb[i]);
        }
    }
}
