/* Stand-in for the ERP platform: told before the lookup list of a field in a filter grid opens. */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
