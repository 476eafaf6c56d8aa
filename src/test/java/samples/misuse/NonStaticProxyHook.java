/*
 * Declares a @Proxy for Target.num on an instance method, whereas ProxyHook's proxies are static.
 */
package samples.misuse;

import com.bellelor.simpleaop.api.annotations.*;

@SimpleAop
public class NonStaticProxyHook {
    @Proxy(className = "samples.misuse.Target", methodName = "num")
    public int num() {
        return 2;
    }
}
