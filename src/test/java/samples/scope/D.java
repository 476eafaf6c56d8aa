/*
 * Subclass of B, two levels under A, with no subclass itself.
 */
package samples.scope;

public class D extends B {
    @Override
    public void who() {
        System.out.println("D");
    }
}
