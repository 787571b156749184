/* Stand-in for the ERP platform: one bill of a cross-tenant sync payload. */
package kd.bos.entity.ctbotp;

public class CtExtendedDataEntity {
    private final CtDataEntity ctDataEntity;

    public CtExtendedDataEntity(CtDataEntity ctDataEntity) {
        this.ctDataEntity = ctDataEntity;
    }

    public CtDataEntity getCtDataEntity() {
        return ctDataEntity;
    }
}
