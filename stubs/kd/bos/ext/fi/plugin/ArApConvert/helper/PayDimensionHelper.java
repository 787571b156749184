/* Stand-in for the ERP platform: a bill's custom receipt/payment dimension (the recdimension reference on AR bills,
 * paydimension on the others) and its field mapping, asked of the bd app's RecPayDimensionService. */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PayDimensionHelper {

    public static Long getPayDimensionId(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        String field = entity.startsWith("ar_") ? "recdimension" : "paydimension";
        DynamicObject dim = bill.containsProperty(field) ? bill.getDynamicObject(field) : null;
        return dim == null ? null : dim.getLong("id");
    }

    public static boolean hasPayDimension(DynamicObject bill) {
        Long id = getPayDimensionId(bill);
        return id != null && id != 0L;
    }

    /** The service answers a map holding "matentry" and "prentry": member code -> entity.field path. */
    @SuppressWarnings("unchecked")
    public static DimFieldMappingResult getDimFieldMapping(String entityNumber, Long payDimensionId) {
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "sbd", "RecPayDimensionService",
            "getDimFieldMapping", new Object[] {entityNumber, payDimensionId});
        if (result == null) {
            return null;
        }
        DimFieldMappingResult r = new DimFieldMappingResult();
        r.matEntryMapping = (Map<String, String>) result.get("matentry");
        r.planEntryMapping = (Map<String, String>) result.get("prentry");
        return r;
    }

    /** Joins the two mappings on member code: detail field name -> plan field name (the part after the last dot). */
    public static LinkedHashMap<String, String> buildDimensionMappings(DimFieldMappingResult mapping) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (mapping == null || mapping.getMatEntryMapping() == null || mapping.getPlanEntryMapping() == null) {
            return out;
        }
        for (Map.Entry<String, String> e : mapping.getMatEntryMapping().entrySet()) {
            String plan = mapping.getPlanEntryMapping().get(e.getKey());
            if (e.getValue() != null && plan != null) {
                out.put(e.getValue().substring(e.getValue().lastIndexOf('.') + 1), plan.substring(plan.lastIndexOf('.') + 1));
            }
        }
        return out;
    }

    public static class DimFieldMappingResult {
        private Map<String, String> matEntryMapping;
        private Map<String, String> planEntryMapping;

        public Map<String, String> getMatEntryMapping() {
            return matEntryMapping;
        }

        public Map<String, String> getPlanEntryMapping() {
            return planEntryMapping;
        }
    }
}
