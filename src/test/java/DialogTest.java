/*
 * Checks that a dialog which ends without a purchase, by lack of money or by back on either tab,
 * leaves every count in GameState.itemCounts as it was.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DialogTest {
    @Test
    public void aChoiceThatMoneyCannotPayForSaysSoAndBuysNothing() throws Exception {
        GameMIDlet midlet = Emulator.start();
        // Cloned so that the whole array, money at index 0, is compared afterwards.
        int[] before = (int[]) midlet.game.itemCounts.clone();
        // item 4 costs 200: 500G pays for one, not for five
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertNotNull("the not-enough-money message", midlet.gfx.dialog);
        // The refusal is a modal dialog itself; FIRE answers it, and showModal's finally clears
        // gfx.dialog.
        Emulator.press(Emulator.FIRE);
        assertNull(midlet.gfx.dialog);
        assertArrayEquals(before, midlet.game.itemCounts);
    }

    @Test
    public void backLeavesTheDialogWithNothingBoughtOrSold() throws Exception {
        GameMIDlet midlet = Emulator.start();
        int[] before = (int[]) midlet.game.itemCounts.clone();
        // On each tab FIRE opens a dialog and BACK answers it with -1.
        Emulator.press(Emulator.FIRE, Emulator.BACK, Emulator.RIGHT, Emulator.FIRE, Emulator.BACK, Emulator.LEFT);
        assertNull(midlet.gfx.dialog);
        assertArrayEquals(before, midlet.game.itemCounts);
    }
}
