package kd.fi.arapcommon.service.freeze;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Plays the bd app's RecPayDimensionService (settings.services "sbd.RecPayDimensionService"): every payment dimension
 * has one member field, "dimval", on the core bills' pay entries, the payable plan rows and the pay bill entries.
 */
public class RecPayDimensionFields {
    public Map<String, LinkedHashSet<String>> getRecPayDimensionFields(String entityNumber, Long dimensionId) {
        Map<String, LinkedHashSet<String>> fields = new HashMap<>();
        for (String entry : Arrays.asList("purbillentry_pay", "payentry", "billentry_pay", "planentity", "entry")) {
            fields.put(entry, new LinkedHashSet<>(Arrays.asList(entry + ".dimval")));
        }
        return fields;
    }
}
