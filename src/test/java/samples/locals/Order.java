package samples.locals;

// The test compiles this class again without -g, so it has no local-variable table.
public class Order {
    String total(long id, int qty, Object data) {
        StringBuilder sb = new StringBuilder("order " + id);
        String text = sb.toString();
        int[] items = (int[]) data;
        int level = qty > 3 ? 2 : 1;
        int count = items.length * qty;
        return sb + " x" + qty;
    }

    public static void main(String[] args) {
        System.out.println(new Order().total(7L, 4, new int[] {1, 2}));
    }
}
