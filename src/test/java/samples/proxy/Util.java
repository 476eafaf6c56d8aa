package samples.proxy;

/**
 * Static target of ProxyHook.f; f(3) returns 3 * 100 = 300.
 */
public class Util {
    public static int f(int x) {
        return x * 100;
    }
}
