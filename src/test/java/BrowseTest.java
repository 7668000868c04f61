import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BrowseTest {
    @Test
    public void keysMoveTheSelectionAndSwitchTabs() throws Exception {
        GameState game = Emulator.start().game;
        // down past the four visible rows and back up one: item 4, then item 3, is bought
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.UP, Emulator.FIRE, Emulator.FIRE);
        assertEquals(1, game.itemCounts[4]);
        Emulator.press(Emulator.UP, Emulator.FIRE, Emulator.FIRE);
        assertEquals(13, game.itemCounts[3]);
        // to the sell tab and back: the selection starts again at the first item
        Emulator.press(Emulator.RIGHT, Emulator.LEFT, Emulator.FIRE, Emulator.FIRE);
        assertEquals(4, game.itemCounts[1]);
        assertEquals(500 - 200 - 20 - 30, game.itemCounts[0]);
    }
}
