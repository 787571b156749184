/*
 * JSON text conversion for values sent between tenants: cross-tenant API parameters are posted as
 * JSON text (objToJson) and read back into their value classes on the other side (jsonToObj).
 * Map keys that are not strings, such as the Long bill ids of CtUpdateSrcBillParam, are written
 * as strings so the text stays valid JSON; reading converts them back to the declared key type.
 */
package kd.fi.arapcommon.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtils {

    public static String objToJson(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.WriteNonStringKeyAsString);
    }

    /**
     * Null or blank text gives null.
     */
    public static <T> T jsonToObj(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}
