/*
 * The game's canvas and its drawing helpers. The canvas shows the current panel, with a modal
 * dialog over it while one is open, repaints it about ten times a second while it waits for keys,
 * and queues the keys it receives as the game's bit codes (1 up, 2 down, 4 left, 8 right, 16
 * select, 32 back). Its own game thread hands them to the panel, so a panel may block in
 * Dialog.showModal, which takes the following keys from the same queue. Back closes the panel and
 * ends the MIDlet. The static helpers draw text with an outline, wrap text, and build, crop and
 * draw images with the sprite parts' transform codes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Gfx extends Canvas implements Runnable {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    private MIDlet midlet;
    Panel panel;
    Dialog dialog;
    Vector keys = new Vector();

    public Gfx(MIDlet midlet) {
        this.midlet = midlet;
    }

    public final MIDlet getMidlet() {
        return this.midlet;
    }

    /**
     * Up, down, left and right by game action, select by fire or the left soft key (-6), back by
     * the right soft key (-7); other keys are dropped.
     */
    protected final void keyPressed(int keyCode) {
        int key = keyCode == -6 ? 16 : keyCode == -7 ? 32 : 0;
        if (key == 0) {
            int action = this.getGameAction(keyCode);
            key = action == UP ? 1 : action == DOWN ? 2 : action == LEFT ? 4 : action == RIGHT ? 8 : action == FIRE ? 16 : 0;
        }
        if (key != 0) {
            synchronized (this) {
                this.keys.addElement(new Integer(key));
                this.notify();
            }
        }
    }

    /**
     * Blocks the game thread until a key is queued and returns it, repainting about ten times a
     * second meanwhile so that animations run.
     */
    final synchronized int nextKey() {
        while (this.keys.isEmpty()) {
            try {
                this.wait(100);
            } catch (InterruptedException e) {
                return 0;
            }
            this.repaint();
        }
        int key = ((Integer) this.keys.elementAt(0)).intValue();
        this.keys.removeElementAt(0);
        return key;
    }

    /**
     * The game thread holds the canvas's lock except while it waits for a key, so paint, which
     * takes the same lock, never sees a panel half way through handling one.
     */
    public final void run() {
        synchronized (this) {
            int key;
            do {
                this.repaint();
                key = this.nextKey();
                this.panel.onKey(key);
            } while (key != 32);
        }
        this.midlet.notifyDestroyed();
    }

    protected final synchronized void paint(Graphics g) {
        if (this.panel != null) {
            this.panel.paint(g);
        }
        if (this.dialog != null) {
            this.dialog.paint(g);
        }
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Breaks between characters, so text with no spaces wraps too; no line is wider than width.
     */
    public static void wrapText(Vector out, String text, int width) {
        int start = 0;
        for (int end = 1; end <= text.length(); ++end) {
            if (end - start > 1 && font.substringWidth(text, start, end - start) > width) {
                out.addElement(text.substring(start, end - 1));
                start = end - 1;
            }
        }
        if (start < text.length()) {
            out.addElement(text.substring(start));
        }
    }

    /**
     * The text in colour over a one-pixel outline in outlineColour.
     */
    public static void drawOutlined(String text, int x, int y, int colour, int outlineColour, int anchor, Graphics g) {
        g.setFont(font);
        g.setColor(outlineColour);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /**
     * An image filled with one ARGB colour; its alpha is kept, so the fill may be translucent.
     */
    public static Image createBackground(int argb, int width, int height) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] = argb;
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * A copy of the image in which every pixel of the key colour is fully transparent.
     */
    public static Image makeTransparent(Image image, int keyColour) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 16777215) == (keyColour & 16777215)) {
                rgb[i] = 0;
            }
        }
        return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }

    public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transformCode, boolean mirror, int x, int y, Graphics g) {
        g.drawRegion(image, srcX, srcY, width, height, transform(transformCode, mirror), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static Image cropImage(Image image, int x, int y, int width, int height, int transformCode, boolean mirror) {
        return Image.createImage(image, x, y, width, height, transform(transformCode, mirror));
    }

    /**
     * A part's transform code as MIDP's: -1 is none, -4 and -6 turn a quarter (90 and 270 degrees
     * clockwise); mirror then reflects the result about its vertical centre.
     */
    private static int transform(int transformCode, boolean mirror) {
        if (transformCode == -4) {
            return mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270 : javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
        } else if (transformCode == -6) {
            return mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90 : javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
        }
        return mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    }
}
