/* Stand-in for the ERP platform: the edit control of a date-time field; its bounds are kept in its states. */
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
