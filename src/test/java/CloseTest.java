/*
 * Checks both levels of back: inside a dialog it only closes the dialog, while on the shop itself
 * it ends the MIDlet.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CloseTest {
    @Test
    public void backClosesTheShopAndEndsTheMidlet() throws Exception {
        GameMIDlet midlet = Emulator.start();
        // back inside a dialog only leaves the dialog
        Emulator.press(Emulator.FIRE, Emulator.BACK);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        // This back reaches Gfx.run's loop directly, where key 32 ends the loop and
        // notifyDestroyed follows.
        Emulator.press(Emulator.BACK);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
