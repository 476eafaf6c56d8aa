/*
 * Prints a greeting from main, for GreeterHook to wrap.
 */
package sample;

public class Greeter {
    public void greet(String name) {
        System.out.println("hello, " + name);
    }

    public static void main(String[] args) {
        new Greeter().greet("world");
    }
}
