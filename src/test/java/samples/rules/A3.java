/*
 * Overrides run and walk; RuleHook lists A3 for run as a class and for walk by method.
 */
package samples.rules;

public class A3 extends P {
    @Override
    public void run() {
        System.out.println(P.tag("A3.run"));
    }

    @Override
    public void walk() {
        System.out.println(P.tag("A3.walk"));
    }
}
