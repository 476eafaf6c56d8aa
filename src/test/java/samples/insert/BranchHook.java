/*
 * Wraps each Branch method, placing the hook's own branches, try-catches and locals before and
 * after Method.call or callVoid. When woven, each path through the hook and through the original
 * must still reach its end.
 */
package samples.insert;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.annotations.Insert;
import com.bellelor.simpleaop.api.annotations.SimpleAop;
import com.bellelor.simpleaop.api.annotations.TargetClass;

@SimpleAop
public class BranchHook {
    @TargetClass(className = "samples.insert.Branch")
    @Insert(methodName = "hit")
    public void hit(int n) {
        // hit(5) skips this line, while hit(500) prints big hit before the original's hit 500.
        if (n > 100) {
            System.out.println("big hit");
        }
        Method.callVoid();
    }

    @TargetClass(className = "samples.insert.Branch")
    @Insert(methodName = "get")
    public int get(int n) {
        if (n > 100) {
            System.out.println("big get");
        }
        return Method.call();
    }

    @TargetClass(className = "samples.insert.Branch")
    @Insert(methodName = "parse")
    public int parse(int n) {
        // The try-catch comes before the original. "x4" never parses, so "not a number x4" prints,
        // followed by parse=8.
        try {
            System.out.println("parsed " + Integer.parseInt("x" + n));
        } catch (NumberFormatException e) {
            System.out.println("not a number x" + n);
        }
        return Method.call();
    }

    @TargetClass(className = "samples.insert.Branch")
    @Insert(methodName = "label")
    public String label(int n) {
        // Runs the original first and drops its value here. originReturn at the end returns that
        // saved "#12" after the hook's own try-catch prints checked 12.
        Method.call();
        try {
            System.out.println("checked " + Integer.parseInt("" + n));
        } catch (NumberFormatException e) {
            System.out.println("not a number " + n);
        }
        return Method.originReturn();
    }

    @TargetClass(className = "samples.insert.Branch")
    @Insert(methodName = "sign")
    public void sign(int n) {
        System.out.println("before sign");
        Method.callVoid();
        System.out.println("after sign");
    }

    @TargetClass(className = "samples.insert.Branch")
    @Insert(methodName = "abs")
    public int abs(int n) {
        // The original's if-else runs first. Then "after abs" prints, and originReturn gives 7.
        Method.call();
        System.out.println("after abs");
        return Method.originReturn();
    }

    @TargetClass(className = "samples.insert.Branch")
    @Insert(methodName = "fill")
    public void fill(int n) {
        System.out.println("open " + n);
        // The original's loop and break run between the open and close lines.
        Method.callVoid();
        System.out.println("close " + n);
    }

    @TargetClass(className = "samples.insert.Branch")
    @Insert(methodName = "read")
    public void read(String s) {
        // t is a long hook local that takes two slots and must keep its value across the
        // original's try-catch, so it prints parsed 2 or parsed 1.
        long t = s.length();
        Method.callVoid();
        System.out.println("parsed " + t);
    }

    @TargetClass(className = "samples.insert.Branch")
    @Insert(methodName = "shift")
    public void shift(int g) {
        System.out.println("shift " + g);
        // For g = 5 the original's switch matches nothing, so only the two hook lines print.
        Method.callVoid();
        System.out.println("shifted " + g);
    }
}
