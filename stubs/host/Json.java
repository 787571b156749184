/* Stand-in for the ERP platform: turns what a job returns, and the store, into plain JSON for the runner to print. */
package host;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Registers one serializer that writes what plain returns. A decimal loses trailing zeros and
 * exponent form (1.500 gives 1.5, 1E+2 gives 100); a result becomes a summary map; a data set
 * becomes its rows, read from a copy; a data object becomes a map whose references are their keys.
 * write sets fastjson's global date format on each call.
 */
public final class Json {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, new Plain());
        CONFIG.put(OperationResult.class, new Plain());
        CONFIG.put(BigDecimal.class, new Plain());
        CONFIG.put(host.algo.MemDataSet.class, new Plain());
    }

    private Json() {
    }

    /** Writes data objects as their values (a reference as its key), operation results as a summary, data sets as rows. */
    private static final class Plain implements ObjectSerializer {
        @Override
        public void write(JSONSerializer out, Object o, Object name, Type type, int features) throws IOException {
            Object p = plain(o);
            if (p instanceof BigDecimal) {
                out.getWriter().write(((BigDecimal) p).toPlainString());
            } else {
                out.write(p);
            }
        }
    }

    private static Object plain(Object o) {
        if (o instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) o).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (o instanceof OperationResult) {
            OperationResult r = (OperationResult) o;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", r.isSuccess());
            m.put("successPkIds", r.getSuccessPkIds());
            m.put("message", r.getMessage());
            List<Object> errors = new ArrayList<>();
            for (IOperateInfo e : r.getAllErrorOrValidateInfo()) {
                Map<String, Object> em = new LinkedHashMap<>();
                em.put("pk", e.getPkValue());
                em.put("message", e.getMessage());
                errors.add(em);
            }
            m.put("errors", errors);
            return m;
        }
        if (o instanceof kd.bos.algo.DataSet) {
            // a data set as its rows not yet read (read from a copy, so it stays as it is)
            List<Object> rows = new ArrayList<>();
            kd.bos.algo.DataSet ds = ((kd.bos.algo.DataSet) o).copy();
            String[] names = ds.getRowMeta().getFieldNames();
            for (kd.bos.algo.Row row : ds) {
                Map<String, Object> r = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    r.put(names[i], row.get(i));
                }
                rows.add(r);
            }
            return rows;
        }
        DynamicObject d = (DynamicObject) o;
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : d.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                m.put(e.getKey(), new ArrayList<>((DynamicObjectCollection) v));
            } else if (v instanceof DynamicObject) {
                m.put(e.getKey(), ((DynamicObject) v).getPkValue());
            } else if (v instanceof ILocaleString) {
                m.put(e.getKey(), ((ILocaleString) v).getLocaleValue());
            } else {
                m.put(e.getKey(), v);
            }
        }
        return m;
    }

    public static String write(Object o, boolean pretty) {
        JSON.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        return pretty
            ? JSON.toJSONString(o, CONFIG, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.PrettyFormat)
            : JSON.toJSONString(o, CONFIG, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Plain JSON of any value, read back with its key order kept. */
    public static Object tree(Object o) {
        return JSON.parse(write(o, false), Feature.OrderedField);
    }
}
