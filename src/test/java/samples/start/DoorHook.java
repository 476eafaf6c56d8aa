/*
 * Pairs Door.open with a hook that prints before, calls Method.callVoid, then prints after; knock
 * has no hook.
 */
package samples.start;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.annotations.Insert;
import com.bellelor.simpleaop.api.annotations.SimpleAop;
import com.bellelor.simpleaop.api.annotations.TargetClass;

@SimpleAop
public class DoorHook {
    @TargetClass(className = "samples.start.Door")
    @Insert(methodName = "open")
    public void open() {
        System.out.println("before");
        Method.callVoid();
        System.out.println("after");
    }
}
