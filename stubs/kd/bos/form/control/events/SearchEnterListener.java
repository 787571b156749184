/* Stand-in for the ERP platform: hears the texts entered in a search box. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
