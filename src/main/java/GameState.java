/*
 * The game the shop works on: money and item stocks, the price and notice of the message purchase,
 * the scene drawn behind the panels, and the game's modal messages, shown through Dialog.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState {
    /**
     * Money at index 0, the stock of item id at index id; ids reach 121.
     */
    public int[] itemCounts = new int[122];
    /**
     * The price of one purchase message, 1 or 2; the purchase sends 2 / smsPrice messages.
     */
    public int smsPrice = 1;
    /**
     * Appended to the message purchase's confirmation.
     */
    public String smsNotice = "";
    private Gfx gfx;

    public GameState(Gfx gfx) {
        this.gfx = gfx;
    }

    public final void addItem(int id, int count) {
        this.itemCounts[id] += count;
    }

    /**
     * The game has no map in this build, so the scene is a plain fill of the screen.
     */
    public final void paintScene(Graphics graphics) {
        graphics.setColor(2109472);
        graphics.fillRect(0, 0, this.gfx.getWidth(), this.gfx.getHeight());
    }

    /**
     * The text in a box of the given size with the two soft key labels; 0 when the player accepts.
     * The first argument and the flag have no use shown by any caller.
     */
    public final int confirm(int kind, String text, byte leftKey, byte rightKey, boolean flag, int width, int height) {
        Dialog dialog = new Dialog(width, (height - 8) / (Gfx.fontHeight + 1) - 1, text, null, null, null, this.gfx, null, null);
        dialog.setSoftKeys(leftKey, rightKey);
        return Dialog.showModal(false, dialog, this.gfx);
    }

    /**
     * A message over the whole layout, answered like confirm; the flags have no use shown by any
     * caller.
     */
    public final int showMessage(String text, byte leftKey, byte rightKey, boolean flag1, boolean flag2, boolean flag3) {
        return this.confirm(0, text, leftKey, rightKey, flag1, Dialog.layoutWidth, Dialog.layoutHeight);
    }

    /**
     * Nothing locks the game in this build.
     */
    public static boolean isLocked() {
        return false;
    }
}
