/*
 * The start: builds the canvas, the game and the shop with its stock and the player's money and
 * items, shows the shop over the scene and starts the canvas's game thread. Closing the shop ends
 * the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    Gfx gfx;
    GameState game;

    protected final void startApp() {
        if (this.gfx == null) {
            this.gfx = new Gfx(this);
            this.game = new GameState(this.gfx);
            this.game.itemCounts[0] = 500;
            this.game.itemCounts[1] = 3;
            this.game.itemCounts[3] = 12;
            ShopItem[] stock = new ShopItem[]{
                new ShopItem(1, "\u91d1\u521b\u836f", 30, "\u5916\u4f24\u826f\u836f\uff0c\u6062\u590d100\u70b9\u751f\u547d\u503c\u3002"),
                new ShopItem(2, "\u56de\u6c14\u4e39", 50, "\u6062\u590d50\u70b9\u771f\u6c14\u3002"),
                new ShopItem(3, "\u89e3\u6bd2\u8349", 20, "\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001\u3002"),
                new ShopItem(4, "\u8fd8\u9b42\u4e39", 200, "\u6218\u6597\u4e2d\u4f7f\u7528\uff0c\u4f7f\u5012\u4e0b\u7684\u540c\u4f34\u590d\u6d3b\u5e76\u6062\u590d\u4e00\u534a\u751f\u547d\u503c\uff0c\u662f\u884c\u8d70\u6c5f\u6e56\u5fc5\u5907\u7684\u73cd\u8d35\u4e39\u836f\u3002"),
                new ShopItem(5, "\u6e05\u5fc3\u6563", 80, "\u89e3\u9664\u6df7\u4e71\u4e0e\u660f\u7761\u72b6\u6001\u3002"),
                new ShopItem(121, "20000G\u6e38\u620f\u5e01", 0, "\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e7020000G\u6e38\u620f\u5e01\u3002")};
            ShopMenu shop = new ShopMenu(this.game, this.gfx);
            // the sell tab starts with what the player holds
            shop.setItems(stock, new ShopItem[]{stock[0], stock[2]});
            this.gfx.panel = shop;
            new Thread(this.gfx).start();
        }
        Display.getDisplay(this).setCurrent(this.gfx);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
