/*
 * The base of a full-screen panel shown by Gfx: its place and size, the padding inside its frames,
 * a cached background, and the key handling every panel shares. Gfx hands each key to onKey as the
 * game's bit code (1 up, 2 down, 4 left, 8 right, 16 select, 32 back); the panel passes it to
 * handleSharedKey first, which runs onSelect on select and onHide on back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Panel {
    protected int panelX;
    protected int panelY;
    protected int panelWidth;
    protected int panelHeight;
    protected int paddingX = 4;
    protected int paddingY = 2;
    protected Image background;

    public final void setPosition(int x, int y) {
        this.panelX = x;
        this.panelY = y;
    }

    public final void setSize(int width, int height) {
        this.panelWidth = width;
        this.panelHeight = height;
    }

    /**
     * Select and back are handled here for every panel; true when the key was taken.
     */
    public final boolean handleSharedKey(int key) {
        if (key == 16) {
            this.onSelect();
            return true;
        } else if (key == 32) {
            this.onHide();
            return true;
        }
        return false;
    }

    /**
     * A light border around the rectangle, over whatever is drawn inside it.
     */
    public final void drawFrame(int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public abstract void onKey(int key);

    public abstract void onSelect();

    public abstract void onHide();

    public abstract boolean handlePointer(int x, int y);

    public abstract void paint(Graphics graphics);
}
