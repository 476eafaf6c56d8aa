/*
 * Direct subclass of A with subclass D, so it is not a leaf.
 */
package samples.scope;

public class B extends A {
    @Override
    public void who() {
        System.out.println("B");
    }
}
