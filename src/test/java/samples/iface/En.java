/*
 * Implements Speaker, so SpeakerHook reaches its speak method.
 */
package samples.iface;

public class En implements Speaker {
    @Override
    public void speak() {
        System.out.println("En");
    }
}
