/*
 * Overloads twice for int and long, only the long one printing; hello prints base hello.
 */
package samples.supers;

public class Base {
    public int twice(int n) {
        return n * 2;
    }

    public long twice(long n) {
        System.out.println("base twice " + n);
        return n * 2;
    }

    public void hello() {
        System.out.println("base hello");
    }
}
