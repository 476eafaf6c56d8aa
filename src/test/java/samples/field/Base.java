/*
 * An empty superclass; T1 and T2 are its direct subclasses.
 */
package samples.field;

public class Base {
}
