/*
 * Declares static @Proxy methods for Util.f and Counter.add; add takes the Counter as a leading
 * @OriginObject parameter before the target's own argument.
 */
package samples.proxy;

import com.bellelor.simpleaop.api.annotations.OriginObject;
import com.bellelor.simpleaop.api.annotations.Proxy;
import com.bellelor.simpleaop.api.annotations.SimpleAop;

@SimpleAop
public class ProxyHook {
    @Proxy(className = "samples.proxy.Util", methodName = "f")
    public static int f(int x) {
        System.out.println("[proxy f] x=" + x);
        return Util.f(x);
    }

    @Proxy(className = "samples.proxy.Counter", methodName = "add")
    public static int add(@OriginObject Counter counter, int n) {
        // add(0) leaves total as it is and returns it, so this prints the total before the real
        // add: 1 for a new Counter.
        System.out.println("[proxy add] total before=" + counter.add(0));
        return counter.add(n);
    }
}
