/*
 * Declares the manual settlement entry point together with default helpers used by
 * implementations. The reload methods wrap an id set in an "id in" QFilter and delegate loading to
 * RecBillHandlerHelper or PayBillHandleHelper, and their overloads pass settlement dimension ids
 * through unchanged. getPositiveList and getNegativeList split settlement VOs by the sign of their
 * unsettled entry amount. The key getters map settleEntryParam to entry and field names: the value
 * 1 selects the detail entry keys, and any other value selects the plan entry keys.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 手工结算服务接口
 */
@SdkDeprecated
public interface IManualSettleService {

    /** 结算核销
     *
     * @param mainBills 主方单据
     * @param asstBills 辅方单据
     * @param settleParam 结算参数
     * @throws kd.bos.exception.KDBizException
     */
    void manualSettle(DynamicObject[] mainBills, DynamicObject[] asstBills, ManualSettleParam settleParam) throws KDBizException;

    /**
     * reload 应收单数据
     */
    default DynamicObject[] reloadRecArr(Set<Long> recBillIdSet) {
        // An empty id set returns a new empty array without running a query.
        if (recBillIdSet.size() > 0) {
            QFilter[] filter = new QFilter[]{new QFilter("id", "in", recBillIdSet)};
            DynamicObject[] recBills = RecBillHandlerHelper.loadRec(filter);
            return recBills;
        }
        return new DynamicObject[0];
    }

    /**
     * 根据结算维度加载数据
     * @param dimensionIds 结算维度
     */
    default DynamicObject[] reloadRecArr(Set<Long> recBillIdSet, Collection<Long> dimensionIds) {
        // Same as the overload without dimensions, but dimensionIds go to the loader so it can
        // load by settlement dimension.
        if (recBillIdSet.size() > 0) {
            QFilter[] filter = new QFilter[]{new QFilter("id", "in", recBillIdSet)};
            return RecBillHandlerHelper.loadRec(filter, dimensionIds);
        }
        return new DynamicObject[0];
    }

    /**
     * reload 收款单数据
     */
    default DynamicObject[] reloadRecedArr(Set<Long> recedBillIdSet) {
        // Loads receipt bills by id; an empty set skips the query.
        if (recedBillIdSet.size() > 0) {
            QFilter[] filter = new QFilter[]{new QFilter("id", "in", recedBillIdSet)};
            DynamicObject[] recedObjs = RecBillHandlerHelper.loadReced(filter);
            return recedObjs;
        }
        return new DynamicObject[0];
    }

    /**
     * 根据结算维度加载数据
     * @param dimensionIds 结算维度
     */
    default DynamicObject[] reloadRecedArr(Set<Long> recedBillIdSet, Collection<Long> dimensionIds) {
        // Dimension-aware variant of the receipt reload, with the same empty-set shortcut.
        if (recedBillIdSet.size() > 0) {
            QFilter[] filter = new QFilter[]{new QFilter("id", "in", recedBillIdSet)};
            return RecBillHandlerHelper.loadReced(filter, dimensionIds);
        }
        return new DynamicObject[0];
    }

    /**
     * reload 应付单数据
     * @param billIdSet 需要查询的ID
     * @return 应付单
     */
    default DynamicObject[] reloadPayArr(Set<Long> billIdSet) {
        // Loads payable bills through PayBillHandleHelper; an empty set returns an empty array.
        if (billIdSet.size() > 0) {
            QFilter filter = new QFilter("id", "in", billIdSet);
            DynamicObject[] asstArr = PayBillHandleHelper.loadPay(new QFilter[] {filter});
            return asstArr;
        }
        return new DynamicObject[0];
    }

    /**
     * 根据结算维度加载数据
     * @param billIdSet 需要查询的ID
     * @param dimensionIds 结算维度
     */
    default DynamicObject[] reloadPayArr(Set<Long> billIdSet, Collection<Long> dimensionIds) {
        // Dimension-aware payable reload; dimensionIds are passed through unchanged.
        if (billIdSet.size() > 0) {
            QFilter filter = new QFilter("id", "in", billIdSet);
            return PayBillHandleHelper.loadPay(new QFilter[] {filter}, dimensionIds);
        }
        return new DynamicObject[0];
    }

    /**
     * reload 付款单数据
     * @param billIdSet 需要查询的ID
     */
    default DynamicObject[] reloadPaidArr(Set<Long> billIdSet) {
        // Loads payment bills by id; an empty set skips the query.
        if (billIdSet.size() > 0) {
            QFilter filter = new QFilter("id", "in", billIdSet);
            DynamicObject[] asstArr = PayBillHandleHelper.loadPaid(new QFilter[] {filter});
            return asstArr;
        }
        return new DynamicObject[0];
    }

    /**
     * 根据结算维度加载数据
     * @param dimensionIds 结算维度
     */
    default DynamicObject[] reloadPaidArr(Set<Long> billIdSet, Collection<Long> dimensionIds) {
        // Dimension-aware payment reload with the same empty-set shortcut.
        if (billIdSet.size() > 0) {
            QFilter filter = new QFilter("id", "in", billIdSet);
            return PayBillHandleHelper.loadPaid(new QFilter[] {filter}, dimensionIds);
        }
        return new DynamicObject[0];
    }

    /**
     * Keeps only strictly positive unsettled amounts; a zero amount lands in neither this list nor
     * the negative one, and a null or empty input gives an empty list.
     */
    default List<BillSettleVO> getPositiveList(List<BillSettleVO> voList) {
        List<BillSettleVO> positiveList = new ArrayList<>();
        if (voList != null && voList.size() > 0) {
            for (BillSettleVO vo : voList) {
                if (vo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0) {
                    positiveList.add(vo);
                }
            }
        }
        return positiveList;
    }

    /**
     * Keeps only strictly negative unsettled amounts, e.g. -50 is kept while 0 and 30 are not.
     */
    default List<BillSettleVO> getNegativeList(List<BillSettleVO> voList) {
        List<BillSettleVO> negativeList = new ArrayList<>();
        if (voList != null && voList.size() > 0) {
            for (BillSettleVO vo : voList) {
                if (vo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0) {
                    negativeList.add(vo);
                }
            }
        }
        return negativeList;
    }

    /**
     * 1 selects "detailentry"; any other value, e.g. 0 or 2, selects "planentity".
     */
    default String getApEntryKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "detailentry" : "planentity";
    }

    /**
     * Receivable side uses "entry" for 1, and shares "planentity" with the payable side otherwise.
     */
    default String getArEntryKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "entry" : "planentity";
    }

    /**
     * Payable unsettled amount field, chosen by the same rule as the entry key so both refer to
     * the same entry.
     */
    default String getApEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "unsettleamt" : "unplansettleamt";
    }

    /**
     * Payable unlocked amount field, paired with the entry key chosen by the same value.
     */
    default String getApEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "unlockamt" : "unplanlockamt";
    }

    /**
     * Receivable amounts use the "e_" prefix for 1, and otherwise share the plan field with
     * payables.
     */
    default String getArEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "e_unsettleamt" : "unplansettleamt";
    }

    default String getArEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "e_unlockamt" : "unplanlockamt";
    }

    /**
     * The bad-debt entry uses "planentry" rather than "planentity" for non-1 values.
     */
    default String getBadEntryKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "entry" : "planentry";
    }

    /**
     * 1 selects "e_unsettleamt"; other values select the "p_" prefixed plan amount.
     */
    default String getBadEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "e_unsettleamt" : "p_unsettleamt";
    }
}
