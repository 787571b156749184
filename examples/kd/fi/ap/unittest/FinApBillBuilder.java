/*
 * Example of the payables app's part: the scene-test builder of payable finance bills. The payables app is not here;
 * this example clears the settled amounts that a bill's data file carries (every field whose key holds "settle"), so
 * each test bill starts unsettled. build(orgNum, jsonName) builds one bill in the given test organization.
 */
package kd.fi.ap.unittest;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.builder.AbstractBuilder;

public class FinApBillBuilder extends AbstractBuilder {
    public FinApBillBuilder(String orgNum) {
        super("ap_finapbill", orgNum);
    }

    public static DynamicObject build(String orgNum, String jsonName) {
        return new FinApBillBuilder(orgNum).buildBill(jsonName);
    }

    @Override
    protected void clearBillProperty(Map<String, Object> dataMap) {
        removeProperty(dataMap, "settle");
    }
}
