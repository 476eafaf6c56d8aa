/*
 * main only calls open; knock returns the parsed count, or -1 when parseInt throws, as for two or
 * null.
 */
package samples.start;

public class Door {
    public void open() {
        System.out.println("open");
    }

    public int knock(String times) {
        try {
            return Integer.parseInt(times);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void main(String[] args) {
        new Door().open();
    }
}
