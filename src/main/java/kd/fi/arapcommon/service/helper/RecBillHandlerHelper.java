/*
 * Loads receipt bills ("cas_recbill") and received bills ("ar_receivedbill") that may be settled
 * in part, turns them into settlement VOs, and passes settlement records to the write-back
 * service. Every loader adds fixed status and receiving-type filters to the caller's filters. Each
 * builds its field list from a fixed selector, extension fields and optional dimension fields, and
 * sorts by bizdate. processBillByDetailParam edits loaded bills in place so that each entry's
 * e_unsettledamt then holds the amount to settle this time. It must therefore run after loading
 * and before the bills are settled. Each write-back call fetches RecBillSettleWBService from
 * BeanFactory anew.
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
import kd.fi.arapcommon.service.settle.convert.RecSettleVOConverter;
import kd.fi.arapcommon.service.settle.convert.RecedSettleVOConverter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.RecBillSettleWBService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class RecBillHandlerHelper {
    private static final String RECTYPE_NUM = "101";
    /**
     * Receipt-bill fields to load; processBillByDetailParam reads entry.e_settleorg and
     * entry.e_receivingtype from this list when it filters entries by head.
     */
    public static final String REC_SELECTOR = "id,org,billno,bizdate,receivingtype,biztype,payertype,entrance,currency," +
            "payer,payername,quotation,exchangerate,itempayertype,"+
            "entry.id,entry.e_material,entry.e_receivableamt,entry.e_sourcebillentryid,entry.e_unsettledamt," +
            "entry.e_settledamt,entry.e_expenseitem,entry.e_corebillno,entry.e_corebillentryseq,entry.e_corebilltype," +
            "entry.e_settleorg,"+
            "basecurrency,entry.e_receivingtype,entry.e_profitcenter,entry.e_cprofitcenter";

    /**
     * Received-bill fields; there is no entry settle org or receiving type here, and the head-mode
     * check that uses them runs only for "cas_recbill".
     */
    public static final String RECED_SELECTOR = "id,org,billno,bizdate,rectype,currency,asstacttype," +
            "asstact,quotation,exchangerate," +
            "entry.id,entry.e_material," +
            "entry.e_expenseitem,entry.e_amount,entry.e_unsettledamt," +
            "entry.e_settledamt,entry.e_corebillno,entry.e_corebillentryseq,"+
            "basecurrency,entry.e_profitcenter,entry.e_cprofitcenter";

    /**
     * Picks the loader by entity name. Those loaders add no dimension fields. A null or empty
     * entity or filter array, or any other entity name, gives an empty array without a query.
     */
    public static DynamicObject[] load(String entity, QFilter[] filter) {
        if(ObjectUtils.isEmpty(entity) || ObjectUtils.isEmpty(filter)) {
            return new DynamicObject[0];
        }else if("cas_recbill".equals(entity)) {
            return loadRec(filter);
        }else if("ar_receivedbill".equals(entity)) {
            return loadReced(filter);
        }
        return new DynamicObject[0];
    }

    /**
     * A dimension id of 0 means no dimension fields are added.
     */
    public static DynamicObject[] loadRec(QFilter[] filter){
        return loadRec(filter,0L);
    }

    public static DynamicObject[] loadRec(QFilter[] filter,long dimensionId) {
        // Only bills in status D whose entry receiving type allows partial receivable are loaded;
        // this filter is appended to the caller's filter array.
        QFilter	otherFilter =	new QFilter("billstatus", "in", new String[]{"D"});
        otherFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
        filter = ArrayUtils.addAll(filter, new QFilter[] {otherFilter});
        String selector = getSeletorOfRec();
        // Dimension fields for the "entry" entity are appended after a comma; a null or empty list
        // leaves the selector as it is.
        if (dimensionId != 0l){
            List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsById("cas_recbill",dimensionId,"entry",null);
            if (dimSelectors!=null && !dimSelectors.isEmpty()){
                selector = selector + "," +  String.join(",",dimSelectors);
            }
        }
        return BusinessDataServiceHelper.load("cas_recbill", selector, filter, "bizdate");
    }
    /**
     * Same as the single-id variant, but the dimension helper is called for every collection
     * passed in, and its result is appended when not empty.
     */
    public static DynamicObject[] loadRec(QFilter[] filter,Collection<Long> dimensionIds) {
        QFilter	otherFilter =	new QFilter("billstatus", "in", new String[]{"D"});
        otherFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
        filter = ArrayUtils.addAll(filter, new QFilter[] {otherFilter});
        String selector = getSeletorOfRec();
        List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds("cas_recbill",dimensionIds,"entry",null);
        if (!dimSelectors.isEmpty()){
            selector = selector + "," +  String.join(",",dimSelectors);
        }
        return BusinessDataServiceHelper.load("cas_recbill", selector, filter, "bizdate");
    }

    public static DynamicObject[] loadRecById(List<Object> idList) {
       return loadRecById(idList,null);
    }

    /**
     * Loads by id with only the partial-receivable filter, with no bill-status filter. A null or
     * empty id list returns an empty array without a query. Dimension fields are added only when
     * dimensionIds is non-empty.
     */
    public static DynamicObject[] loadRecById(List<Object> idList,Collection<Long> dimensionIds) {
        if(ObjectUtils.isEmpty(idList)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("id", "in", idList);
        filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
        String selector = getSeletorOfRec();
        if (dimensionIds !=null && !dimensionIds.isEmpty()){
            List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds("cas_recbill",dimensionIds,"entry",null);
            if (!dimSelectors.isEmpty()){
                selector = selector + "," +  String.join(",",dimSelectors);
            }
        }
        return BusinessDataServiceHelper.load("cas_recbill", selector, filter.toArray(), "bizdate");
    }
    public static DynamicObject[] loadReced(QFilter[] filter){
        return loadReced(filter,0L);
    }
    /**
     * Received bills need status C, and the partial-receivable flag is read from the header
     * rectype, not from an entry.
     */
    public static DynamicObject[] loadReced(QFilter[] filter,long dimensionId) {
        QFilter	otherFilter =	new QFilter("billstatus", "=", "C");
        otherFilter.and(new QFilter("rectype.ispartreceivable", "=", Boolean.TRUE));
        filter = ArrayUtils.addAll(filter, new QFilter[] { otherFilter });
        String selector = getSeletorOfReced();
        if (dimensionId != 0l){
            List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsById("ar_receivedbill",dimensionId,"entry",null);
            if (dimSelectors!=null && !dimSelectors.isEmpty()){
                selector = selector + "," +  String.join(",",dimSelectors);
            }
        }
        return BusinessDataServiceHelper.load("ar_receivedbill", selector, filter, "bizdate");
    }
    /**
     * Collection variant of the received-bill loader; the dimension helper is called for any
     * collection passed in.
     */
    public static DynamicObject[] loadReced(QFilter[] filter,Collection<Long> dimensionIds) {
        QFilter	otherFilter =	new QFilter("billstatus", "=", "C");
        otherFilter.and(new QFilter("rectype.ispartreceivable", "=", Boolean.TRUE));
        filter = ArrayUtils.addAll(filter, new QFilter[] { otherFilter });
        String selector = getSeletorOfReced();
        List<String> dimSelectors = CommonSettleServiceHelper.getDimensionSelectorsByIds("ar_receivedbill",dimensionIds,"entry",null);
        if (!dimSelectors.isEmpty()){
            selector = selector + "," +  String.join(",",dimSelectors);
        }
        return BusinessDataServiceHelper.load("ar_receivedbill", selector, filter, "bizdate");
    }

    /**
     * Extension fields are joined after a comma only when there are some, so the selector never
     * ends with a stray comma.
     */
    public static String getSeletorOfRec(){
        String extFields = getExtFields("cas_recbill");
        return REC_SELECTOR + (StringUtils.isEmpty(extFields)?"":"," + extFields);
    }

    public static String getSeletorOfReced(){
        String extFields = getExtFields("ar_receivedbill");
        return RECED_SELECTOR + (StringUtils.isEmpty(extFields)?"":"," + extFields);
    }

    /**
     * Joins the bill key of each extension list key registered for the entity; with no keys the
     * result is empty and the selector getters skip it.
     */
    private static String getExtFields(String number){
        List<String> list = new ArrayList<>(100);
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys(number);
        keys.forEach(key->list.add(key.getBillKey()));
        return String.join(",",list);
    }

    /**
     * Splits bills by entity type name and converts each group with its own converter.
     * Received-bill VOs come first, then receipt-bill VOs. For example, [rec A, reced B, rec C]
     * yields VOs for B, then A, then C. Bills of any other type are dropped.
     */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains){
        List<BillSettleVO> resultList = new ArrayList<>(64);
        List<DynamicObject> recedBills = Arrays.stream(mains).filter(main->"ar_receivedbill".equals(main.getDynamicObjectType().getName())).collect(Collectors.toList());
        if(recedBills.size()>0){
            List<BillSettleVO> recedSettleVOs =RecedSettleVOConverter.convert2VO(recedBills.toArray(new DynamicObject[0]));
            resultList.addAll(recedSettleVOs);
        }
        List<DynamicObject> recBills = Arrays.stream(mains).filter(main->"cas_recbill".equals(main.getDynamicObjectType().getName())).collect(Collectors.toList());
        if(recBills.size()>0) {
            List<BillSettleVO> recSettleVOs = RecSettleVOConverter.convert2VO(recBills.toArray(new DynamicObject[0]));
            resultList.addAll(recSettleVOs);
        }
        return resultList;
    }

    /**
     * Bills on the assistant side go through the same conversion as main bills.
     */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts){
        return getMainListVO(assts);
    }

    public static void batchDisposeByMainBill(List<SettleRecordVO> voList,SettleSchemeVO scheme){
        RecBillSettleWBService wbSesrvice = BeanFactory.getBean(RecBillSettleWBService.class);
        wbSesrvice.writeBack(voList,scheme);
    }

    /**
     * Wraps one record in a list so single and batch write-back share one path.
     */
    public static void disposeByMainBill(SettleRecordVO result,SettleSchemeVO scheme){
        List<SettleRecordVO> voList = new ArrayList<>(1);
        voList.add(result);
        batchDisposeByMainBill(voList,scheme);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme){
        RecBillSettleWBService wbSesrvice = BeanFactory.getBean(RecBillSettleWBService.class);
        wbSesrvice.writeBackAsst(entryList, scheme);
    }

    /**
     * Turns the settle details into per-entry amounts on the loaded bills. BYHEAD spreads each
     * bill's total over its entries in order. BYENTRY removes entries that were not named and sets
     * each named entry to its requested total. Any other detail type leaves the bills untouched.
     */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList) {
        if (SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType())) {
            for (DynamicObject bill : bills) {
                //抽取单据id相符的
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().filter(settleDetailParam -> settleDetailParam.getBillId() == bill.getLong("id")).collect(Collectors.toList());
                //本次结算金额 单据维度分录所有金额累加
                BigDecimal billSettleAmt = BigDecimal.ZERO;
                // Entries are taken in collection order, which is the order the amount is used up
                // in.
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for (SettleDetailParam billSettleDetailParam : billSettleDetailParams) {
                    BigDecimal settleAmt = billSettleDetailParam.getSettleAmt();
                    billSettleAmt = billSettleAmt.add(settleAmt);
                }
                for (DynamicObject entry : entrys) {
                    BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    //原始未结算金额为零跳过
                    if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    //按单据分录维度不进行结算逻辑为 1.本次单据方向与本单据义务反向不进行结算 2.本次结算结算主体与分录结算主体不同也不结算 3 分录的收款类型非收款类型
                    if (entryUnSettleAmt.multiply(billSettleAmt).compareTo(BigDecimal.ZERO) < 0 ||
                            ("cas_recbill".equals(bill.getDataEntityType().getName()) && (param.getOrgId() != entry.getLong("e_settleorg.id")||
                            !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable")) )) {
                        // Zero marks the entry as not settled this time; the entry stays in the
                        // collection.
                        entry.set("e_unsettledamt",BigDecimal.ZERO);
                        continue;
                    }
                    // Worked example: total 150, entries 100 and 80. The first entry keeps 100 and
                    // 50 remains. The second entry is cut to 50 and the total becomes 0. Any later
                    // entry then falls to the else branch and is set to 0.
                    if (billSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                        billSettleAmt = billSettleAmt.subtract(entryUnSettleAmt);
                    } else {
                        entry.set("e_unsettledamt",billSettleAmt);
                        billSettleAmt = BigDecimal.ZERO;
                    }
                }
                // A non-zero remainder means the request was larger than what the eligible entries
                // allow, so the whole call fails with the bill number.
                if (billSettleAmt.compareTo(BigDecimal.ZERO) != 0){
                    throw new KDBizException(ResManager.loadKDString("单据%s的允许结算金额小于指定的结算金额，请检查。","FinApBillHandleHelper_0", "fi-arapcommon", bill.getString("billno")));
                }
            }
        } else if (SettleDetailTypeEnum.BYENTRY.getValue().equals(param.getSettleDetailType())) {
            //获取指定结算分录id集合
            Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId).collect(Collectors.toSet());
            // The entry-id set covers all bills, so an entry is kept if any detail names its id.
            // Iterating backwards lets remove(i) run without shifting entries that have not been
            // visited yet.
            for (DynamicObject bill : bills) {
                long id = bill.getLong("id");
                //找出单个单据结算详情记录vo集合
                List<SettleDetailParam> billSettleDetailParams = detailParamList.stream().
                        filter(settleDetailParam -> settleDetailParam.getBillId() == id).collect(Collectors.toList());
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    //结算详情记录中包含此entryId才进一步处理
                    if (!billEntryIdSet.contains(entryId)) {
                        entrys.remove(i);
                        continue;
                    }
                    BigDecimal totalSettleAmt = BigDecimal.ZERO;
                    // Sums every detail for this bill and entry. Any single amount with the
                    // opposite sign to the unsettled amount throws, even if the sum would still
                    // fit.
                    for (SettleDetailParam settleDetailParam : billSettleDetailParams) {
                        long billId = settleDetailParam.getBillId();
                        long billEntryId = settleDetailParam.getBillEntryId();
                        if (id == billId && entryId == billEntryId) {
                            BigDecimal settleAmt = settleDetailParam.getSettleAmt();
                            totalSettleAmt = totalSettleAmt.add(settleAmt);
                            //指定结算金额正负方向和未结算金额反向，抛异常
                            if (unSettleAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0) {
                                throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额与单据分录的未结算金额方向不一致，请检查。","FinApBillHandleHelper_1", "fi-arapcommon", bill.getString("billno")));
                            }
                        }
                    }
                    // Only the absolute amounts are compared, and equality is allowed. For
                    // example, unsettled 100 with details 60 and 50 gives 110 and throws, while 60
                    // and 40 passes.
                    if (totalSettleAmt.abs().subtract(unSettleAmt.abs()).compareTo(BigDecimal.ZERO) > 0) {
                        throw new KDBizException(ResManager.loadKDString("单据%s指定的分录本次结算金额不能大于单据分录的可结算金额，请检查。","FinApBillHandleHelper_2", "fi-arapcommon", bill.getString("billno")));
                    }
                    // The entry's unsettled amount is replaced by the requested total, so later
                    // settlement uses exactly what was asked for.
                    entry.set("e_unsettledamt",totalSettleAmt);
                }

            }
        }
    }
}
