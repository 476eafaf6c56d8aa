/*
 * Implements Speaker, so SpeakerHook prints "hooked Fr".
 */
package samples.iface;

public class Fr implements Speaker {
    @Override
    public void speak() {
        System.out.println("Fr");
    }
}
