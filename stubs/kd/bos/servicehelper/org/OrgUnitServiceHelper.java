/* Stand-in for the ERP platform: the org tree. The root org is the run's settings.rootOrgId (0 when not set). Business
 * relations between orgs are the run's settings.orgRelations: a list of {"org", "number", "orgs": [related org ids]}, with
 * the view types "from", "to" and "direct" it runs along (one not named: any). */
package kd.bos.servicehelper.org;

import host.Convert;
import host.Settings;

public class OrgUnitServiceHelper {
    /** The orgs related to the param's org by the relation type of its number. */
    public static java.util.List<Long> getBizRelationOrgIds(kd.bos.org.model.OrgRelationParam param) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        Object all = Settings.get("orgRelations");
        for (Object o : all instanceof java.util.List ? (java.util.List<?>) all : java.util.Collections.emptyList()) {
            java.util.Map<?, ?> r = (java.util.Map<?, ?>) o;
            if (Convert.toLong(r.get("org")) == param.getOrgId() && String.valueOf(r.get("number")).equals(param.getNumber())
                && r.get("orgs") instanceof java.util.List && viewType(r.get("from"), param.getFromViewType())
                && viewType(r.get("to"), param.getToViewType()) && viewType(r.get("direct"), param.getDirectViewType())) {
                for (Object id : (java.util.List<?>) r.get("orgs")) {
                    ids.add(Convert.toLong(id));
                }
            }
        }
        return ids;
    }

    /** A relation that names a view type holds only for that view type. */
    private static boolean viewType(Object named, String asked) {
        return named == null || String.valueOf(named).equals(asked);
    }

    public static long getRootOrgId() {
        Long id = Convert.toLong(Settings.get("rootOrgId"));
        return id == null ? 0L : id;
    }
}
