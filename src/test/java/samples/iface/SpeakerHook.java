/*
 * Hooks speak in every class implementing Speaker.
 */
package samples.iface;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.annotations.ImplementInterface;
import com.bellelor.simpleaop.api.annotations.Insert;
import com.bellelor.simpleaop.api.annotations.SimpleAop;

@SimpleAop
public class SpeakerHook {
    @ImplementInterface(interfaceName = "samples.iface.Speaker")
    @Insert(methodName = "speak")
    public void speak() {
        // print, not println, so the original's text joins this to give "hooked En".
        System.out.print("hooked ");
        Method.callVoid();
    }
}
