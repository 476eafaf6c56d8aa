/*
 * Declares nothing besides main, so twice(5), twice(4L) and hello all resolve to Base's methods.
 */
package samples.supers;

public class Child extends Base {
    public static void main(String[] args) {
        Child child = new Child();
        System.out.println("twice=" + child.twice(5));
        System.out.println("long twice=" + child.twice(4L));
        child.hello();
    }
}
