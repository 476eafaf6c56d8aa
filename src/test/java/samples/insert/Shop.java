/*
 * Target class for the ShopHook samples; main calls open, price(3), name and count in turn, so it
 * prints price=30 from 3 * 10.
 */
package samples.insert;

public class Shop {
    /**
     * ShopHook.open asks for this field by the string label, so a rename must change that string
     * too.
     */
    private String label = "shop-label";

    public void open() {
        System.out.println("open");
    }

    public int price(int n) {
        System.out.println("price");
        return n * 10;
    }

    public String name() {
        System.out.println("name");
        return "shop";
    }

    public void count() {
        int x = 42;
        System.out.println("count");
    }

    public static void main(String[] args) {
        Shop shop = new Shop();
        shop.open();
        System.out.println("price=" + shop.price(3));
        System.out.println("name=" + shop.name());
        shop.count();
    }
}
