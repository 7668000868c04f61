/*
 * One entry of the shop's lists: the item's id (its index in GameState.itemCounts), name, price in
 * money and description.
 */
public final class ShopItem {
    public int id;
    public String name;
    public int price;
    public String description;

    public ShopItem(int id, String name, int price, String description) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.description = description;
    }
}
