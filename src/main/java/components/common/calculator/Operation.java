/*
 * Contract for a binary operator that has a priority and yields a double.
 */
package components.common.calculator;

public interface Operation {
    public int getPriority();
    public double calculate(double o1, double o2);
}
