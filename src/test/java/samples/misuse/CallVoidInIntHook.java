/*
 * Targets Target.num, which returns int, with a hook that calls Method.callVoid and returns 2
 * where the original returns 1.
 */
package samples.misuse;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.annotations.*;

@SimpleAop
public class CallVoidInIntHook {
    @TargetClass(className = "samples.misuse.Target")
    @Insert(methodName = "num")
    public int num() {
        Method.callVoid();
        return 2;
    }
}
