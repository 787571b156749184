/* Stand-in for the ERP platform: the event before a form opens; its source is the form's show parameter. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(FormShowParameter parameter) {
        super(parameter);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }

    private boolean cancel;
    private String cancelMessage;
    private FormShowParameter cancelFormShowParameter;

    /** Keeps the form from opening. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    /** What the user is told instead of the form. */
    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    /** A form shown instead of the cancelled one. */
    public void setCancelFormShowParameter(FormShowParameter parameter) {
        this.cancelFormShowParameter = parameter;
    }
}
