/* Stand-in for the ERP platform: the report query's part in a run of kind "report" that names a "function": it runs
 * that data transform function of a report over the given rows, as the report query runs it over its data set.
 * run: function (class), fields (column names, in order), rows (arrays of values), params (parameter class -> its
 * value, the report's parameters by class name), showQtyCols. A map function maps each row; a group-reduce function
 * reduces all rows as one group. The result is the output columns and rows. */
package host;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;

public final class ReportFunctions {
    private ReportFunctions() {
    }

    public static Object run(JSONObject run) throws Exception {
        JSONArray names = run.getJSONArray("fields");
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.getString(i), DataType.AnyType);
        }
        RowMeta meta = new RowMeta(fields);
        ReportDataCtx ctx = new ReportDataCtx();
        JSONObject params = run.getJSONObject("params");
        for (String cls : params == null ? new LinkedHashSet<String>() : params.keySet()) {
            ctx.putParam(cls, TypeUtils.castToJavaBean(params.get(cls), Class.forName(cls)));
        }
        JSONArray cols = run.getJSONArray("showQtyCols");
        ctx.setShowQtyCols(cols == null ? new LinkedHashSet<>() : new LinkedHashSet<>(cols.toJavaList(String.class)));
        List<RowX> rows = new ArrayList<>();
        JSONArray in = run.getJSONArray("rows");
        for (int i = 0; in != null && i < in.size(); i++) {
            rows.add(new RowX(in.getJSONArray(i).toArray()));
        }
        Class<?> c = Class.forName(run.getString("function"));
        Object f;
        try {
            Constructor<?> k = c.getConstructor(RowMeta.class, ReportDataCtx.class);
            f = k.newInstance(meta, ctx);
        } catch (NoSuchMethodException e) {
            f = c.getConstructor(RowMeta.class).newInstance(meta);
        }
        List<RowX> out = new ArrayList<>();
        RowMeta outMeta;
        if (f instanceof MapFunction) {
            for (RowX row : rows) {
                out.add(((MapFunction) f).map(row));
            }
            outMeta = ((MapFunction) f).getResultRowMeta();
        } else {
            ((GroupReduceFunction) f).reduce(rows, out::add);
            outMeta = ((GroupReduceFunction) f).getResultRowMeta();
        }
        List<Object[]> values = new ArrayList<>();
        for (RowX row : out) {
            Object[] v = new Object[outMeta.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(i);
            }
            values.add(v);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("fields", outMeta.getFieldNames());
        result.put("rows", values);
        return result;
    }
}
