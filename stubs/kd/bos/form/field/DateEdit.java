/* Stand-in for the ERP platform: the edit control of a date field; its bounds are kept in its states. */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date date) {
        getStates().put("minDate", date);
    }

    public void setMaxDate(Date date) {
        getStates().put("maxDate", date);
    }
}
