/*
 * Builds the opening bills of a receivable or payable settlement organisation from its general
 * ledger balances, one import-scheme entry at a time. The balances are the gl_balance rows of the
 * organisation and the entry's account (e_account) in the module's start period (ar_init or
 * ap_init): each row with a non-zero opening balance (beginfor) gives one bill of the entry's
 * entity (e_entityobject). The balance is taken on the entry's side (e_balancedc: "-1" credit
 * turns its sign). The trading partner is the row's value of the assist dimension e_asstactitem
 * (a balance field named by the item's number), of the type e_asstacttype; the amount goes into
 * the bill field e_balancemappingfield, the row's values of the assist dimensions
 * e_asstactitem1..6 into the bill fields e_mappingfield1..6. The bill also takes the
 * organisation, the start date as its business date, the balance's currency, the entry's bill
 * type, business type and payment property, and a number from the entity's code rule. Each bill gets
 * one detail row (DETAIL_FIELDS: the entity's detail entry and its fields as the module reads them):
 * the entry's line type, material, expense item and payment (payables) or receipt (receivables)
 * type, the amount and the local amount (the balance's beginlocal, on the same side). Bills are
 * saved through the save operation. deleteInitBill deletes the bills an earlier import created for
 * the given accounts (their ar_glimportbill links) through the delete operation, so that a run
 * replaces them; an account whose bills cannot all be deleted gets the reasons and is not
 * imported again.
 */
package kd.fi.arapcommon.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 总账余额导入期初单据服务
 */
public class GlImportService {

    private static final String GL_IMPORT_BILL = "ar_glimportbill";
    private static final String GL_BALANCE = "gl_balance";

    /**
     * Per entity: its detail entry, then the fields there of the line type, material, expense item,
     * payment or receipt type (a name without "e_" is a header field), amount and local amount; null
     * where the entity has none.
     */
    private static final Map<String, String[]> DETAIL_FIELDS = new HashMap<>(16);

    static {
        DETAIL_FIELDS.put("ap_finapbill", new String[]{"detailentry", "linetype", "material", "expenseitem", null, "e_amount", "e_amountbase"});
        DETAIL_FIELDS.put("ar_finarbill", new String[]{"entry", "linetype", "e_material", "e_expenseitem", null, "e_amount", "e_localamt"});
        DETAIL_FIELDS.put("ap_busbill", new String[]{"entry", "e_linetype", "e_material", "e_expenseitem", null, "e_amount", "e_localamt"});
        DETAIL_FIELDS.put("ar_busbill", DETAIL_FIELDS.get("ap_busbill"));
        DETAIL_FIELDS.put("ap_paidbill", new String[]{"entry", null, "e_material", "e_expenseitem", "paymenttype", "e_actamt", "e_localamt"});
        DETAIL_FIELDS.put("ar_receivedbill", new String[]{"entry", null, "e_material", "e_expenseitem", "rectype", "e_amount", "e_localamount"});
        DETAIL_FIELDS.put("cas_paybill", new String[]{"entry", null, "e_material", "e_expenseitem", "e_paymenttype", "e_payableamt", null});
        DETAIL_FIELDS.put("cas_recbill", new String[]{"entry", null, "e_material", "e_expenseitem", "e_receivingtype", "e_receivableamt", null});
    }

    private final boolean isAr;
    private final long orgId;

    public GlImportService(boolean isAr, Long orgId) {
        this.isAr = isAr;
        this.orgId = orgId;
    }

    /**
     * 删除科目之前导入的期初单据
     *
     * @return 删除失败的科目及失败原因
     */
    public Map<Long, List<String>> deleteInitBill(Set<Long> accountPks) {
        Map<Long, List<String>> errAcctMap = new HashMap<>(4);
        QFilter filter = new QFilter("appid", QCP.equals, isAr ? "ar" : "ap")
                .and("org", QCP.equals, orgId)
                .and("account", QCP.in, accountPks);
        Map<String, List<DynamicObject>> linksByEntity = QueryServiceHelper.query(GL_IMPORT_BILL, "id,account,entitykey,billid",
                new QFilter[]{filter}).stream().collect(Collectors.groupingBy(link -> link.getString("entitykey"),
                LinkedHashMap::new, Collectors.toList()));
        List<Object> deletedLinks = new ArrayList<>(8);
        for (Map.Entry<String, List<DynamicObject>> entityLinks : linksByEntity.entrySet()) {
            String entityKey = entityLinks.getKey();
            Object[] billIds = entityLinks.getValue().stream().map(link -> link.getLong("billid")).toArray();
            // 已不存在的单据视为已删除
            Set<Long> existIds = QueryServiceHelper.query(entityKey, "id", new QFilter[]{new QFilter("id", QCP.in, billIds)})
                    .stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
            Map<Long, String> failedIds = new HashMap<>(4);
            if (!existIds.isEmpty()) {
                OperationResult result = OperationServiceHelper.executeOperate("delete", entityKey, existIds.toArray(), OperateOption.create());
                StringBuilder opMessage = new StringBuilder();
                for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
                    Object pk = errorInfo.getPkValue();
                    if (pk == null || StringUtils.isEmpty(String.valueOf(pk))) {
                        opMessage.append(errorInfo.getMessage());
                    } else {
                        failedIds.merge(Long.valueOf(String.valueOf(pk)), errorInfo.getMessage(), (a, b) -> a + b);
                    }
                }
                if (!result.isSuccess() && !StringUtils.isEmpty(result.getMessage())) {
                    opMessage.append(result.getMessage());
                }
                if (opMessage.length() > 0) {
                    for (Long id : existIds) {
                        failedIds.merge(id, opMessage.toString(), (a, b) -> a + b);
                    }
                }
            }
            for (DynamicObject link : entityLinks.getValue()) {
                String message = failedIds.get(link.getLong("billid"));
                if (message == null) {
                    deletedLinks.add(link.getLong("id"));
                } else {
                    errAcctMap.computeIfAbsent(link.getLong("account"), k -> new ArrayList<>(2)).add(message);
                }
            }
        }
        if (!deletedLinks.isEmpty()) {
            DeleteServiceHelper.delete(GL_IMPORT_BILL, deletedLinks.toArray());
        }
        return errAcctMap;
    }

    /**
     * 按方案分录生成期初单据
     *
     * @return subtotal 应生成单据数, successPks 已保存单据, message 失败原因, success 是否全部成功
     */
    public Map<String, Object> execute(DynamicObject entry) {
        String entityKey = entry.getString("e_entityobject");
        InitHelper init = new InitHelper(orgId, isAr ? "ar_init" : "ap_init");
        DynamicObject startPeriod = init.getStartPeriod();
        List<DynamicObject> bills = new ArrayList<>(8);
        if (startPeriod != null) {
            QFilter[] filters = {new QFilter("org", QCP.equals, orgId),
                    new QFilter("account", QCP.equals, entry.getLong("e_account.id")),
                    new QFilter("period", QCP.equals, startPeriod.getPkValue())};
            BigDecimal sign = "-1".equals(entry.getString("e_balancedc")) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            List<String> selector = new ArrayList<>(8);
            selector.add("id,currency,beginfor,beginlocal");
            for (int i = 0; i <= 6; i++) {
                String item = itemField(entry.get(i == 0 ? "e_asstactitem" : "e_asstactitem" + i));
                if (!StringUtils.isEmpty(item)) {
                    selector.add(item);
                }
            }
            for (DynamicObject balance : BusinessDataServiceHelper.load(GL_BALANCE, String.join(",", selector), filters)) {
                BigDecimal amount = balance.getBigDecimal("beginfor").multiply(sign);
                if (amount.signum() != 0) {
                    DynamicObject bill = buildBill(entityKey, entry, balance, amount, init);
                    addDetailRow(bill, entityKey, entry, amount, balance.getBigDecimal("beginlocal").multiply(sign));
                    bills.add(bill);
                }
            }
        }

        Map<String, Object> resultMap = new HashMap<>(4);
        List<Long> successPks = new ArrayList<>(bills.size());
        StringBuilder message = new StringBuilder();
        if (!bills.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("save", entityKey,
                    bills.toArray(new DynamicObject[0]), OperateOption.create());
            result.getSuccessPkIds().forEach(pk -> successPks.add(Long.valueOf(String.valueOf(pk))));
            result.getAllErrorInfo().forEach(errorInfo -> message.append(errorInfo.getMessage()));
        }
        resultMap.put("subtotal", bills.size());
        resultMap.put("successPks", successPks);
        resultMap.put("success", successPks.size() == bills.size());
        if (message.length() == 0 && successPks.size() != bills.size()) {
            message.append(String.format(ResManager.loadKDString("%1$s张单据未能保存。", "GlImportService_0", "fi-arapcommon"),
                    bills.size() - successPks.size()));
        }
        resultMap.put("message", message.toString());
        return resultMap;
    }

    private DynamicObject buildBill(String entityKey, DynamicObject entry, DynamicObject balance, BigDecimal amount, InitHelper init) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityKey);
        bill.set("org", BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org"));
        bill.set("bizdate", init.getStartDate());
        bill.set("currency", balance.get("currency"));
        bill.set("billtype", entry.get("e_billtype"));
        bill.set("biztype", entry.get("e_biztype"));
        bill.set("payproperty", entry.get(isAr ? "e_arpayproperty" : "e_appayproperty"));
        bill.set("asstacttype", entry.get("e_asstacttype"));
        bill.set("asstact", balance.get(itemField(entry.get("e_asstactitem"))));
        bill.set(entry.getString("e_balancemappingfield"), amount);
        for (int i = 1; i <= 6; i++) {
            String item = itemField(entry.get("e_asstactitem" + i));
            String field = entry.getString("e_mappingfield" + i);
            if (!StringUtils.isEmpty(item) && !StringUtils.isEmpty(field)) {
                bill.set(field, balance.get(item));
            }
        }
        bill.set("billno", CodeRuleServiceHelper.getNumber(entityKey, bill, String.valueOf(orgId)));
        return bill;
    }

    private void addDetailRow(DynamicObject bill, String entityKey, DynamicObject entry, BigDecimal amount, BigDecimal localAmount) {
        String[] fields = DETAIL_FIELDS.get(entityKey);
        if (fields == null) {
            return;
        }
        DynamicObject row = bill.getDynamicObjectCollection(fields[0]).addNew();
        Object[] values = {entry.get("e_linetype"), entry.get("e_material"), entry.get("e_expenseitem"),
                entry.get(isAr ? "e_rectype" : "e_paymenttype"), amount, localAmount};
        for (int i = 0; i < values.length; i++) {
            String field = fields[i + 1];
            if (field != null && values[i] != null) {
                (i == 3 && !field.startsWith("e_") ? bill : row).set(field, values[i]);
            }
        }
    }

    /** 辅助核算项对应的余额字段：核算项编码 */
    private static String itemField(Object item) {
        return item instanceof DynamicObject ? ((DynamicObject) item).getString("number") : (String) item;
    }
}
