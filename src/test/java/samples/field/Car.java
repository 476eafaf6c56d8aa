/*
 * Has two constructors, so the added field's initializer must reach both.
 */
package samples.field;

public class Car {
    private String model = "plain";

    public Car() {
    }

    public Car(String model) {
        this.model = model;
    }
}
