/*
 * Root of the scope samples: B and C extend A, D extends B, and main calls who on one of each.
 */
package samples.scope;

public class A {
    public void who() {
        System.out.println("A");
    }

    public static void main(String[] args) {
        for (A a : new A[]{new A(), new B(), new C(), new D()}) {
            a.who();
        }
    }
}
