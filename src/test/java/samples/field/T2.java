/*
 * Like T1, a direct subclass of Base that receives its DIRECT fields.
 */
package samples.field;

public class T2 extends Base {
}
