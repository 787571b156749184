/* Stand-in for the ERP platform: the entry that records a bill's links to its source rows. */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
    public LinkEntryProp(String name) {
        super(name);
    }
}
