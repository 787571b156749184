/* Stand-in for the ERP platform: the description of one entry of an entity: its key. */
package kd.bos.entity;

public class EntryEntityDto {
    private final String key;

    public EntryEntityDto(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
