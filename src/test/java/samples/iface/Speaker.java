/*
 * The interface that SpeakerHook names to select the classes it hooks.
 */
package samples.iface;

public interface Speaker {
    void speak();
}
