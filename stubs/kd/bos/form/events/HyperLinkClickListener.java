/* Stand-in for the ERP platform: hears hyperlink clicks of an entry. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
