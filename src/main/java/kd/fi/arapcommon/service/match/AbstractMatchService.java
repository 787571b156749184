/*
 * Base of the match services that a settle call may name as its match service class. It is a
 * settle matcher whose chain holds two rules given by the subclass: the core rule (which rows
 * belong together) and then the other rule (further dimensions such as counterparty or payment
 * dimension). currencyMatch is there for subclasses: rows match on currency when their currencies
 * are equal, or whatever their currencies when the scheme settles across currencies.
 */
package kd.fi.arapcommon.service.match;

import kd.fi.arapcommon.service.settle.match.service.AbstractSettleMatcher;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractMatchService extends AbstractSettleMatcher {

	@Override
	protected void addMatchHandlers() {
		matchHandlers.add(this::coreMatch);
		matchHandlers.add(this::otherMatch);
	}

	protected abstract boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme);

	protected abstract boolean otherMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme);

	protected boolean currencyMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
		return scheme.isDiffCurrencySettle() || scheme.isMatchDiffCurrency() || main.getCurrencyId() == asst.getCurrencyId();
	}
}
