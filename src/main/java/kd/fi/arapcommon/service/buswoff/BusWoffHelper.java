/*
 * Settings of the business bill write-off. A parameter form's write-off condition that the user
 * has not set yet starts from its default, which the system config keeps under the condition
 * field's own key; null when none is configured.
 */
package kd.fi.arapcommon.service.buswoff;

import kd.fi.arapcommon.util.StdConfig;

public class BusWoffHelper {

    public static String getDefaultConditionValue(String conditionValKey) {
        return StdConfig.get(conditionValKey);
    }
}
