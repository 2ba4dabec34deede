/*
 * Contract for a callable that checks its argument count and computes a double.
 */
package components.common.calculator;

public interface Function {
    public boolean validNrOfArguments(int NrOfArguments);
    public double calculate(double[] arguments);
}
