/*
 * Loads pay bills (cas_paybill) and paid bills (ap_paidbill) that allow partial payment, turns
 * them into BillSettleVO lists and hands settlement write-back to PayBillSettleWBService. The load
 * methods build a field selector from fixed entity fields, extension fields and optional
 * accounting-dimension fields, then query through BusinessDataServiceHelper, ordered by bizdate.
 * Before settling against caller-given amounts, processBillByDetailParam rewrites each loaded
 * entry's e_unsettledamt in memory to the amount to settle this time. It also removes entries the
 * caller did not name. That is why the selectors must include entry.e_unsettledamt and
 * entry.settleorg.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.settle.convert.PaidSettleVOConverter;
import kd.fi.arapcommon.service.settle.convert.PaySettleVOConverter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.PayBillSettleWBService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>Title:PayBillHandleHelper</p>
 */
@SdkDeprecated
public class PayBillHandleHelper {

    /**
     * The PAYBILL and PAIDBILL entity numbers do three jobs. They pick the branch in load, they
     * are passed when fetching extension and dimension fields, and getMainListVO matches them
     * against a bill's type name to choose a converter.
     */
    private static final String PAYBILL = "cas_paybill";
    private static final String PAYBILL_PUR = "cas_paybill_pur_BT_S";
    private static final String PAYBILL_EXP = "cas_paybill_other&settle_BT_S";
    private static final String PAIDBILL = "ap_paidbill";
    private static final String PAYMENTTYPE_NUM = "202";

    /**
     * Header and entry fields loaded for pay bills; getSelectorOfPay appends extension fields to
     * it. entry.settleorg and entry.e_paymenttype must stay here because processBillByDetailParam
     * reads settleorg.id and e_paymenttype.ispartpayment from every pay-bill entry.
     */
    public final static String PAY_SELECTOR =
            "id,org,billno,bizdate,billtype,payeetype,paymenttype,entrance,currency,payee,payeename,payquotation," +
                    "exchangerate,itempayeetype,entry.id,entry.e_material,entry.e_payableamt,entry" +
                    ".e_sourcebillentryid,entry.e_unsettledamt,entry.e_settledamt,entry.e_expenseitem," +
                    "entry.e_corebillno,entry.e_corebillentryseq,entry.settleorg,basecurrency,entry.e_paymenttype," +
                    "entry.conbillnumber,entry.conbillrownum,entry.e_profitcenter,entry.e_cprofitcenter";

    /**
     * Paid-bill counterpart of PAY_SELECTOR; here the entry amount is e_actamt and there are no
     * settle-org or entry payment-type fields.
     */
    public final static String PAID_SELECTOR =
            "id,billno,org,bizdate,currency,quotation,exchangerate,payeetype,paymenttype,payee,payeename,entry" +
                    ".id,entry.e_material,entry.e_expenseitem,entry.e_actamt,entry.e_unsettledamt," +
                    "entry.e_settledamt,entry.e_corebillno,entry.e_corebillentryseq,basecurrency,entry" +
                    ".e_profitcenter,entry.e_cprofitcenter";

    /**
     * Bind order is settled delta, unsettled delta, lock delta, unlock delta, entry id. Binding
     * the same amount to the first two moves it from unsettled to settled; PAY_UNSETTLE_SQL
     * reverses each sign.
     */
    protected static final String PAY_SETTLE_SQL
            = "update t_cas_paymentbillentry set fsettledamount = fsettledamount+?,funsettledamount = " +
            "funsettledamount-? ,flockamount = flockamount+?,funlockamount = funlockamount-?  where fentryid=?";

    protected static final String PAY_UNSETTLE_SQL
            = "update t_cas_paymentbillentry set fsettledamount = fsettledamount-?," +
            "funsettledamount = funsettledamount+? ,flockamount = flockamount-?,funlockamount = funlockamount+?  " +
            "where fentryid=?";

    /**
     * Paid-bill entries have no lock columns; instead the fourth and fifth-to-last parameters
     * stamp the modifier id and modify time, then the entry id.
     */
    protected static final String PAID_SETTLE_SQL
            = "update t_ap_paidbillentry set fsettledamount = fsettledamount+?,funsettleamount = " +
            "funsettleamount-?,fmodifierid = ?,fmodifytime = ?  where fentryid=?";

    protected static final String PAID_UNSETTLE_SQL
            = "update t_ap_paidbillentry set fsettledamount = fsettledamount-?," +
            "funsettleamount = funsettleamount+?,fmodifierid = ?,fmodifytime = ?  where fentryid=?";

    ////////////////////////////////////////单据加载///////////////////////////////////////////////////

    public static DynamicObject[] load(String entity, QFilter[] filter) {
        // A missing entity or filter returns an empty array instead of running a query. An entity
        // that is neither cas_paybill nor ap_paidbill also yields empty at the end.
        if (ObjectUtils.isEmpty(entity) || ObjectUtils.isEmpty(filter)) {
            return new DynamicObject[0];
        }
        if (PAYBILL.equals(entity))
            return loadPay(filter);
        if (PAIDBILL.equals(entity)) {
            return loadPaid(filter);
        }
        return new DynamicObject[0];
    }

    /**
     * 加载付款单主单据
     */
    public static DynamicObject[] loadPay(QFilter[] filter) {
        // A dimension id of 0 means no dimension fields are added to the selector.
        return loadPay(filter, 0L);
    }

    /**
     * <p>Description:加载付款单主单据</p>
     *
     * @param filter       过滤条件
     * @param dimensionId 核算维度id-long
     * @return : kd.bos.dataentity.entity.DynamicObject[] </br>
     */
    public static DynamicObject[] loadPay(QFilter[] filter, long dimensionId) {
        //单据状态、部分付款
        QFilter otherFilter = new QFilter("billstatus", "in", new String[]{"D", "F", "I"});
        otherFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
        filter = (QFilter[]) ArrayUtils.addAll(filter, new QFilter[]{otherFilter});
        // 取所有源单相关字段
        String selector = getSelectorOfPay();
        if (dimensionId != 0) {
            // Dimension fields are resolved on the entry level of the pay bill; a null or empty
            // result leaves the selector unchanged.
            List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsById(PAYBILL, dimensionId, "entry", null);
            if (dimSelectors != null && !dimSelectors.isEmpty()) {
                selector += "," + String.join(",", dimSelectors);
            }
        }
        // Results come back sorted by bizdate.
        return BusinessDataServiceHelper.load(PAYBILL, selector, filter, "bizdate");
    }

    /**
     *  <p>Description:加载付款单主单据</p>
     * @param filter        过滤条件
     * @param dimensionIds 核算维度组-Collection<Long>
     * @return : kd.bos.dataentity.entity.DynamicObject[] </br>
     */
    public static DynamicObject[] loadPay(QFilter[] filter, Collection<Long> dimensionIds) {
        //单据状态、部分付款
        QFilter otherFilter = new QFilter("billstatus", "in", new String[]{"D", "F", "I"});
        otherFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
        filter = (QFilter[]) ArrayUtils.addAll(filter, new QFilter[]{otherFilter});
        // 取所有源单相关字段
        String selector = getSelectorOfPay();
        // Every id in the group contributes its entry-level fields; with none found the base
        // selector is used as is.
        List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds(PAYBILL, dimensionIds, "entry", null);
        if (!dimSelectors.isEmpty()) {
            selector += "," + String.join(",", dimSelectors);
        }
        return BusinessDataServiceHelper.load(PAYBILL, selector, filter, "bizdate");
    }

    /**
     * 根据id加载单据
     */
    public static DynamicObject[] loadPayById(List<Object> idList) {
        return loadPayById(idList, null);
    }

    /**
     * <p>Description:根据id加载单据</p>
     *
     * @param idList       单据id
     * @param dimensionIds 核算维度组-Collection<Long>
     * @return : kd.bos.dataentity.entity.DynamicObject[] </br>
     */
    public static DynamicObject[] loadPayById(List<Object> idList, Collection<Long> dimensionIds) {
        // An empty id list returns an empty array without a query. This path filters only by id
        // and part-payment, not by bill status.
        if (ObjectUtils.isEmpty(idList))
            return new DynamicObject[0];
        QFilter filter = new QFilter("id", "in", idList);
        filter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
        // 取所有源单相关字段
        String selector = getSelectorOfPay();
        // Dimension lookup is skipped entirely when no ids are given, which is how the
        // one-argument overload loads without dimensions.
        if (dimensionIds != null && !dimensionIds.isEmpty()) {
            List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds(PAYBILL, dimensionIds, "entry", null);
            if (!dimSelectors.isEmpty()) {
                selector += "," + String.join(",", dimSelectors);
            }
        }

        return BusinessDataServiceHelper.load(PAYBILL, selector, filter.toArray(), "bizdate");
    }

    public static DynamicObject[] loadPaid(QFilter[] filter) {
        // A dimension id of 0 loads paid bills with only the base and extension fields.
        return loadPaid(filter, 0L);
    }

    /**
     * <p>Description: 加载付款结算单</p>
     *
     * @param filter       过滤条件
     * @param dimensionId 核算维度id
     * @return : kd.bos.dataentity.entity.DynamicObject[] </br>
     */
    public static DynamicObject[] loadPaid(QFilter[] filter, long dimensionId) {
        //单据状态、部分付款
        QFilter otherFilter = new QFilter("billstatus", "=", "C");
        otherFilter.and(new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE));
        filter = (QFilter[]) ArrayUtils.addAll(filter, new QFilter[]{otherFilter});
        // 取所有源单相关字段
        String selector = getSelectorOfPaid();
        if (dimensionId != 0) {
            // Same dimension lookup as for pay bills, but against the ap_paidbill entity's entry
            // level.
            List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsById(PAIDBILL, dimensionId, "entry", null);
            if (dimSelectors != null && !dimSelectors.isEmpty()) {
                selector += "," + String.join(",", dimSelectors);
            }
        }
        return BusinessDataServiceHelper.load(PAIDBILL, selector, filter, "bizdate");
    }

    /**
     * <p>Description: 加载付款结算单</p>
     *
     * @param filter     过滤条件
     * @param dimensionIds 核算维度组 Collection<Long>
     * @return : kd.bos.dataentity.entity.DynamicObject[] </br>
     */
    public static DynamicObject[] loadPaid(QFilter[] filter, Collection<Long> dimensionIds) {
        //单据状态、部分付款
        QFilter otherFilter = new QFilter("billstatus", "=", "C");
        otherFilter.and(new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE));
        filter = (QFilter[]) ArrayUtils.addAll(filter, new QFilter[]{otherFilter});
        // 取所有源单相关字段
        String selector = getSelectorOfPaid();
        List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds(PAIDBILL, dimensionIds, "entry", null);
        if (!dimSelectors.isEmpty()) {
            selector += "," + String.join(",", dimSelectors);
        }
        return BusinessDataServiceHelper.load(PAIDBILL, selector, filter, "bizdate");
    }

    /**
     * 获取查询字段
     */
    public static String getSelectorOfPay() {
        // Extension field keys are appended after the fixed selector; an empty result adds no
        // trailing comma.
        String extFields = getExtFields(PAYBILL);
        return PAY_SELECTOR + (StringUtils.isEmpty(extFields) ? "" : "," + extFields);
    }

    public static String getSelectorOfPaid() {
        String extFields = getExtFields(PAIDBILL);
        return PAID_SELECTOR + (StringUtils.isEmpty(extFields) ? "" : "," + extFields);
    }

    private static String getExtFields(String number) {
        // Collects each registered extension key's bill key and joins them with commas. No keys
        // gives an empty string, which the selector builders treat as nothing to add.
        List<String> list = new ArrayList<>(100);
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys(number);
        keys.forEach(key -> list.add(key.getBillKey()));
        return String.join(",", list);
    }

    /**
     * 业务单据List转化VO
     *
     * @param mains 单据
     */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        List<BillSettleVO> resultList = new ArrayList<>(64);

        //付款结算单
        List<DynamicObject> paidBills = Arrays.stream(mains).filter(main -> PAIDBILL.equals(main.getDynamicObjectType().getName())).collect(Collectors.toList());
        // Paid bills are converted first and pay bills second, so the result lists all paid-bill
        // VOs before pay-bill VOs. Bills whose type name matches neither entity are dropped.
        if (paidBills.size() > 0) {
            List<BillSettleVO> paidSettleVOs = PaidSettleVOConverter.convert2VO(paidBills.toArray(new DynamicObject[0]));
            resultList.addAll(paidSettleVOs);
        }

        //付款单
        List<DynamicObject> payBills = Arrays.stream(mains).filter(main -> PAYBILL.equals(main.getDynamicObjectType().getName())).collect(Collectors.toList());
        if (payBills.size() > 0) {
            List<BillSettleVO> paySettleVOs = PaySettleVOConverter.convert2VO(payBills.toArray(new DynamicObject[0]));
            resultList.addAll(paySettleVOs);
        }
        return resultList;
    }

    /**
     * 辅单据List转化VO
     *
     * @param assts 单据
     */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        // Auxiliary bills are the same two entity types, so the main-bill conversion is reused
        // unchanged.
        return getMainListVO(assts);
    }

    /**
     * 按主单据批量处理
     *
     * @param voList 被结算对象
     * @param scheme 结算方案
     */
    public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        // The write-back itself happens in the PayBillSettleWBService bean; this helper only looks
        // it up and forwards the records and scheme.
        PayBillSettleWBService wbSesrvice = BeanFactory.getBean(PayBillSettleWBService.class);
        wbSesrvice.writeBack(voList, scheme);
    }

    /**
     * 按主单据处理
     *
     * @param result 被结算对象
     * @param scheme 结算方案
     */
    public static void disposeByMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        // A single record is wrapped in a one-element list so that the batch write-back path
        // handles it.
        List<SettleRecordVO> voList = new ArrayList<SettleRecordVO>(1);
        voList.add(result);
        batchDisposeByMainBill(voList, scheme);
    }

    /**
     * 按分录处理
     *
     * @param entryList 被结算对象
     * @param scheme    结算方案
     */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        // Entry-level records go to writeBackAsst rather than writeBack.
        PayBillSettleWBService wbSesrvice = BeanFactory.getBean(PayBillSettleWBService.class);
        wbSesrvice.writeBackAsst(entryList, scheme);
    }

    /**
     * 按结算明细AssignSettleParam中指定的单据以及分录进行前置处理
     *
     * @param param         分配结算信息
     * @param bills         单据（主单据）
     * @param detailParamList 结算明细
     */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills,
                                                List<SettleDetailParam> detailParamList) {
        // By-head mode: the caller gives amounts per bill. They are summed and spread over the
        // bill's entries in entry order, and each kept entry's e_unsettledamt is overwritten with
        // the share it takes.
        if (SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType())) {
            for (DynamicObject bill : bills) {
                // 指定的本次结单分录结算金额
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream()
                        .filter(settleDetailParam -> settleDetailParam.getBillId() == bill.getLong("id"))
                        .collect(Collectors.toList());
                // Running amount still to place on this bill; it starts as the sum of every detail
                // whose bill id matches.
                BigDecimal billSettleAmt = BigDecimal.ZERO;
                // 单据分录
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for (SettleDetailParam billSettleDetailParam : billSettleDetailParams) {
                    BigDecimal settleAmt = billSettleDetailParam.getSettleAmt();
                    billSettleAmt = billSettleAmt.add(settleAmt);
                }
                // Zero-unsettled entries are left alone. Entries whose sign opposes the remaining
                // amount are zeroed. Once the remaining amount reaches zero the product check
                // passes, and the later size comparison zeroes every following entry.
                for (DynamicObject entry : entrys) {
                    // 分录未结金额
                    BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    // 分录未结金额为0则跳过
                    if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) == 0)
                        continue;
                    // 本次结算金额与分录未结算金额方向一致
                    if (entryUnSettleAmt.multiply(billSettleAmt).compareTo(BigDecimal.ZERO) >= 0) {
                        // 相同的结算单位以及付款类型标识条件下，可用于结算的金额才可用于结算
                        if ((PAYBILL.equals(bill.getDataEntityType().getName()) && (param.getOrgId() != entry.getLong("settleorg.id")
                                || !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment")))) {
                            // On a pay bill, an entry from another settle org than
                            // param.getOrgId(), or with a non-part-payment type, gets nothing this
                            // time. Zeroing it keeps it out of the settlement without removing it.
                            entry.set("e_unsettledamt", BigDecimal.ZERO);
                            continue;
                        }
                    } else {
                        // Opposite direction: for example, the remaining amount is 150 and the
                        // entry's unsettled amount is -20. The product is negative, so the entry
                        // is set to 0 and skipped.
                        entry.set("e_unsettledamt", BigDecimal.ZERO);
                        continue;
                    }
                    // 加上绝对值后绝对值比较
                    if (billSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                        // The entry takes its whole unsettled amount, which it keeps. For example,
                        // remaining 150 and entries 100 and 80: after the first entry 50 remains.
                        billSettleAmt = billSettleAmt.subtract(entryUnSettleAmt);
                    } else {
                        // Partial fill: continuing the example, the second entry's 80 becomes 50
                        // and the remaining amount drops to 0.
                        entry.set("e_unsettledamt", billSettleAmt);
                        billSettleAmt = BigDecimal.ZERO;
                    }
                }
                // Any amount left after all entries means the requested total exceeds what the
                // eligible entries can absorb. For example, a request of 200 against entries of
                // 100 and 80 leaves 20 and throws.
                if (billSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("单据%s的允许结算金额小于指定的结算金额，请检查。", "FinApBillHandleHelper_0",
                                    "fi-arapcommon", new Object[]{ bill.getString("billno") }));
                }
            }
        } else if (SettleDetailTypeEnum.BYENTRY.getValue().equals(param.getSettleDetailType())) {
            // 本次结算分录数据
            Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());
            // By-entry mode: each entry keeps only the total the caller gave for it. The set of
            // entry ids is built from details of all bills, so the inner loop matches the bill id
            // again.
            for (DynamicObject bill : bills) {
                long id = bill.getLong("id");
                // 指定的本次结单分录结算金额
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream()
                        .filter(settleDetailParam -> settleDetailParam.getBillId() == id)
                        .collect(Collectors.toList());
                // 单据分录
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                // 遍历单据分录，以单据分录为行  从后往上遍历  未指定则删除分录
                for (int i =entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    // 分录未结金额
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    // Entries not named in any detail are removed from the in-memory bill, so
                    // later steps see only the named entries.
                    if (!billEntryIdSet.contains(entryId)) {
                        entrys.remove(i);
                    } else {
                        BigDecimal totalSettleAmt = BigDecimal.ZERO;
                        for (SettleDetailParam settleDetailParam : billSettleDetailParams) {
                            long billId = settleDetailParam.getBillId();
                            long billEntryId = settleDetailParam.getBillEntryId();
                            // Several details may name the same entry; their amounts are added
                            // together.
                            if (id == billId && entryId == billEntryId) {
                                BigDecimal settleAmt = settleDetailParam.getSettleAmt();
                                // Each detail amount must have the same sign as the entry's
                                // unsettled amount; a zero on either side passes.
                                if (unSettleAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0) {
                                    throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额与单据分录的未结算金额方向不一致，请检查。", "FinApBillHandleHelper_1", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                                }
                                totalSettleAmt = totalSettleAmt.add(settleAmt);
                            }
                        }
                        // The check compares absolute values. For example, unsettled -100 with
                        // details -60 and -50 gives a total of -110; since 110 exceeds 100, it
                        // throws.
                        if (totalSettleAmt.abs().subtract(unSettleAmt.abs()).compareTo(BigDecimal.ZERO) > 0) {
                            throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额不能大于单据分录的可结算金额，请检查。", "FinApBillHandleHelper_2", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                        }
                        // The entry's unsettled amount now holds the amount to settle this time,
                        // not the bill's real remaining balance.
                        entry.set("e_unsettledamt", totalSettleAmt);
                    }
                }
            }
        }
    }

}
