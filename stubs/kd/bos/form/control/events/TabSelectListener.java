/* Stand-in for the ERP platform: hears tab page selections. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
