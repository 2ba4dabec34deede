/*
 * Holds a single public mutable long counter that starts at zero.
 */
package components.common.objects;

public class RefCounter {
	
	public long counter1 = 0;

}
