/*
 * Targets Target.run and asks for its local x before Method.callVoid, the reverse of
 * ShopHook.count, which asks after the call.
 */
package samples.misuse;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.This;
import com.bellelor.simpleaop.api.annotations.*;

@SimpleAop
public class LocalBeforeCallHook {
    @TargetClass(className = "samples.misuse.Target")
    @Insert(methodName = "run")
    public void run() {
        int x = Method.getLocalVariable("x");
        Method.callVoid();
    }
}
