/*
 * Subclass of P that overrides only walk, printing what P.tag returns for "A2.walk".
 */
package samples.rules;

public class A2 extends P {
    @Override
    public void walk() {
        System.out.println(P.tag("A2.walk"));
    }
}
