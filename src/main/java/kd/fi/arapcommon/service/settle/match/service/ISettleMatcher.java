/*
 * Decides whether a main row and an assisting row may settle together. init gives the matcher the
 * scheme it matches for; it is called once, before any match.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public interface ISettleMatcher {

    void init(SettleSchemeVO scheme);

    boolean match(BillSettleVO main, BillSettleVO asst);
}
