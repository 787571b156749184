/* Stand-in for the ERP platform: told before the lookup list of a base-data field opens. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
