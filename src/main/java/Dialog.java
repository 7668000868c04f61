/*
 * A modal box drawn over the current screen: a list of options, some of them perhaps disabled, or a
 * wrapped message, with the labels of the two soft keys at its foot. showModal shows it on the Gfx
 * canvas and takes the player's keys from the canvas's queue until an answer: up and down move the
 * cursor over the options, select answers the option's index (-2 when it is disabled, 0 for a
 * message), and back answers -1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
    /**
     * The layout fits the emulator's default canvas of 176 x 176; a larger screen centres it by
     * moving the origin.
     */
    public static int layoutWidth = 176;
    public static int layoutHeight = 176;
    public static int originX;
    public static int originY;
    /**
     * Soft key labels by the codes setSoftKeys takes: OK and back.
     */
    private static String[] softKeyLabels = new String[]{"\u786e\u5b9a", "\u8fd4\u56de"};
    private int x;
    private int y;
    private int width;
    private int height;
    private int rows;
    private String[] options;
    private String[] lines;
    private boolean[] disabled;
    private byte leftKey;
    private byte rightKey;
    private int cursor;
    private Image background;

    /**
     * A list of options, or, when text is given, the text wrapped to the width; rows is how many
     * lines the box holds. No caller fills the other arguments, and they are not used.
     */
    public Dialog(int width, int rows, String text, String[] options, Object arg4, Object arg5, Gfx gfx, Object arg7, Object arg8) {
        this.width = width;
        this.rows = rows;
        this.options = options;
        if (text != null) {
            Vector vector = new Vector();
            Gfx.wrapText(vector, text, width - 8);
            this.lines = new String[vector.size()];
            vector.copyInto(this.lines);
        } else {
            this.lines = options;
        }
        // one more row for the soft key labels
        this.height = (rows + 1) * (Gfx.fontHeight + 1) + 8;
        this.setPosition(originX + (layoutWidth - width >> 1), originY + (layoutHeight - this.height >> 1));
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setDisabled(boolean[] disabled) {
        this.disabled = disabled;
    }

    public final void setSoftKeys(byte left, byte right) {
        this.leftKey = left;
        this.rightKey = right;
    }

    /**
     * Blocks the game thread until the player answers; the first argument is false from every
     * caller and has no use here.
     */
    public static byte showModal(boolean flag, Dialog dialog, Gfx gfx) {
        gfx.dialog = dialog;
        try {
            while (true) {
                gfx.repaint();
                int key = gfx.nextKey();
                if (key == 16) {
                    return dialog.disabled != null && dialog.disabled[dialog.cursor] ? -2 : (byte) dialog.cursor;
                } else if (key == 32) {
                    return -1;
                } else if (dialog.options != null && key == 1 && dialog.cursor > 0) {
                    --dialog.cursor;
                } else if (dialog.options != null && key == 2 && dialog.cursor < dialog.options.length - 1) {
                    ++dialog.cursor;
                }
            }
        } finally {
            gfx.dialog = null;
            gfx.repaint();
        }
    }

    final void paint(Graphics g) {
        if (this.background == null) {
            this.background = Gfx.createBackground(-587202560, this.width, this.height);
        }
        g.drawImage(this.background, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        int lineY = this.y + 4;
        for (int i = 0; i < this.lines.length && i < this.rows; ++i) {
            if (this.options != null && i == this.cursor) {
                g.setColor(13421772);
                g.fillRect(this.x + 2, lineY, this.width - 4, Gfx.fontHeight + 1);
            }
            // disabled options are greyed
            Gfx.drawOutlined(this.lines[i], this.x + 4, lineY, this.disabled != null && this.disabled[i] ? 8421504 : 16777215, 0, Graphics.TOP | Graphics.LEFT, g);
            lineY += Gfx.fontHeight + 1;
        }
        Gfx.drawOutlined(softKeyLabels[this.leftKey], this.x + 4, this.y + this.height - 4, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT, g);
        Gfx.drawOutlined(softKeyLabels[this.rightKey], this.x + this.width - 4, this.y + this.height - 4, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT, g);
    }
}
