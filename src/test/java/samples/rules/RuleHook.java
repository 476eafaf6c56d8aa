/*
 * Applies a field, two insert hooks and a proxy to P, each narrowed by @MatchRule entries written
 * as a class name or class#method. mark and walk use whiteList, run uses constraintList together
 * with mayCreate, and tag proxies P's static helper that all three subclasses print through.
 */
package samples.rules;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.annotations.*;

@SimpleAop
public class RuleHook {
    @Field(className = "samples.rules.P", scope = ClassScope.DIRECT)
    @MatchRule(whiteList = {"samples.rules.A2"})
    private int mark = 5;

    @TargetClass(className = "samples.rules.P", scope = ClassScope.DIRECT)
    @Insert(methodName = "run", mayCreate = true)
    @MatchRule(constraintList = {"samples.rules.A1#run", "samples.rules.A3"})
    public void run() {
        System.out.print("[c] ");
        Method.callVoid();
    }

    @TargetClass(className = "samples.rules.P", scope = ClassScope.DIRECT)
    @Insert(methodName = "walk")
    @MatchRule(whiteList = {"samples.rules.A2", "samples.rules.A3#walk"})
    public void walk() {
        System.out.print("[w] ");
        Method.callVoid();
    }

    @Proxy(className = "samples.rules.P", methodName = "tag")
    public static String tag(String s) {
        return "proxied " + P.tag(s);
    }
}
