/*
 * Each hook method has the name, static-ness and parameter types of the Shop or Stock method that
 * its @TargetClass and @Insert name. Each calls Method.callVoid or Method.call once and differs in
 * what surrounds that call: reading a field, reading the original's local, returning
 * Method.originReturn, or keeping locals of its own.
 */
package samples.insert;

import com.bellelor.simpleaop.api.Method;
import com.bellelor.simpleaop.api.This;
import com.bellelor.simpleaop.api.annotations.Insert;
import com.bellelor.simpleaop.api.annotations.SimpleAop;
import com.bellelor.simpleaop.api.annotations.TargetClass;

@SimpleAop
public class ShopHook {
    @TargetClass(className = "samples.insert.Shop")
    @Insert(methodName = "open")
    public void open() {
        // The string must match Shop's private field label, whose initial value is shop-label.
        String label = This.getField("label");
        System.out.println("label=" + label);
        Method.callVoid();
    }

    @TargetClass(className = "samples.insert.Shop")
    @Insert(methodName = "price")
    public int price(int n) {
        System.out.println("before price " + n);
        // The value of Method.call becomes this hook's result; Shop's own body gives 3 * 10 = 30
        // for price(3).
        return Method.call();
    }

    @TargetClass(className = "samples.insert.Shop")
    @Insert(methodName = "name")
    public String name() {
        Method.call();
        System.out.println("after name");
        // Returns through Method.originReturn, not the dropped value of Method.call at the top;
        // Shop.name itself returns shop.
        return Method.originReturn();
    }

    @TargetClass(className = "samples.insert.Shop")
    @Insert(methodName = "count")
    public void count() {
        Method.callVoid();
        // Comes after Method.callVoid; the name x matches Shop.count's local, which holds 42.
        int x = Method.getLocalVariable("x");
        System.out.println("x=" + x);
    }

    @TargetClass(className = "samples.insert.Stock")
    @Insert(methodName = "stock")
    public void stock() {
        // mine has the same name as a local in Stock.stock, which holds 10 there, while this one
        // holds 777.
        int mine = 777;
        String s = "hook-own";
        Method.callVoid();
        System.out.println("mine=" + mine + " s=" + s);
    }

    @TargetClass(className = "samples.insert.Stock")
    @Insert(methodName = "calc")
    public static int calc(int a) {
        int mine = 99;
        Method.call();
        System.out.println("static mine=" + mine);
        return Method.originReturn();
    }
}
