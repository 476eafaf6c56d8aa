/*
 * Weaves its greet body into sample.Greeter.greet. The two hook lines print before and after the
 * original body, and Method.callVoid marks where that body runs.
 */
package sample;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.annotations.Insert;
import com.bellelor.simpleaop.api.annotations.SimpleAop;
import com.bellelor.simpleaop.api.annotations.TargetClass;

@SimpleAop
public class GreeterHook {
    @TargetClass(className = "sample.Greeter")
    @Insert(methodName = "greet")
    public void greet(String name) {
        System.out.println("[hook] before greet");
        Method.callVoid();
        System.out.println("[hook] after greet");
    }
}
