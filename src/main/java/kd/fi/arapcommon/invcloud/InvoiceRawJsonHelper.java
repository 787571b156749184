/*
 * Parses the response body once into a lookup from serialNo to item text, then walks the VO list
 * once. InvoiceVOs with no matching item are left untouched. Any exception is caught and logged,
 * so a VO processed before a failure keeps the value already set on it.
 */
package kd.fi.arapcommon.invcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/**
 * 票信通接口返回JSON的解析工具类。
 * <p>
 * 从接口返回的 JSON 响应体中解析出 serialNo -&gt; 原始JSON 字符串的映射，
 * 填充到 {@link InvoiceVO#getExtFields()} 中，key 为 {@link #RAW_JSON_KEY}。
 * <p>
 * 此类只做"透传"，不做任何业务翻译。
 */
public class InvoiceRawJsonHelper {

    private static final Log log = LogFactory.getLog(InvoiceRawJsonHelper.class);

    /**
     * {@link InvoiceVO#getExtFields()} 中存放原始JSON的约定 key。
     */
    public static final String RAW_JSON_KEY = "__rawJson__";

    private InvoiceRawJsonHelper() {
    }

    /**
     * 将接口返回JSON中每条 data[] 的JSON字符串，按 serialNo 挂载到对应的 InvoiceVO 上。
     *
     * @param invoiceVOs InvoiceVO 列表
     * @param apiReturnJson 接口返回的完整响应体字符串
     */
    public static void fillRawJson(List<InvoiceVO> invoiceVOs, String apiReturnJson) {
        // A null or empty list, or a null body, returns without parsing.
        if (invoiceVOs == null || invoiceVOs.isEmpty() || apiReturnJson == null) {
            return;
        }
        try {
            // A body that is not a JSON object, or that has no data array, ends the call without
            // changing any VO. A non-object body fails here or on the next line and is caught
            // below.
            JSONObject root = JSON.parseObject(apiReturnJson);
            JSONArray dataArray = root.getJSONArray("data");
            if (dataArray == null || dataArray.isEmpty()) {
                return;
            }
            // serialNo -> 原始JSON字符串
            Map<String, String> serialNoToRawJson = new HashMap<>(dataArray.size());
            for (int i = 0; i < dataArray.size(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                String serialNo = item.getString("serialNo");
                // Items without a serialNo are dropped. If two items share a serialNo, the later
                // one replaces the earlier; for two items with serialNo A, the second item's text
                // is kept.
                if (serialNo != null) {
                    // The stored text is re-serialised from the parsed item, not cut from the
                    // original body.
                    serialNoToRawJson.put(serialNo, item.toJSONString());
                }
            }
            for (InvoiceVO vo : invoiceVOs) {
                // A VO whose serialNo is null finds nothing here, because null serial numbers were
                // never put into the map.
                String rawJson = serialNoToRawJson.get(vo.getSerialNo());
                if (rawJson == null) {
                    continue;
                }
                Map<String, Object> extFields = vo.getExtFields();
                // The ext-field map is created only when absent. Existing entries are kept, and
                // only RAW_JSON_KEY is overwritten.
                if (extFields == null) {
                    extFields = new HashMap<>(4);
                    vo.setExtFields(extFields);
                }
                extFields.put(RAW_JSON_KEY, rawJson);
            }
        } catch (Exception e) {
            // 解析失败不阻断业务，仅记录日志
            log.warn("InvoiceRawJsonHelper.fillRawJson failed, will fallback to VO serialization. " + e.getMessage());
        }
    }
}
