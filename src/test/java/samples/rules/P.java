/*
 * Base of A1, A2 and A3; main calls run then walk on one of each, then prints each class's last
 * declared field as name=value, or none when it declares no field.
 */
package samples.rules;

public class P {
    public static String tag(String s) {
        return s;
    }

    public void run() {
        System.out.println("P.run");
    }

    public void walk() {
        System.out.println("P.walk");
    }

    public static void main(String[] args) throws Exception {
        for (P p : new P[]{new A1(), new A2(), new A3()}) {
            p.run();
            p.walk();
        }
        for (P p : new P[]{new A1(), new A2(), new A3()}) {
            String mark = "none";
            for (java.lang.reflect.Field f : p.getClass().getDeclaredFields()) {
                // setAccessible lets get read a private field, such as one declared like
                // RuleHook's private mark.
                f.setAccessible(true);
                // Each pass overwrites mark, so only the last field returned by getDeclaredFields
                // is printed, and the JDK fixes no order for that array.
                mark = f.getName() + "=" + f.get(p);
            }
            System.out.println(p.getClass().getSimpleName() + " " + mark);
        }
    }
}
