/* Stand-in for the ERP platform: the view of an open report form (run kind "report"). Besides a form's view it takes the
 * rows the report query gave: they go into the form model's entry of the report grid's key, each report plug-in is
 * told of them (processRowData) before they are shown, and the report list control reads them from there. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends View implements IReportView {
    public ReportView(FormShowParameter parameter, AbstractFormDataModel model, Map<String, Object> layout) {
        super(parameter, model, layout);
    }

    /** run.rows: the rows of the grid run.grid (default "reportlistap"). */
    public void query(JSONObject run) {
        String grid = run.getString("grid") == null ? "reportlistap" : run.getString("grid");
        JSONArray rows = run.getJSONArray("rows");
        Set<String> fields = new LinkedHashSet<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            fields.addAll(rows.getJSONObject(i).keySet());
        }
        TableValueSetter values = new TableValueSetter(fields.toArray(new String[0]));
        for (int i = 0; rows != null && i < rows.size(); i++) {
            List<Object> row = new ArrayList<>();
            for (String f : fields) {
                row.add(rows.getJSONObject(i).get(f));
            }
            values.addRow(row.toArray());
        }
        getModel().beginInit();
        getModel().deleteEntryData(grid);
        getModel().batchCreateNewEntryRow(grid, values);
        getModel().endInit();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).processRowData(grid, getModel().getEntryEntity(grid), new ReportQueryParam());
            }
        }
    }
}
