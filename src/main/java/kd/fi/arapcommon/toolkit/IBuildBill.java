/*
 * A bill generator of the data-generation toolkit. convert turns one generator set-up record
 * (bill count, entry count, orgs, counterparties, currencies, materials, tax rates, quantity and
 * price settings) into the data maps of the bills to import, one map per bill; orgPk, when given,
 * fixes the company of every bill. doOperation then finishes the bills that were saved from those
 * maps, given their ids.
 */
package kd.fi.arapcommon.toolkit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBuildBill {

    List<Map<String, Object>> convert(DynamicObject tool, Long orgPk);

    void doOperation(List<Long> successPks);
}
