/* Stand-in for the ERP platform: shows the outcome of a push on a page: the one target bill, the list of the target
 * bills, or the push's report when nothing was built. */
package kd.bos.form.operate.botp;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Push {
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(args.getTargetEntityNumber());
        parameter.setPkId(result.getTargetBillIds().iterator().next());
        parameter.setStatus(OperationStatus.EDIT);
        view.showForm(parameter);
    }

    public static void showMultiTargetBills(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(args.getTargetEntityNumber());
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getTargetBillIds()));
        view.showForm(parameter);
    }

    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        view.showErrorNotification(result.getMessage());
    }
}
