/*
 * Gives A's who three insert hooks that differ only in ClassScope, DIRECT, ALL and LEAF; each
 * prints its own word before Method.callVoid, so the printed prefixes show which hooks reached
 * each class.
 */
package samples.scope;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.annotations.ClassScope;
import com.bellelor.simpleaop.api.annotations.Insert;
import com.bellelor.simpleaop.api.annotations.SimpleAop;
import com.bellelor.simpleaop.api.annotations.TargetClass;

@SimpleAop
public class ScopeHook {
    /**
     * Here B and C extend A directly, while D reaches A only through B.
     */
    @TargetClass(className = "samples.scope.A", scope = ClassScope.DIRECT)
    @Insert(methodName = "who")
    public void direct() {
        System.out.print("direct ");
        Method.callVoid();
    }

    @TargetClass(className = "samples.scope.A", scope = ClassScope.ALL)
    @Insert(methodName = "who")
    public void all() {
        System.out.print("all ");
        Method.callVoid();
    }

    /**
     * C and D are the classes here with no subclass of their own.
     */
    @TargetClass(className = "samples.scope.A", scope = ClassScope.LEAF)
    @Insert(methodName = "who")
    public void leaf() {
        System.out.print("leaf ");
        Method.callVoid();
    }
}
