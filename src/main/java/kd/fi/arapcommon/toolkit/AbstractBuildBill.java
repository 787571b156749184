/*
 * Generates batches of bill data maps from a generator configuration record and then finishes the
 * saved bills. convert builds one map per requested bill. Each bill takes a random org,
 * counterparty, currency, material and tax rate from configured multi-select lists, fixed or
 * random quantities and prices, and a set number of entries, with field keys taken from the
 * entity's BillModel. Subclasses add bill-specific head fields in billProperty and run follow-up
 * operations in billOperation; doOperation expects ids of bills that are already saved.
 */
package kd.fi.arapcommon.toolkit;

import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 生成单据
 *
 */
public abstract class AbstractBuildBill implements IBuildBill {

    private static final Log logger = LogFactory.getLog(AbstractBuildBill.class);

    protected String entityKey;

    /**
     * Field-key catalogue for entityKey; every map key written below comes from it.
     */
    protected BillModel m;

    public AbstractBuildBill(String entityKey) {
        this.entityKey = entityKey;
        m = BillModelFactory.getModel(entityKey);
    }

    @Override
    public List<Map<String, Object>> convert(DynamicObject tool, Long orgPk) {
        // Each of the billcount bills is built independently, so every bill gets its own random
        // picks; a count of zero yields an empty list.
        int billCount = tool.getInt("billcount");
        List<Map<String, Object>> impDatas = new ArrayList<>(billCount);
        for (int i = 0; i < billCount; i++) {
            Map<String, Object> dataMap = this.buildBill(tool, orgPk);
            impDatas.add(dataMap);
        }
        return impDatas;
    }

    private Map<String, Object> buildBill(DynamicObject tool, Long orgPk) {
        Map<String, Object> dataMap = new HashMap<>(16);
        // 公司
        if (orgPk != null) {
            // A given orgPk fixes the company for every bill; otherwise one is drawn at random
            // from the configured org list.
            dataMap.put(m.HEAD_ORG, basedata(orgPk));
        } else {
            dataMap.put(m.HEAD_ORG, basedata(getMulDatabase(tool.getDynamicObjectCollection("org"))));
        }

        // 业务日期
        Date bizDate = tool.getDate("bizdate");
        // The business date is reused unchanged as the due date and the booking date.
        dataMap.put(m.HEAD_BIZDATE, bizDate);
        dataMap.put(m.HEAD_DUEDATE, bizDate);
        dataMap.put(m.HEAD_BOOKDATE, bizDate);

        // 往来类型及对象
        String asstacttype = tool.getString("asstacttype");
        dataMap.put(m.HEAD_ASSTACTTYPE, asstacttype);
        Long asstactPk = null;
        // Only the supplier and customer types pick a counterparty; any other type leaves
        // asstactPk null, so the head value becomes null.
        if ("bd_supplier".equals(asstacttype)) {
            asstactPk = getMulDatabase(tool.getDynamicObjectCollection("bd_supplier"));
        } else if ("bd_customer".equals(asstacttype)) {
            asstactPk = getMulDatabase(tool.getDynamicObjectCollection("bd_customer"));
        }
        dataMap.put(m.HEAD_ASSTACT, basedata(asstactPk));

        // 币种
        dataMap.put(m.HEAD_CURRENCY, basedata(getMulDatabase(tool.getDynamicObjectCollection("currency"))));

        // 是否含税
        dataMap.put(m.HEAD_ISINCLUDETAX, tool.getBoolean("isincludetax"));

        // 付款方式
        dataMap.put(m.HEAD_PAYMODE, "CREDIT");

        // 款项类型
        dataMap.put(m.HEAD_PAYPROPERTY, basedata(StringUtils.contains(entityKey, "ar_") ? "1001" : "2001"));

        // 业务单据特殊字段
        billProperty(dataMap, tool);

        // 分录
        int entryCount = tool.getInt("entrycount");
        List<Map<String, Object>> entries = new ArrayList<>(entryCount);
        // Each of the entrycount entries makes its own random material, tax rate, quantity and
        // price picks.
        for (int i = 0; i < entryCount; i++) {
            Map<String, Object> entryMap = this.setEntry(tool);
            entries.add(entryMap);
        }
        dataMap.put(m.ENTRY, entries);
        return dataMap;
    }

    private Map<String, Object> setEntry(DynamicObject tool) {
        Map<String, Object> entryMap = new HashMap<>(4);
        // 物料
        entryMap.put(m.E_MATERIAL, basedata(getMulDatabase(tool.getDynamicObjectCollection("material"))));
        Long taxratePk = getMulDatabase(tool.getDynamicObjectCollection("taxrate"));
        // The tax rate is written only when the configured list yielded an id.
        if (EmptyUtils.isNotEmpty(taxratePk)) {
            entryMap.put(m.E_TAXRATEID, basedata(taxratePk));
        }
        //数量
        entryMap.put(m.E_QUANTITY, getRandom("quantity", tool));
        // 含税单价/单价
        if (tool.getBoolean("isincludetax")) {
            // Tax-inclusive bills get a tax-inclusive unit price and other bills a plain unit
            // price, both read from the same price settings.
            entryMap.put(m.E_TAXUNITPRICE, getRandom("price", tool));
        } else {
            entryMap.put(m.E_UNITPRICE, getRandom("price", tool));
        }
        return entryMap;
    }


    protected BigDecimal getRandom(String field, DynamicObject tool) {
        String qtyType = tool.getString(field + "type");
        BigDecimal value;
        // Type "1" takes the fixed value from the field itself. Any other type draws an integer in
        // [0, min) from the truncated "_min" value, e.g. price_min 50.7 gives 0 to 49. A min of
        // zero or less makes nextInt throw, and if no strong SecureRandom is available, min itself
        // is used.
        if ("1".equals(qtyType)) {
            value = tool.getBigDecimal(field);
        } else {
            int min = tool.getBigDecimal(field + "_min").intValue();
            try {
                min = SecureRandom.getInstanceStrong().nextInt(min);
            } catch (NoSuchAlgorithmException ignored) {
            }
            value = new BigDecimal(min);
        }
        return value;
    }

    protected Long getMulDatabase(DynamicObjectCollection mul) {
        Long pk = null;
        if (!ObjectUtils.isEmpty(mul)) {
            List<Long> pks = mul.stream().map(m -> m.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Shuffling and then taking the first element picks one id uniformly; an empty or null
            // list returns null.
            Collections.shuffle(pks);
            pk = pks.get(0);
        }
        return pk;
    }

    protected Map<String, Object> basedata(Long pk) {
        Map<String, Object> basedata = null;
        // An empty id gives null, so callers store a null reference rather than an empty map.
        if (EmptyUtils.isNotEmpty(pk)) {
            basedata = new HashMap<>(1);
            basedata.put("id", pk);
        }
        return basedata;
    }

    protected Map<String, Object> basedata(String number) {
        Map<String, Object> basedata = null;
        if (EmptyUtils.isNotEmpty(number)) {
            basedata = new HashMap<>(1);
            basedata.put("number", number);
        }
        return basedata;
    }

    @Override
    public void doOperation(List<Long> successPks) {
        // These flags reach only billOperation; the status save below runs without them.
        OperateOption option = OperateOption.create();
        // 忽略权限
        option.setVariableValue("ishasright", "true");
        // 不启动工作流
        option.setVariableValue("WF", "false");
        // 关闭互斥
        option.setVariableValue("mutex_writeback", "false");

        // 直接将单据状态置为已审核
        long begin = System.currentTimeMillis();
        QFilter qFilter = new QFilter("id", "in", successPks);
        // Only the status field is loaded, set to "C" and saved, so the submit and audit
        // operations are bypassed before billOperation runs.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, m.HEAD_BILLSTATUS, new QFilter[]{qFilter});
        for (DynamicObject bill : bills) {
            bill.set(m.HEAD_BILLSTATUS, "C");
        }
        SaveServiceHelper.save(bills);
        long end = System.currentTimeMillis();
        logger.info("---doOperation.submit&audit---" + (end - begin) + "ms");
        billOperation(successPks, option);
        logger.info("---doOperation.billOperation---" + (System.currentTimeMillis() - end) + "ms");
    }

    /**
     * 业务单据特殊字段
     *
     * @param dataMap
     * @param tool
     */
    protected abstract void billProperty(Map<String, Object> dataMap, DynamicObject tool);

    /**
     * 生单操作
     *
     * @param successPks
     * @param option
     */
    protected abstract void billOperation(List<Long> successPks, OperateOption option);
}
