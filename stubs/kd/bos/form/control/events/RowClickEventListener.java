/* Stand-in for the ERP platform: hears row clicks of an entry. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
