/* Stand-in for the ERP platform: hears clicks on the items of a toolbar or menu control. */
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
