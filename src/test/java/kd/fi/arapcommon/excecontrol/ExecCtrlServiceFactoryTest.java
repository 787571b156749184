/*
 * Asks the factory for the controller class that an execution-control record names. The record is
 * looked up either by its number or passed as a loaded record.
 */
package kd.fi.arapcommon.excecontrol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ExecCtrlServiceFactoryTest {
    /**
     * Wraps the single argument in a JSON array, so either a quoted number or a record object can
     * be passed.
     */
    private static Object service(String arg) {
        JSONObject s = Scenarios.load("exec-ctrl-service-factory.json");
        s.getJSONObject("run").put("args", JSON.parseArray("[" + arg + "]"));
        return Runner.run(s).get("result");
    }

    @Test
    public void makesTheControllerAnEnabledRecordNames() {
        assertEquals("kd.fi.ap.excecontrol.AllowAllCtrlService", Scenarios.run("exec-ctrl-service-factory.json").get("result"));
    }

    @Test
    public void givesNoControllerForDisabledMissingOrWrongRecordsButTheRecordItselfIsNotCheckedForEnable() {
        // EC02, EC03, EC04 and the unknown EC99 all give null.
        assertEquals(null, service("'EC02'"));
        assertEquals(null, service("'EC03'"));
        assertEquals(null, service("'EC04'"));
        assertEquals(null, service("'EC99'"));
        // A record passed directly yields the class it names, without the enabled check applied to
        // lookups.
        assertEquals("kd.fi.ap.excecontrol.AllowAllCtrlService", service("{'entity':'arap_execcontrol','ids':[2]}"));
    }
}
