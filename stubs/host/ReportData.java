/* Stand-in for the ERP platform: the supply-chain report query in a run of kind "report" that names a "handle". It
 * calls the handle's callbacks in order on the rows of the source blocks: setupCtx; modifyBlocks on the blocks
 * (run.blocks: entity, cols: report column -> source field); handleBigtableCols on the report columns read from every
 * block (the report's dimension columns: run.columns not of type "amount"); per block handleBlockDataSelectCols, then
 * its rows: the stored objects of its entity passing the context's fixed filters and the block's own, each read column
 * taken from its mapped field, else the same-named field ("entitykey": the block's entity); the blocks' rows put
 * together go through the transforms of transFormAfterUnion, are summed over the shown amount columns (run.columns
 * of type "amount") per value of the dimension columns they hold (with "entitykey" when the context shows the block
 * entity), go through the transforms of transFormAfterGroup and of transformResult, and buildShowColumn gives the
 * shown columns. run.params: parameter class -> its value. The result: shown columns, fields and rows. */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import host.algo.MemDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public final class ReportData {
    private ReportData() {
    }

    public static Object run(JSONObject run) throws Exception {
        IReportDataHandle handle = Settings.instance(run.getString("handle"), IReportDataHandle.class);
        ReportDataCtx ctx = new ReportDataCtx();
        JSONObject params = run.getJSONObject("params");
        for (String cls : params == null ? new LinkedHashSet<String>() : params.keySet()) {
            ctx.putParam(cls, TypeUtils.castToJavaBean(params.get(cls), Class.forName(cls)));
        }
        List<AbstractReportColumn> columns = new ArrayList<>();
        List<String> dims = new ArrayList<>();
        Set<String> amounts = new LinkedHashSet<>();
        for (Object o : run.getJSONArray("columns")) {
            JSONObject c = (JSONObject) o;
            ReportColumn col = new ReportColumn();
            col.setFieldKey(c.getString("key"));
            col.setFieldType(c.getString("type"));
            columns.add(col);
            (("amount".equals(col.getFieldType())) ? amounts : dims).add(col.getFieldKey());
        }
        ctx.setShowQtyCols(amounts);
        handle.setupCtx(ctx);
        List<SrcBlockConf> blocks = new ArrayList<>();
        for (Object o : run.getJSONArray("blocks")) {
            JSONObject b = (JSONObject) o;
            SrcBlockConf block = new SrcBlockConf(b.getString("entity"));
            JSONObject cols = b.getJSONObject("cols");
            for (String k : cols == null ? new LinkedHashSet<String>() : cols.keySet()) {
                block.getRepoColFullSrcColMap().put(k, cols.getString(k));
            }
            blocks.add(block);
        }
        handle.modifyBlocks(blocks, ctx);
        Set<String> repoCols = new LinkedHashSet<>(dims);
        handle.handleBigtableCols(repoCols, ctx);
        List<String> names = new ArrayList<>(repoCols);
        List<RowX> union = new ArrayList<>();
        for (SrcBlockConf block : blocks) {
            handle.handleBlockDataSelectCols(new LinkedHashSet<>(repoCols), block, ctx);
            List<QFilter> filters = new ArrayList<>(ctx.getFixedFs() == null ? new ArrayList<>() : ctx.getFixedFs());
            filters.addAll(block.getDataFs());
            for (DynamicObject o : Query.find(block.getSrcEntity(), filters.toArray(new QFilter[0]))) {
                Object[] values = new Object[names.size()];
                for (int i = 0; i < values.length; i++) {
                    String src = block.getRepoColFullSrcColMap().get(names.get(i));
                    if (src == null && "entitykey".equals(names.get(i))) {
                        values[i] = block.getSrcEntity();
                        continue;
                    }
                    src = src == null ? names.get(i) : src;
                    values[i] = o.containsProperty(src) ? Paths.value(new Paths.Ctx(o, null, null), src) : null;
                }
                union.add(new RowX(values));
            }
        }
        DataSetX data = new DataSetX(meta(names), union);
        List<IDataXTransform> afterUnion = new ArrayList<>();
        handle.transFormAfterUnion(afterUnion, ctx);
        for (IDataXTransform t : afterUnion) {
            data = t.doTransform(data);
        }
        if (ctx.isShowBlockEntity() && !dims.contains("entitykey")) {
            dims.add("entitykey");
        }
        data = group(data, dims, ctx.getShowQtyCols());
        List<IDataXTransform> afterGroup = new ArrayList<>();
        handle.transFormAfterGroup(afterGroup, ctx);
        for (IDataXTransform t : afterGroup) {
            data = t.doTransform(data);
        }
        List<Object[]> rows = new ArrayList<>();
        for (RowX r : data.rows()) {
            Object[] v = new Object[data.getRowMeta().getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(i);
            }
            rows.add(v);
        }
        DataSet result = new MemDataSet(data.getRowMeta(), rows);
        List<IDataTransform> resultTransforms = new ArrayList<>();
        handle.transformResult(resultTransforms, ctx);
        for (IDataTransform t : resultTransforms) {
            result = t.doTransform(result);
        }
        List<Object[]> out = new ArrayList<>();
        for (Row r : result) {
            Object[] v = new Object[result.getRowMeta().getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("columns", shown(handle.buildShowColumn(columns, ctx)));
        res.put("fields", result.getRowMeta().getFieldNames());
        res.put("rows", out);
        return res;
    }

    private static RowMeta meta(List<String> names) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), DataType.AnyType);
        }
        return new RowMeta(fields);
    }

    /** The rows summed over the amount columns per value of the dimension columns the layout holds. */
    private static DataSetX group(DataSetX data, List<String> dims, Set<String> amounts) {
        List<String> names = java.util.Arrays.asList(data.getRowMeta().getFieldNames());
        List<String> keys = new ArrayList<>();
        for (String d : dims) {
            if (names.contains(d)) {
                keys.add(d);
            }
        }
        List<String> sums = new ArrayList<>();
        for (String a : amounts) {
            if (names.contains(a)) {
                sums.add(a);
            }
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (RowX r : data.rows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(Convert.key(r.get(names.indexOf(k))));
            }
            Object[] g = groups.get(key);
            if (g == null) {
                g = new Object[keys.size() + sums.size()];
                for (int i = 0; i < keys.size(); i++) {
                    g[i] = r.get(names.indexOf(keys.get(i)));
                }
                for (int i = 0; i < sums.size(); i++) {
                    g[keys.size() + i] = BigDecimal.ZERO;
                }
                groups.put(key, g);
            }
            for (int i = 0; i < sums.size(); i++) {
                BigDecimal v = Convert.toDecimal(r.get(names.indexOf(sums.get(i))));
                g[keys.size() + i] = ((BigDecimal) g[keys.size() + i]).add(v == null ? BigDecimal.ZERO : v);
            }
        }
        List<String> outNames = new ArrayList<>(keys);
        outNames.addAll(sums);
        List<RowX> rows = new ArrayList<>();
        for (Object[] g : groups.values()) {
            rows.add(new RowX(g));
        }
        return new DataSetX(meta(outNames), rows);
    }

    private static List<Object> shown(List<AbstractReportColumn> columns) {
        List<Object> out = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", c.getFieldKey());
            if (c.getCaption() != null) {
                m.put("caption", c.getCaption().getLocaleValue());
            }
            if (c instanceof ReportColumn && ((ReportColumn) c).isHyperlink()) {
                m.put("hyperlink", true);
            }
            if (c instanceof ReportColumnGroup) {
                m.put("children", shown(((ReportColumnGroup) c).getChildren()));
            }
            out.add(m);
        }
        return out;
    }
}
