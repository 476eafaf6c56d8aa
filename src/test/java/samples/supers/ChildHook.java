/*
 * Asks for twice(int), twice(long) and hello on Child with mayCreate set, since Child declares
 * none of them; each calls Method.invokeSuper or invokeSuperVoid.
 */
package samples.supers;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.annotations.Insert;
import com.bellelor.simpleaop.api.annotations.SimpleAop;
import com.bellelor.simpleaop.api.annotations.TargetClass;

@SimpleAop
public class ChildHook {
    @TargetClass(className = "samples.supers.Child")
    @Insert(methodName = "twice", mayCreate = true)
    public int twice(int n) {
        int fromSuper = Method.invokeSuper();
        // If invokeSuper yields Base's 5 * 2 = 10, this returns 11.
        return fromSuper + 1;
    }

    @TargetClass(className = "samples.supers.Child")
    @Insert(methodName = "twice", mayCreate = true)
    public long twice(long n) {
        if (n > 0) {
            // The value is dropped and the hook returns n * 3, so twice(4L) gives 12; for n <= 0
            // no super call happens.
            Method.invokeSuper();
        }
        return n * 3;
    }

    @TargetClass(className = "samples.supers.Child")
    @Insert(methodName = "hello", mayCreate = true)
    public void hello() {
        Method.invokeSuperVoid();
        System.out.println("child hello");
    }
}
