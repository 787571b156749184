/* Stand-in for the ERP platform: the view of an open bill list: its selected rows and listed bill form, and what a list
 * page does besides a form (loading mask, operations on the selection, timed notifications). */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();

    void showLoading(LocaleString message);

    void hideLoading();

    /** Runs an operation of the listed bill on the selected rows and gives its result. */
    OperationResult invokeOperation(String operationKey);

    void showSuccessNotification(String message, int milliseconds);
}
