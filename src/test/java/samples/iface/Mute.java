/*
 * Has speak but no Speaker interface, so main's third line stays plain.
 */
package samples.iface;

public class Mute {
    public void speak() {
        System.out.println("Mute");
    }

    public static void main(String[] args) {
        new En().speak();
        new Fr().speak();
        new Mute().speak();
    }
}
