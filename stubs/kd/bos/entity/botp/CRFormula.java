/* Stand-in for the ERP platform: a stored formula (a condition's base): the translated text of its expression. */
package kd.bos.entity.botp;

public class CRFormula {
    private String exprTran;

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
