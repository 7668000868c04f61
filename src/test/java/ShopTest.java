import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buyThenSellChangeMoneyAndStocks() throws Exception {
        GameState game = Emulator.start().game;
        // the game starts with 500G, 3 of item 1 (30G) and 12 of item 3 (20G)
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals(350, game.itemCounts[0]);
        assertEquals(8, game.itemCounts[1]);

        // the sell tab lists items 1 and 3; selling all of item 1 pays half price and drops it
        Emulator.press(Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(350 + 8 * 15, game.itemCounts[0]);
        assertEquals(0, game.itemCounts[1]);
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(350 + 8 * 15 + 10, game.itemCounts[0]);
        assertEquals(11, game.itemCounts[3]);
    }
}
