/* Stand-in for the ERP platform: the base data a field of a cross-tenant sync payload refers to (its id and number). */
package kd.bos.entity.ctbotp;

public class CtDataBaseDataValue {
    private String id;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
