/*
 * Direct subclass of A with no subclass in samples.scope.
 */
package samples.scope;

public class C extends A {
    @Override
    public void who() {
        System.out.println("C");
    }
}
