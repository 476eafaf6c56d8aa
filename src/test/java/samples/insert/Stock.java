/*
 * Target of ShopHook's stock and calc hooks; stock keeps a long, which takes two local slots,
 * beside an int and a String, and main prints calc(4) = 5.
 */
package samples.insert;

public class Stock {
    public void stock() {
        long big = 5L;
        int mine = 10;
        String myStr = "orig-t";
        System.out.println("stock " + big + " " + mine + " " + myStr);
    }

    public static int calc(int a) {
        int b = a + 1;
        return b;
    }

    public static void main(String[] args) {
        new Stock().stock();
        System.out.println("calc=" + calc(4));
    }
}
