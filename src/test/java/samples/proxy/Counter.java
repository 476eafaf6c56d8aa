/*
 * main calls Util.f(3), giving 300, then add(2) on a new Counter, which raises total from 1 to 3.
 */
package samples.proxy;

public class Counter {
    private int total = 1;

    public int add(int n) {
        total += n;
        return total;
    }

    public static void main(String[] args) {
        System.out.println("Util.f(3) -> " + Util.f(3));
        Counter counter = new Counter();
        System.out.println("add(2) -> " + counter.add(2));
    }
}
