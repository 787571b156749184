/* Stand-in for the ERP platform: the grid of a report form; its rows are the form model's entry of the grid's key,
 * and it passes hyperlink clicks to its listeners like an entry grid. */
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {
    public IReportListModel getReportModel() {
        return row -> getView().getModel().getEntryRowEntity(getKey(), row);
    }
}
