/* Stand-in for the ERP platform: told to a cross-tenant sync's save plug-ins before the payload (one data object per
 * target bill) is mapped to target bills; changes made to the payload are mapped. */
package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataEntity;

public class BeforeFieldMappingEventArgs {
    private final List<CtDataEntity> ctDataEntities;

    public BeforeFieldMappingEventArgs(List<CtDataEntity> ctDataEntities) {
        this.ctDataEntities = ctDataEntities;
    }

    public List<CtDataEntity> getCtDataEntities() {
        return ctDataEntities;
    }
}
