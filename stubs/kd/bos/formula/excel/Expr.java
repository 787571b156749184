/* Stand-in for the ERP platform: a parsed formula; this host keeps its text and evaluates it when run. */
package kd.bos.formula.excel;

public class Expr {
    private final String text;

    public Expr(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
