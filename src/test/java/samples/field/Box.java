/*
 * Prints each added field by reflection, in the order FieldTest slices.
 */
package samples.field;

public class Box {
    private final String name;

    public Box(String name) {
        this.name = name;
    }

    static void print(Object target, String field) throws Exception {
        // getDeclaredField finds only fields declared on the runtime class itself, so every
        // printed field must have been woven into that exact class.
        java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
        // Needed because the woven fields can be private.
        f.setAccessible(true);
        System.out.println(target.getClass().getSimpleName() + "." + field + "=" + f.get(target));
    }

    public static void main(String[] args) throws Exception {
        print(new Box("b"), "tag");
        print(new Box("b"), "counter");
        print(new T1(), "level");
        print(new T2(), "level");
        print(new Car(), "wheels");
        print(new Car("x"), "wheels");
        print(new T1(), "tags");
        print(new T2(), "mode");
    }
}
