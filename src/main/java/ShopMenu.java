/*
 * Shows a two-tab shop, buying on tab 0 and selling on tab 1, drawn over the game scene, with
 * money kept in game.itemCounts[0] and item stocks at itemCounts[id]. onKey moves the selection
 * and switches tabs, and each move rebuilds the wrapped description of the selected item. onSelect
 * runs a purchase or sale through a modal Dialog and updates the counts; items bought are appended
 * to the sell list, and an entry whose stock falls to zero is dropped from it. Buy entries with id
 * 121 or more instead start a message-sending purchase whose progress is saved through RecordStoreHelper.
 * paint draws a header with the tabs and money, a scrolling list window, the description, and
 * animated arrows when more rows lie above or below.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu extends Panel {
    private GameState game;
    private Gfx display;
    /**
     * items[0] is the buy list and items[1] the sell list; either may be null, which every handler
     * treats as an empty tab.
     */
    private ShopItem[][] items = new ShopItem[2][];
    private String[] descriptions;
    private int tab;
    /**
     * Index into the current tab's whole list, not into the visible window.
     */
    private int selected;
    private Sprite arrowUp;
    private Sprite arrowDown;
    /**
     * Index of the first visible row; selected always stays within scroll to scroll + visibleRows
     * - 1.
     */
    private int scroll;
    /**
     * Only two rows fit when four lines of the font would exceed 70 pixels, e.g. a font 18 pixels
     * high gives 72 and so two rows.
     */
    private int visibleRows = 4 * Gfx.fontHeight > 70 ? 2 : 4;
    private String buyLabel = "\u8d2d\u4e70";
    private String sellLabel = "\u5356\u51fa";

    public ShopMenu(GameState gameState, Gfx gfx) {
        this.game = gameState;
        this.display = gfx;
        // Writes the shared static Dialog origin so that the panel, and dialogs later placed from
        // that origin, are centred on a screen larger than the layout.
        if (gfx.getWidth() > Dialog.layoutWidth) {
            Dialog.originX = gfx.getWidth() - Dialog.layoutWidth >> 1;
        }

        if (gfx.getHeight() > Dialog.layoutHeight) {
            Dialog.originY = gfx.getHeight() - Dialog.layoutHeight >> 1;
        }

        this.setPosition(Dialog.originX, Dialog.originY);
        this.setSize(Dialog.layoutWidth, Dialog.layoutHeight);
        // The "arrow" file defines the two arrow sprites; the shared registered instances are
        // taken rather than copies.
        Sprite.loadSprite("arrow", null, false, (byte) 0);
        this.arrowUp = Sprite.getSprite("arrowup", false);
        this.arrowDown = Sprite.getSprite("arrowdown", false);
    }

    /**
     * Both lists are kept as given; the caller should set tab and selected so they index inside
     * the new lists.
     */
    public final void setItems(ShopItem[] buyItems, ShopItem[] sellItems) {
        this.items[0] = buyItems;
        this.items[1] = sellItems;
        this.refreshDescriptions();
    }

    private void refreshDescriptions() {
        if (this.items[this.tab] == null) {
            return;
        } else {
            ShopItem item;
            if ((item = this.items[this.tab][this.selected]) != null) {
                Vector vector = new Vector();
                // Wraps to the panel's inner width (padding on both sides) less six more pixels.
                Gfx.wrapText(vector, item.description, panelWidth - (paddingX << 1) - 6);
                this.descriptions = new String[vector.size()];
                vector.copyInto(this.descriptions);
            } else {
                this.descriptions = null;
            }

        }
    }

    /**
     * An item already present by id is not added again; otherwise the list grows by one with the
     * item at the end, so the sell tab's order is purchase order.
     */
    private void addToSellList(ShopItem item) {
        if (this.items[1] != null) {
            for(int i = 0; i < this.items[1].length; ++i) {
                if (this.items[1][i].id == item.id) {
                    return;
                }
            }

            ShopItem[] grown = new ShopItem[this.items[1].length + 1];
            System.arraycopy(this.items[1], 0, grown, 0, this.items[1].length);
            grown[grown.length - 1] = item;
            this.items[1] = grown;
        } else {
            this.items[1] = new ShopItem[1];
            this.items[1][0] = item;
        }

    }

    private void removeFromSellList() {
        // While the game reports itself locked, nothing is removed.
        if (GameState.isLocked()) {
            return;
        }

        int i;
        // Only the first entry whose stock is zero is removed, whichever entry was just sold; i
        // equals the length when no entry qualifies.
        for(i = 0; i < items[1].length; ++i) {
            if (game.itemCounts[items[1][i].id] == 0) {
                items[1][i] = null;
                break;
            }
        }

        if (i == items[1].length) {
            return;
        }

        // The last entry leaves a null list rather than an empty array, which the other handlers
        // test for.
        if (items[1].length == 1) {
            items[1] = null;
            selected = 0;
            descriptions = null;
        } else {
            // Entries after the removed one are shifted down before the array is copied one
            // shorter, dropping the now duplicated tail.
            for(int j = i; j < items[1].length - 1; ++j) {
                items[1][j] = items[1][j + 1];
            }

            ShopItem[] shrunk = new ShopItem[items[1].length - 1];
            System.arraycopy(items[1], 0, shrunk, 0, items[1].length - 1);
            items[1] = shrunk;
            selected = 0;
            scroll = 0;
            descriptions = null;
        }
    }

    public final void onKey(int key) {
        // Keys taken by the shared Panel handling are not processed here.
        if (handleSharedKey(key)) {
            return;
        } else {
            if (key == 1) {
                if (items[tab] == null) {
                    return;
                }

                // Moving up from the top visible row also scrolls up by one; at selected 0 and
                // scroll 0 the key does nothing.
                if (scroll != 0) {
                    if (scroll != selected) {
                        --selected;
                    } else {
                        --selected;
                        --scroll;
                    }

                    refreshDescriptions();
                    return;
                }

                if (selected != 0) {
                    --selected;
                    refreshDescriptions();
                    return;
                }
            } else if (key == 2) {
                if (items[tab] == null) {
                    return;
                }

                if (scroll == 0) {
                    if (selected < this.items[this.tab].length - 1) {
                        ++this.selected;
                        // Scrolls when the selection would leave the window, e.g. with four rows,
                        // moving from 3 to 4 sets scroll to 1 and shows rows 1 to 4.
                        if (this.selected >= this.visibleRows) {
                            ++this.scroll;
                        }

                        this.refreshDescriptions();
                        return;
                    }
                } else if (this.selected < this.items[this.tab].length - 1) {
                    ++this.selected;
                    if (this.selected - this.scroll >= this.visibleRows) {
                        ++this.scroll;
                    }

                    this.refreshDescriptions();
                    return;
                }
            } else if (key == 4 || key == 8) {
                // Keys 4 and 8 both toggle between tab 0 and tab 1.
                this.tab = 1 - this.tab;
                this.selected = 0;
                this.scroll = 0;
                // Cleared first so an empty tab, where refreshDescriptions returns early, shows no
                // old text.
                this.descriptions = null;
                this.refreshDescriptions();
            }

        }
    }

    public final void onSelect() {
        if (this.items[this.tab] == null) {
            return;
        }

        ShopItem shopItem;
        if ((shopItem = this.items[this.tab][this.selected]) == null) {
            return;
        }

        Dialog dialog;
        byte choice;
        if (this.tab == 0) {
            // Ids of 121 and above are not bought with money; only id 121 has an action, and the
            // others do nothing.
            if (shopItem.id >= 121) {
                // Integer division: a price of 1 gives 2 messages, a price of 2 gives 1.
                int smsCount = 2 / this.game.smsPrice;
                // RecordStoreHelper keeps how many of the messages for purchase 12 are still due, so an
                // interrupted purchase resumes instead of restarting.
                int remaining = RecordStoreHelper.readByteDifference(12, smsCount);
                int alreadySent = smsCount - remaining;
                // A confirm result of 0 means the player accepted.
                if (shopItem.id == 121 && this.game.confirm(6, new StringBuffer("\u53d1\u9001").append(remaining).append("\u6761\u77ed\u4fe1(").append(this.game.smsPrice).append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)").append(
                        "\u5171").append(2).append("\u5143\uff0c\u60a8\u5c06\u83b7\u5f9720000G\u6e38\u620f\u5e01\uff0c\u4f53\u9a8c\u6e38\u620f\u4e2d\u66f4\u591a\u9053\u5177\u9b45\u529b\uff01\u662f\u5426\u53d1\u9001\uff1f").append(this.game.smsNotice).toString(),
                        (byte) 0, (byte) 1, false, Dialog.layoutWidth, Dialog.layoutHeight) == 0) {
                    int sent = 0;
                    // a failed message is retried without counting it
                    while (sent < remaining) {
                        if (new SmsSender((GameMIDlet) this.display.getMidlet()).send((byte) 12,
                                (byte) 1) == 0) {
                            // Only after the last message is sent is the money added, and the
                            // saved progress is reset to 0 for the next purchase.
                            if (++sent == remaining) {
                                this.game.itemCounts[0] += 20000;
                                this.game.showMessage("\u53d1\u9001\u6210\u529f\uff0c\u83b7\u5f9720000G\u6e38\u620f\u5e01\uff01", (byte) 0, (byte) 1, true, true, false);
                                RecordStoreHelper.writeRecord(12, 0);
                            } else {
                                // Partial progress is saved after each success so the count
                                // survives quitting, e.g. 1 of 2 already sent leaves 1 still due.
                                RecordStoreHelper.writeRecord(12, alreadySent + sent);
                                // Any answer other than 0 stops sending, leaving the progress
                                // saved above.
                                if (this.game.showMessage(new StringBuffer("\u8fd8\u9700\u53d1\u9001").append(remaining - sent).append("\u6761\u77ed\u4fe1(").append(
                                                this.game.smsPrice).append("\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u5171").append(
                                                (remaining - sent) * this.game.smsPrice).append("\u5143\uff0c\u662f\u5426\u7ee7\u7eed\uff1f").toString(),
                                        (byte) 0, (byte) 1, true, true, false) != 0) {
                                    break;
                                }
                            }
                        } else if (this.game.showMessage("\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5？", (byte) 0, (byte) 1, true, true,
                                false) != 0) {
                            break;
                        }
                    }
                }
            } else {
                // Options for buying 1, 5 or 10 units; the disabled flags with the same indices
                // grey out amounts the player cannot pay for.
                String[] list = new String[]{"\u8d2d\u4e701\u4e2a", "\u8d2d\u4e705\u4e2a", "\u8d2d\u4e7010\u4e2a"};
                // E.g. price 30 with 100 money enables only the single purchase, since 5 units
                // cost 150.
                boolean[] disabled = new boolean[]{this.game.itemCounts[0] < shopItem.price, this.game.itemCounts[0] < shopItem.price * 5, this.game.itemCounts[0] < shopItem.price * 10};
                dialog = new Dialog(panelWidth >> 1, 3, null, list, null, null, this.display, null, null);
                dialog.setPosition(Dialog.originX + (panelWidth >> 2), Dialog.originY + (panelHeight >> 2));
                dialog.setDisabled(disabled);
                dialog.setSoftKeys((byte) 0, (byte) 1);
                // The choice index matches the option order; -2 shows a message instead of buying.
                choice = Dialog.showModal(false, dialog, this.display);
                if (choice == 0) {
                    this.game.itemCounts[0] -= shopItem.price;
                    this.game.addItem(shopItem.id, 1);
                    // Every purchase makes sure the item appears on the sell tab.
                    this.addToSellList(shopItem);
                } else if (choice == 1) {
                    this.game.itemCounts[0] -= shopItem.price * 5;
                    this.game.addItem(shopItem.id, 5);
                    this.addToSellList(shopItem);
                } else if (choice == 2) {
                    this.game.itemCounts[0] -= shopItem.price * 10;
                    this.game.addItem(shopItem.id, 10);
                    this.addToSellList(shopItem);
                } else if (choice == -2) {
                    this.game.showMessage("金钱不足，无法购买！", (byte) 0, (byte) 1, true, true, false);
                }

                this.refreshDescriptions();
            }

        } else {
            // Options for selling 1, 5, 10 or all units, disabled when the stock is too small.
            String[] list = new String[]{"\u5356\u51fa1\u4e2a", "\u5356\u51fa5\u4e2a", "\u5356\u51fa10\u4e2a", "\u5356\u51fa\u5168\u90e8"};
            boolean[] disabled = new boolean[]{this.game.itemCounts[shopItem.id] <= 0, this.game.itemCounts[shopItem.id] < 5, this.game.itemCounts[shopItem.id] < 10, this.game.itemCounts[shopItem.id] <= 0};
            dialog = new Dialog(panelWidth >> 1, 4, null, list, null, null, this.display, null, null);
            dialog.setPosition(Dialog.originX + (panelWidth >> 2), Dialog.originY + (panelHeight >> 2));
            dialog.setDisabled(disabled);
            dialog.setSoftKeys((byte) 0, (byte) 1);
            choice = Dialog.showModal(false, dialog, this.display);
            if (choice == 0) {
                --this.game.itemCounts[shopItem.id];
                // Items sell for half price with integer division, e.g. price 25 pays 12 per unit,
                // so selling 5 pays 60.
                this.game.itemCounts[0] += shopItem.price / 2;
                this.removeFromSellList();
            } else if (choice == 1) {
                this.game.itemCounts[shopItem.id] -= 5;
                this.game.itemCounts[0] += shopItem.price / 2 * 5;
                this.removeFromSellList();
            } else if (choice == 2) {
                this.game.itemCounts[shopItem.id] -= 10;
                this.game.itemCounts[0] += shopItem.price / 2 * 10;
                this.removeFromSellList();
            } else if (choice == 3) {
                // The payout uses the stock before it is zeroed on the next line, so these two
                // lines must stay in this order.
                this.game.itemCounts[0] += shopItem.price / 2 * this.game.itemCounts[shopItem.id];
                this.game.itemCounts[shopItem.id] = 0;
                this.removeFromSellList();
            }

            // After a removal the selection is back at 0; if the list became null, this returns
            // without setting text.
            this.refreshDescriptions();
        }
    }

    public final void onHide() {
    }

    /**
     * Pointer input is never handled here.
     */
    public final boolean handlePointer(int x, int y) {
        return false;
    }

    public final void paint(Graphics graphics) {
        // The framed background is built once and kept in background; the scene under it is drawn
        // again on every paint.
        if (this.background == null) {
            this.game.paintScene(graphics);
            this.background = Gfx.createBackground(1999542445, this.panelWidth, this.panelHeight);
            graphics.drawImage(this.background, Dialog.originX, Dialog.originY, Graphics.TOP | Graphics.LEFT);
        } else {
            this.game.paintScene(graphics);
            graphics.drawImage(this.background, Dialog.originX, Dialog.originY, Graphics.TOP | Graphics.LEFT);
        }

        int x = this.panelX + paddingX;
        int y = this.panelY + paddingY;
        // Height of the header band: one line of text plus padding above and below.
        int headerHeight = Gfx.fontHeight + (paddingY << 1);
        drawFrame(Dialog.originX, Dialog.originY, this.panelWidth, headerHeight, graphics);
        graphics.setColor(13421772);
        // The active tab's label gets a filled box behind it and reversed text colours.
        if (this.tab == 0) {
            graphics.fillRect(Dialog.originX + (this.panelWidth >> 1) - (Gfx.stringWidth(this.buyLabel) >> 1), y, Gfx.stringWidth(this.buyLabel), Gfx.font.getHeight());
            Gfx.drawOutlined(this.buyLabel, Dialog.originX + (this.panelWidth >> 1), y, 16777215, 0, Graphics.TOP | Graphics.HCENTER, graphics);
            Gfx.drawOutlined(this.sellLabel, Dialog.originX + this.panelWidth - paddingX - Gfx.stringWidth(this.sellLabel), y, 0, 16777215, Graphics.TOP | Graphics.LEFT, graphics);
        } else if (this.tab == 1) {
            graphics.fillRect(Dialog.originX + this.panelWidth - paddingX - Gfx.stringWidth(this.sellLabel), y, Gfx.stringWidth(this.sellLabel), Gfx.font.getHeight());
            Gfx.drawOutlined(this.buyLabel, Dialog.originX + (this.panelWidth >> 1), y, 0, 16777215, Graphics.TOP | Graphics.HCENTER, graphics);
            Gfx.drawOutlined(this.sellLabel, Dialog.originX + this.panelWidth - paddingX - Gfx.stringWidth(this.sellLabel), y, 16777215, 0, Graphics.TOP | Graphics.LEFT, graphics);
        }

        Gfx.drawOutlined(new StringBuffer(String.valueOf(this.game.itemCounts[0])).append("G").toString(), x, y, 16312064, 10438694, Graphics.TOP | Graphics.LEFT, graphics);
        // Height of the list frame: visibleRows lines, each one pixel taller than the font, plus
        // padding.
        int listHeight = this.visibleRows * (Gfx.fontHeight + 1) + (paddingY << 1);
        drawFrame(Dialog.originX, Dialog.originY + headerHeight, this.panelWidth, listHeight, graphics);
        y += headerHeight;
        if (this.items[this.tab] != null) {
            for(int row = 0; row < this.visibleRows; ++row) {
                int index;
                // index is the list index shown in this window row; drawing stops early when the list is
                // shorter than the window.
                if ((index = row + this.scroll) >= this.items[this.tab].length) {
                    break;
                }

                if (this.selected == index) {
                    graphics.setColor(13421772);
                    graphics.fillRect(x, y, this.panelWidth - (paddingX << 1), Gfx.fontHeight + 1);
                    Gfx.drawOutlined(this.items[this.tab][index].name, x, y, 16777215, 0, Graphics.TOP | Graphics.LEFT, graphics);
                    Gfx.drawOutlined(String.valueOf(this.game.itemCounts[this.items[this.tab][index].id]), Dialog.originX + (this.panelWidth >> 1), y, 16777215, 0, Graphics.TOP | Graphics.LEFT, graphics);
                    // The sell tab shows price >> 1, which for non-negative prices equals the
                    // price / 2 paid in onSelect; it is right-aligned at the inner edge.
                    int price = this.tab == 0 ? this.items[this.tab][index].price : this.items[this.tab][index].price >> 1;
                    Gfx.drawOutlined(new StringBuffer(String.valueOf(price)).append("G").toString(), Dialog.originX + this.panelWidth - paddingX, y, 16777215, 0, Graphics.TOP | Graphics.RIGHT, graphics);
                } else {
                    Gfx.drawOutlined(this.items[this.tab][index].name, x, y, 0, 16777215, Graphics.TOP | Graphics.LEFT, graphics);
                    Gfx.drawOutlined(String.valueOf(this.game.itemCounts[this.items[this.tab][index].id]), Dialog.originX + (this.panelWidth >> 1), y, 0, 16777215, Graphics.TOP | Graphics.LEFT, graphics);
                    int price = this.tab == 0 ? this.items[this.tab][index].price : this.items[this.tab][index].price >> 1;
                    Gfx.drawOutlined(new StringBuffer(String.valueOf(price)).append("G").toString(), Dialog.originX + this.panelWidth - paddingX, y, 0, 16777215, Graphics.TOP | Graphics.RIGHT, graphics);
                }

                y += Gfx.fontHeight + 1;
            }
        }

        // The description frame takes whatever height the header and list leave.
        int rest = this.panelHeight - listHeight - headerHeight;
        drawFrame(Dialog.originX, Dialog.originY + listHeight + headerHeight, this.panelWidth, rest, graphics);
        int descY = Dialog.originY + listHeight + headerHeight + paddingY;
        if (this.descriptions != null) {
            for(int i = 0; i < this.descriptions.length; ++i) {
                Gfx.drawOutlined(this.descriptions[i], x, descY, 16777215, 0, Graphics.TOP | Graphics.LEFT, graphics);
                descY += Gfx.fontHeight;
            }
        }

        if (this.items[this.tab] != null) {
            // The up arrow appears only when rows are hidden above, and the down arrow only when
            // rows lie past the window's end.
            if (this.scroll != 0) {
                this.arrowUp.drawAnchored(Dialog.originX + (this.panelWidth >> 1) - 2, Dialog.originY + headerHeight + 5, graphics);
                // Stepping the frame on each paint animates the arrow, wrapping at its frame
                // count.
                this.arrowUp.nextFrame();
            }

            if (this.scroll + this.visibleRows < this.items[this.tab].length) {
                this.arrowDown.drawAnchored(Dialog.originX + (this.panelWidth >> 1) - 2, Dialog.originY + headerHeight + listHeight + 5, graphics);
                this.arrowDown.nextFrame();
            }
        }

    }
}
