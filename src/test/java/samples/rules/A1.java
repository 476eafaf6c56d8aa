/*
 * Overrides both run and walk, printing through P.tag, which RuleHook names in a @Proxy.
 */
package samples.rules;

public class A1 extends P {
    @Override
    public void run() {
        System.out.println(P.tag("A1.run"));
    }

    @Override
    public void walk() {
        System.out.println(P.tag("A1.walk"));
    }
}
