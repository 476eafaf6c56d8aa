/*
 * A direct subclass of Base that receives its DIRECT fields.
 */
package samples.field;

public class T1 extends Base {
}
