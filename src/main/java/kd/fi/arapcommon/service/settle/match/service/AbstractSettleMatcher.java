/*
 * A matcher made of a chain of rules: init keeps the scheme and lets the subclass register its
 * rules, reading the scheme's flags as they are then; match passes a pair only when every rule in
 * registration order passes it, stopping at the first that fails. The settle record builders use
 * org and currency buckets and indexes to pick candidates only for matchers of this kind.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.service.settle.match.base.ISettleMatch;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleMatcher implements ISettleMatcher {
    protected SettleSchemeVO scheme;
    protected final List<ISettleMatch> matchHandlers = new ArrayList<>(4);

    @Override
    public void init(SettleSchemeVO scheme) {
        this.scheme = scheme;
        matchHandlers.clear();
        addMatchHandlers();
    }

    /**
     * Registers the rules of this matcher in matchHandlers.
     */
    protected abstract void addMatchHandlers();

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst) {
        for (ISettleMatch handler : matchHandlers) {
            if (!handler.match(main, asst, scheme)) {
                return false;
            }
        }
        return true;
    }
}
