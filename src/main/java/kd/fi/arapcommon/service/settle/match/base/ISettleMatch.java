/*
 * One rule of a settle matcher's chain: whether a main row and an assisting row may settle
 * together under the scheme.
 */
package kd.fi.arapcommon.service.settle.match.base;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

@FunctionalInterface
public interface ISettleMatch {
    boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme);
}
