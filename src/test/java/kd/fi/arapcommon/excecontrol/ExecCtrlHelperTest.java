/*
 * Calls the execution-control helper's methods by name through the scenario runner. The methods
 * cover running a record's controller on the bills that match its data filter, reading the
 * filter's selector fields, and finding records by entity, operation and level.
 */
package kd.fi.arapcommon.excecontrol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

public class ExecCtrlHelperTest {
    /**
     * Loads a fresh scenario, swaps in the method name and the arguments parsed as JSON, and
     * returns only the result.
     */
    private static Object call(String method, String args) {
        JSONObject s = Scenarios.load("exec-ctrl-helper.json");
        s.getJSONObject("run").put("method", method);
        s.getJSONObject("run").put("args", JSON.parseArray(args));
        return Runner.run(s).get("result");
    }

    @Test
    public void runsTheControllerOnTheBillsThatMatchItsDataFilter() {
        assertEquals(Boolean.TRUE, Scenarios.run("exec-ctrl-helper.json").get("result"));
    }

    @Test
    public void defaultWhenNoBillMatchesOrNoRecordAndLookupByOperationPoint() {
        String record = "{'$entity':'arap_execcontrol','$id':1}";
        // bill 12 has recamount 80, below the filter's 100: the controller is not run
        assertEquals(Boolean.FALSE, call("execCustomizeCtrlService", "[" + record + ",false,{'$entity':'ar_finarbill','$ids':[12]}]"));
        // A null record also gives false.
        assertEquals(Boolean.FALSE, call("execCustomizeCtrlService", "[null,false,{'$entity':'ar_finarbill','$ids':[11]}]"));
        // The selectors are the fields the record's filter reads, here only recamount.
        assertEquals("[\"recamount\"]", JSON.toJSONString(call("getExecControlSelectors", "[" + record + "]")));

        // Exactly one record matches ar_finarbill, audit and error. A shortened operation key or
        // another level finds none, so each key must match in full.
        assertEquals(1, ((JSONArray) call("getExecControl", "['ar_finarbill','audit','error']")).size());
        assertEquals(0, ((JSONArray) call("getExecControl", "['ar_finarbill','aud','error']")).size());
        assertEquals(0, ((JSONArray) call("getExecControl", "['ar_finarbill','audit','warn']")).size());
    }
}
