/*
 * Asks for five of Order.total's locals after Method.call, naming them by slot number, then
 * returns the original's result.
 */
package samples.locals;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.annotations.Insert;
import com.bellelor.simpleaop.api.annotations.SimpleAop;
import com.bellelor.simpleaop.api.annotations.TargetClass;

@SimpleAop
public class OrderHook {
    // Without a local-variable table the original's locals are named by slot.
    @TargetClass(className = "samples.locals.Order")
    @Insert(methodName = "total")
    public String total(long id, int qty, Object data) {
        Method.call();
        // Slot 0 is this and the long id takes slots 1 and 2, so slot 3 is qty, 4 for main's call;
        // data and sb take 4 and 5, and text is 6.
        int original = Method.getLocalVariable("var3");
        String text = Method.getLocalVariable("var6");
        int[] items = Method.getLocalVariable("var7");
        int level = Method.getLocalVariable("var8");
        // With qty 4 and two items, level is 2 because 4 > 3, and count is 2 * 4 = 8.
        int count = Method.getLocalVariable("var9");
        System.out.println("qty=" + original + " text=" + text + " items=" + items.length + " level=" + level + " count=" + count);
        return Method.originReturn();
    }
}
