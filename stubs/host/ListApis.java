/* Stand-in for the ERP platform: the list (query) web APIs of entities. A request {"data": {field: value or values},
 * "pageNo", "pageSize"} becomes a filter (field in values, or field = value, all of them together); the API's query
 * plug-in (kd.bos.openapi.api.plugin.ApiQueryPlugin) may replace it with its own; the rows of the entity's query with
 * the API's fields come back as {"status": true, "data": {"totalCount", "rows"}}. Web API posts reach it for the paths
 * in settings.listApis: path -> {"entity", "fields", "plugin"}. */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.orm.query.QFilter;

public final class ListApis {
    private ListApis() {
    }

    /** The list API settings of a path, or null. */
    public static JSONObject api(String path) {
        Object apis = Settings.get("listApis");
        return apis instanceof JSONObject ? ((JSONObject) apis).getJSONObject(path) : null;
    }

    public static Map<String, Object> query(String entity, String fields, String plugin, Map<String, Object> request) {
        // the request as the API receives it: parsed JSON
        JSONObject req = (JSONObject) JSON.toJSON(request == null ? new JSONObject() : request);
        QFilter filter = null;
        JSONObject data = req.getJSONObject("data");
        for (String key : data == null ? new java.util.HashSet<String>() : data.keySet()) {
            Object v = data.get(key);
            QFilter one = v instanceof Collection ? new QFilter(key, "in", v) : new QFilter(key, "=", v);
            filter = filter == null ? one : filter.and(one);
        }
        if (plugin != null) {
            filter = Settings.instance(plugin, ApiQueryPlugin.class).getFilter(filter, req);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : Query.query(entity, fields, filter == null ? null : filter.toArray(), null, -1)) {
            rows.add(new LinkedHashMap<>(row.values()));
        }
        int total = rows.size();
        int size = req.getIntValue("pageSize");
        int from = Math.max(req.getIntValue("pageNo") - 1, 0) * size;
        if (size > 0) {
            rows = new ArrayList<>(rows.subList(Math.min(from, total), Math.min(from + size, total)));
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("totalCount", total);
        page.put("rows", rows);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", true);
        reply.put("errorCode", "0");
        reply.put("data", page);
        return reply;
    }
}
