/*
 * What an order/contract write-back invoker needs before it writes back: the settle scheme (with its
 * settle relation) and whether the records handed over are the main side of the settlement.
 */
package kd.fi.arapcommon.vo;

public class CallSCMCParam {

    private SettleSchemeVO scheme;
    private boolean main;

    public SettleSchemeVO getScheme() {
        return scheme;
    }

    public void setScheme(SettleSchemeVO scheme) {
        this.scheme = scheme;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }
}
