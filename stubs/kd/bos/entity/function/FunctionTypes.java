/* Stand-in for the ERP platform: the kinds of formula functions the platform knows. */
package kd.bos.entity.function;

public class FunctionTypes {

    public static FunctionTypes get() {
        return new FunctionTypes();
    }
}
