/* Stand-in for the ERP platform: the view of an open report form. */
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
