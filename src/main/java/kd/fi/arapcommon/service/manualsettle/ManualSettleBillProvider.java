/*
 * The bill provider of one side of the manual settlement form, for the bill entities the settle
 * relations name (AR and AP finance bills, bad-debt loss bills, receipt and payment bills). It
 * loads the side's bills of the form's settlement org that can settle (their settleable status,
 * submitted finance bills too when the org settles them), of the chosen counterparty and passing
 * the user's grid filter, and gives one row per entry row (detail or plan rows by the settle entry
 * parameter) that still has an unsettled amount, or per bill with the sums of those rows. A row
 * holds the values of the main grid's field keys in their order: the bill and entry ids, bill
 * number, bill entity as bill type, dates, counterparty type, id and name, currencies, rate and
 * quotation, the amount, the unsettled amount (enableamt) which is also the amount to settle now
 * (cursettleamt, with its local amount), plan due date, material and expense item, and a bill's
 * same-named fields. The filter grid starts with the org's standard currency. When only pre-bills are
 * shown, a payment side takes prepayments only (payment type of business type 202).
 */
package kd.fi.arapcommon.service.manualsettle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.service.ext.ManualSettleExtColumnHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataListKeyVO;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

public class ManualSettleBillProvider implements IManualSettleBillProvider {

    /**
     * Where an entity keeps what a grid row shows: counterparty type, counterparty and its name
     * field (null: the counterparty's name), quotation, the detail and plan entries with their
     * amount and unsettled amount, material, expense item and plan due date, and the amount caption.
     */
    private static final class BillKeys {
        final String asstType, asstact, asstName, quotation;
        final String detailEntry, detailAmt, detailUnsettle, material, expenseItem;
        final String planEntry, planAmt, planUnsettle, planDueDate;
        final String amtName, amtNameId;

        BillKeys(String asstType, String asstact, String asstName, String quotation, String detailEntry, String detailAmt,
                String detailUnsettle, String material, String expenseItem, String planEntry, String planAmt, String planUnsettle,
                String planDueDate, String amtName, String amtNameId) {
            this.asstType = asstType;
            this.asstact = asstact;
            this.asstName = asstName;
            this.quotation = quotation;
            this.detailEntry = detailEntry;
            this.detailAmt = detailAmt;
            this.detailUnsettle = detailUnsettle;
            this.material = material;
            this.expenseItem = expenseItem;
            this.planEntry = planEntry;
            this.planAmt = planAmt;
            this.planUnsettle = planUnsettle;
            this.planDueDate = planDueDate;
            this.amtName = amtName;
            this.amtNameId = amtNameId;
        }
    }

    private static final Map<String, BillKeys> KEYS = new HashMap<>(8);

    static {
        KEYS.put("ap_finapbill", new BillKeys("asstacttype", "asstact", null, "quotation", "detailentry", "e_pricetaxtotal", "unsettleamt",
            "material", "expenseitem", "planentity", "planpricetax", "unplansettleamt", "planduedate", "价税合计", "ManualSettleBillProvider_0"));
        KEYS.put("ar_finarbill", new BillKeys("asstacttype", "asstact", null, "quotation", "entry", "e_recamount", "e_unsettleamt",
            "e_material", "e_expenseitem", "planentity", "planpricetax", "unplansettleamt", "planduedate", "价税合计", "ManualSettleBillProvider_0"));
        KEYS.put("ar_baddebtlossbill", new BillKeys("asstacttype", "asstact", null, "quotation", "entry", "e_baddebtamt", "e_unsettleamt",
            "e_material", "e_expenseitem", "planentry", "p_baddebtamt", "p_unsettleamt", "p_duedate", "坏账金额", "ManualSettleBillProvider_1"));
        KEYS.put("cas_paybill", new BillKeys("payeetype", "payee", "payeename", "payquotation", "entry", "e_payableamt", "e_unsettledamt",
            "e_material", "e_expenseitem", "entry", "e_payableamt", "e_unsettledamt", null, "应付金额", "ManualSettleBillProvider_2"));
        KEYS.put("cas_recbill", new BillKeys("payertype", "payer", "payername", "quotation", "entry", "e_receivableamt", "e_unsettledamt",
            "e_material", "e_expenseitem", "entry", "e_receivableamt", "e_unsettledamt", null, "应收金额", "ManualSettleBillProvider_3"));
    }

    private final String entity;
    private final ManualProviderParam param;
    private final BillKeys keys;

    public ManualSettleBillProvider(String entity, ManualProviderParam param) {
        this.entity = entity;
        this.param = param;
        this.keys = KEYS.get(entity);
        if (keys == null) {
            throw new ManaulSettleQueryException(String.format(ResManager.loadKDString("手工结算不支持单据%s。", "ManualSettleBillProvider_4",
                "fi-arapcommon"), entity));
        }
    }

    @Override
    public List<Object[]> getBillDataRows(boolean isTotal, QFilter gridFilter) throws ManaulSettleQueryException {
        if (param.getOrgPk() == null) {
            throw new ManaulSettleQueryException(ResManager.loadKDString("结算组织条件不能为空。", "ManualSettleBasePlugin_2", "fi-arapcommon"));
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", param.getOrgPk()));
        QFilter statusFilter = SettleExtDataLoader.loadSchemeSettleDefaultFilterKeys(entity);
        if (param.isSubmitSettle() && ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity))) {
            statusFilter = new QFilter("billstatus", "in", new String[] {"B", "C"});
        }
        if (statusFilter != null) {
            filters.add(statusFilter);
        }
        DynamicObject asstact = param.getAsstact();
        if (asstact != null) {
            filters.add(new QFilter(keys.asstType, "=", asstact.getDataEntityType().getName()));
            filters.add(new QFilter(keys.asstact, "=", asstact.getPkValue()));
        }
        if (param.isOnlyShowPre() && "cas_paybill".equals(entity)) {
            // pre-bills: payments made before the payable, of the prepayment business type
            filters.add(new QFilter("paymenttype.biztype", "=", "202"));
        }
        if (gridFilter != null) {
            filters.add(gridFilter);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "*", filters.toArray(new QFilter[0]), "bizdate,billno");
        boolean detail = getEntryParam() == 1;
        String entryKey = detail ? keys.detailEntry : keys.planEntry;
        String unsettleKey = detail ? keys.detailUnsettle : keys.planUnsettle;
        String amtKey = detail ? keys.detailAmt : keys.planAmt;
        List<Object[]> rows = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            BigDecimal billAmt = BigDecimal.ZERO;
            BigDecimal billUnsettle = BigDecimal.ZERO;
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal unsettle = entry.getBigDecimal(unsettleKey);
                if (unsettle == null || unsettle.signum() == 0) {
                    continue;
                }
                BigDecimal amt = entry.getBigDecimal(amtKey);
                if (isTotal) {
                    billAmt = billAmt.add(amt == null ? BigDecimal.ZERO : amt);
                    billUnsettle = billUnsettle.add(unsettle);
                } else {
                    rows.add(toRow(bill, entry, amt, unsettle, detail));
                }
            }
            if (isTotal && billUnsettle.signum() != 0) {
                rows.add(toRow(bill, null, billAmt, billUnsettle, detail));
            }
        }
        return rows;
    }

    /**
     * The settle entry parameter of this side: the assisting side of an AR/AP relation has its own.
     */
    private int getEntryParam() {
        if (!param.isMain() && param.getAsstSettleEntryParam() != null) {
            return param.getAsstSettleEntryParam();
        }
        return param.getSettleEntryParam();
    }

    private Object[] toRow(DynamicObject bill, DynamicObject entry, BigDecimal amt, BigDecimal unsettle, boolean detail) {
        List<String> fields = param.getFields();
        Object[] row = new Object[fields.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = value(bill, entry, fields.get(i), amt, unsettle, detail);
        }
        return row;
    }

    private Object value(DynamicObject bill, DynamicObject entry, String field, BigDecimal amt, BigDecimal unsettle, boolean detail) {
        switch (field) {
            case "id":
                return bill.getPkValue();
            case "entryid":
                return entry == null ? 0L : entry.getPkValue();
            case "billtype":
                return entity;
            case "asstacttype":
                return bill.getString(keys.asstType);
            case "asstact":
                return pk(bill.get(keys.asstact));
            case "asstactname":
                if (keys.asstName != null) {
                    return bill.getString(keys.asstName);
                }
                Object asst = bill.get(keys.asstact);
                return asst instanceof DynamicObject ? ((DynamicObject) asst).getString("name") : null;
            case "quotation":
                return bill.getString(keys.quotation);
            case "pricetaxtotal":
                return amt;
            case "e_pricetaxtotal":
                return entry == null ? null : amt;
            case "enableamt":
            case "cursettleamt":
                return unsettle;
            case "cursettlelocamt": {
                DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
                int precision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
                BigDecimal rate = bill.getBigDecimal("exchangerate");
                return CommonSettleServiceHelper.getLocamtByQuotation(bill.getString(keys.quotation), unsettle,
                    rate == null ? BigDecimal.ONE : rate, precision);
            }
            case "material":
                return entry == null || !detail ? null : pk(get(entry, keys.material));
            case "expenseitem":
                return entry == null || !detail ? null : pk(get(entry, keys.expenseItem));
            case "planduedate":
                return entry == null || detail || keys.planDueDate == null ? null : entry.getDate(keys.planDueDate);
            default:
                Object v = get(bill, field);
                return pk(v != null || entry == null ? v : get(entry, field));
        }
    }

    private static Object get(DynamicObject obj, String field) {
        return obj.getDataEntityType().getProperty(field) == null ? null : obj.get(field);
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public List<String> getFilterFieldKeys() {
        return new ArrayList<>(Arrays.asList("billno", "bizdate", "currency.name", keys.asstType, keys.asstact + ".name",
            keys.material + ".name", keys.expenseItem + ".name"));
    }

    @Override
    public FilterCondition getDefaultFilter() {
        FilterCondition condition = new FilterCondition();
        if (param.getOrgPk() == null) {
            return condition;
        }
        boolean isAp = true;
        for (SettleRelationEnum relation : SettleRelationEnum.values()) {
            if (relation.getValue().equals(param.getSettleRelation())) {
                isAp = relation.isAp();
            }
        }
        DynamicObject currency = new InitHelper(Long.parseLong(param.getOrgPk().toString()), isAp ? "ap_init" : "ar_init").getStandardCurrency();
        if (currency != null) {
            SimpleFilterRow row = new SimpleFilterRow();
            row.setFieldName("currency.id");
            row.setCompareType("=");
            row.getValue().add(new FilterValue(currency.getPkValue()));
            condition.getFilterRow().add(row);
        }
        return condition;
    }

    @Override
    public LocaleString getAmtColumnName() {
        return new LocaleString(ResManager.loadKDString(keys.amtName, keys.amtNameId, "fi-arapcommon"));
    }

    @Override
    public Map<String, SettleExtDataListKeyVO> getExtListInfo(boolean isTotal, boolean isMain) {
        Map<String, SettleExtDataListKeyVO> ext = new LinkedHashMap<>(4);
        for (SettleRecordExtDataListKeyVO key : SettleExtDataLoader.loadSettleRecordExtListKeys(entity)) {
            if (isTotal && kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperty(key.getBillKey()) == null) {
                // an entry field has no value on a whole bill's row
                continue;
            }
            ext.put(ManualSettleExtColumnHelper.getColumnKey(key.getBillKey(), isMain), new SettleExtDataListKeyVO(key.getBillKey(), key.getBillKey()));
        }
        return ext;
    }
}
