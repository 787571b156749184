/* Stand-in for the ERP platform: entity types of the run. */
package kd.bos.servicehelper;

import host.Meta;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    /** The type of an entity the run knows (declared or holding data); an unknown one raises an error. */
    public static MainEntityType getDataEntityType(String entity) {
        if (!Meta.known(entity)) {
            throw new kd.bos.exception.KDException("entity " + entity + " does not exist");
        }
        return Meta.type(entity);
    }
}
