/* Stand-in for the ERP platform: an open form: its controls by key, its data model, and what it shows the user. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        java.util.Map<Integer, String> buttonNames, String customData);

    /** Runs an operation of the form's entity on the form's data and gives its result. */
    kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey);

    /** The main page of the user's session, which holds the open pages. */
    IFormView getMainView();

    /** Sends what the given page changed to the client at once. */
    void sendFormAction(IFormView view);

    String getPageId();

    /** The entity of the form's data. */
    String getEntityId();

    /** Sends the whole page again to the client. */
    void updateView();

    /** Enables or disables the fields of the given keys on one row of an entry. */
    void setEnable(Boolean enable, int row, String... keys);

    /** A service of the form: its client proxy, the time and user services. */
    <T> T getService(Class<T> type);

    /** Hands data back to the form that opened this one, when this one closes. */
    void returnDataToParent(Object data);

    void close();
}
