/*
 * Target of the misuse hooks: run has local x = 1, num returns 1.
 */
package samples.misuse;

public class Target {
    public void run() {
        int x = 1;
        System.out.println("run " + x);
    }

    public int num() {
        return 1;
    }
}
