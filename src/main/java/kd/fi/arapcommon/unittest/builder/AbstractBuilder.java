/*
 * Builds a test bill from a JSON file and saves it through the form operation API. buildBill first
 * runs org setup for three specific org numbers. convertMap then loads the file, replaces a fixed
 * org code with orgNum, strips system and link fields, lets the subclass clear its own fields,
 * sets a generated billno and the current bizdate, and finally calls replaceBillProperty. Any
 * existing bill with that billno is deleted before the save. After a successful save the bill is
 * reloaded and its billstatus is set to C.
 */
package kd.fi.arapcommon.unittest.builder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.OperationWebApiImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.unittest.SceneTestHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataProvider;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据构造器抽象类
 *
 */
public abstract class AbstractBuilder implements IBuilder {

    private static final Log logger = LogFactory.getLog(AbstractBuilder.class);

    /**
     * Used for the delete, the save operation and the reload.
     */
    protected String entityKey;

    /**
     * Selects the branch in prepare and replaces the fixed org code in the loaded JSON.
     */
    protected String orgNum;

    public AbstractBuilder(String entityKey, String orgNum) {
        this.entityKey = entityKey;
        this.orgNum = orgNum;
    }

    @Override
    public DynamicObject buildBill(String jsonName) {
        prepare();

        DynamicObject bill = null;
        Map<String, Object> dataMap = convertMap(jsonName);

        // Removes an earlier bill with the same generated billno, so a rerun on the same day does
        // not collide with it.
        delete(entityKey, (String) dataMap.get("billno"));

        Map<String, Object> req = new HashMap<>(2);
        req.put("data", dataMap);
        OperationWebApiImpl impl = new OperationWebApiImpl();
        Map<String, Object> result = impl.executeOperation(entityKey, "save", req);
        // A missing success entry makes this unboxing cast throw NullPointerException.
        boolean isSuccess = (boolean) result.get("success");
        if (isSuccess) {
            OperationResult opResult = (OperationResult) result.get("data");
            // Only the first saved pk is used. The bill is reloaded in full and its billstatus is
            // set to C through a second direct save, not through the operation API.
            bill = BusinessDataServiceHelper.loadSingle(opResult.getSuccessPkIds().get(0), entityKey);
            bill.set("billstatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{bill});
        } else {
            // The whole result map is serialized into both the log entry and the exception text.
            String message = SerializationUtils.toJsonString(result);
            logger.error("jsonName = " + jsonName + ", error = " + message);
            throw new KDBizException("数据保存失败：" + message);
        }

        return bill;
    }

    private void prepare() {
        BaseDataProvider provider = new BaseDataProvider();
        // Any other orgNum leaves base data untouched.
        if ("BU-55555555".equals(orgNum)) {
            provider.getUnInitOrg();
        } else if ("BU-66666666".equals(orgNum)) {
            // 计划启用组织
            provider.getPlanInitOrg();
        } else if ("BU-77777777".equals(orgNum)) {
            // 初始化组织
            provider.getDetailInitOrg();
        }
    }

    private void delete(String entityKey, String billno) {
        QFilter qFilter = new QFilter("billno", "=", billno);
        DynamicObject bill = QueryServiceHelper.queryOne(entityKey, "id", new QFilter[]{qFilter});
        // When no bill has this billno, nothing is deleted.
        if (!ObjectUtils.isEmpty(bill)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityKey), new Object[]{bill.getLong("id")});
        }
    }

    protected Map<String, Object> convertMap(String jsonName) {
        // 加载JSON文件
        String fileName = jsonName.substring(0, jsonName.lastIndexOf('.'));
        String caseName = fileName.substring(fileName.lastIndexOf('_') + 1);
        String date = DateUtils.formatString(new Date(), "yyyyMMdd");
        String billno = "scene_" + date + "_" + caseName;
        String json = SceneTestHelper.getFileContent(this.getClass(), jsonName);
        // 替换编码
        json = json.replaceAll("BU-9999999", orgNum);

        Map<String, Object> dataMap = this.clearBaseProperty(json);

        // The subclass sees the map after generic stripping but before billno and bizdate are set.
        this.clearBillProperty(dataMap);
        // 设置单据编码
        dataMap.put("billno", billno);
        dataMap.put("bizdate", DateUtils.truncateDate(new Date()));

        // Runs last, so a subclass can override any value set above, including billno.
        this.replaceBillProperty(dataMap);

        return dataMap;
    }

    /**
     * 清除系统属性
     * @param json
     * @return
     */
    protected Map<String, Object> clearBaseProperty(String json) {
        // Accepts either a wrapper holding a data object or the bill object at the top level; the
        // casts require the parser to produce LinkedHashMap instances.
        Map<String, Object> wrapper = SerializationUtils.fromJsonString(json, Map.class);

        LinkedHashMap<String, Object> dataMap1 = (LinkedHashMap<String, Object>) wrapper.get("data");
        if (dataMap1 == null) {
            dataMap1 = (LinkedHashMap<String, Object>) (Object) wrapper;
        }

        this.removeProperty(dataMap1);

        return dataMap1;
    }

    /**
     * 清除无用数据
     * @param dataMap
     */
    protected void removeProperty(LinkedHashMap<String, Object> dataMap) {

        // Walks the map with its iterator so entries can be removed during iteration, and recurses
        // into each element of a list.
        try {
            Set<Map.Entry<String, Object>> es = dataMap.entrySet();
            Iterator<Map.Entry<String, Object>> iterator = es.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof List) {
                    ArrayList<Object> arrays = (ArrayList<Object>) value;
                    // Lists whose key contains billhead_lk or _attachments are dropped whole.
                    // Every other list is treated as entry rows, and each element must be a
                    // LinkedHashMap.
                    if (StringUtils.contains(key, "billhead_lk") || StringUtils.contains(key, "_attachments")) {
                        // 删除单据关联表单的关联属性
                        iterator.remove();
                    } else {
                        Iterator arrayIterator = arrays.iterator();

                        while (arrayIterator.hasNext()) {
                            Object object = arrayIterator.next();

                            this.removeProperty((LinkedHashMap<String, Object>) object);
                        }
                    }

                } else if (value instanceof Map) {
                    // 删除单据人员组别信息，此信息后台无法获取
                    if (StringUtils.contains(key, "creator")
                            || StringUtils.contains(key, "modifier")
                            || StringUtils.contains(key, "auditor")) {
                        iterator.remove();
                    } else {
                        Map<String, Object> basedata = (Map<String, Object>) value;
                        // Only maps that carry a number key are reduced; other nested maps are
                        // kept as they are.
                        if (basedata.containsKey("number")) {
                            this.clearProperty(basedata);
                        }
                    }

                } else {
                    // id在单据表头需要删除
                    if ("id".equals(key)) {
                        // Matches id at every nesting level, since the same method also cleans
                        // entry rows.
                        iterator.remove();
                    }

                    // seq在单据表体行需要删除
                    if ("seq".equals(key)) {
                        iterator.remove();
                    }

                    // Matching is by substring, so any key containing these words is dropped, for
                    // example a key that merely contains createtime.
                    if (StringUtils.contains(key, "createtime")
                            || StringUtils.contains(key, "modifytime")
                            || StringUtils.contains(key, "auditdate")) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
            // Any failure, including a cast of a list element that is not a map, is logged and
            // rethrown as a system-error KDException.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Keeps only number in a base-data map; for example, {id, number, name} becomes {number}.
     */
    private void clearProperty(Map<String, Object> basedataMap) {
        Set<Map.Entry<String, Object>> es = basedataMap.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = es.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            if (!"number".equals(key)) {
                iterator.remove();
            }
        }
    }

    /**
     * 清除无用数据
     * @param dataMap
     * @param property
     */
    protected void removeProperty(Map<String, Object> dataMap, String property) {
        // Removes entries whose key contains property at any depth below lists. A list entry is
        // never removed even if its key matches. A map value is removed when its key matches but
        // is not searched inside. Matching is by substring, so property "amount" also removes
        // "localamount".
        Set<Map.Entry<String, Object>> es = dataMap.entrySet();
        Iterator iterator = es.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof List) {
                ArrayList<Object> arrays = (ArrayList<Object>) value;
                Iterator it = arrays.iterator();
                while (it.hasNext()) {
                    Object object = it.next();
                    removeProperty((LinkedHashMap<String, Object>) object, property);
                }
            } else {
                if (StringUtils.contains(key, property)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 清除单据数据
     * @param dataMap
     */
    protected abstract void clearBillProperty(Map<String, Object> dataMap);

    /**
     * Empty hook, called after billno and bizdate are set.
     */
    protected void replaceBillProperty(Map<String, Object> dataMap) {
    }
}
