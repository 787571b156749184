/* Stand-in for the ERP platform: the link tracker's table of an entity's head or entry. */
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;
    private final String entityKey;

    public TableDefine(Long tableId, String entityKey) {
        this.tableId = tableId;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    /** The entry key of the table, or the entity itself for its head. */
    public String getEntityKey() {
        return entityKey;
    }
}
