package samples.supers;

public class Base {
    public int twice(int n) {
        return n * 2;
    }

    public void hello() {
        System.out.println("base hello");
    }
}
