/*
 * Builds one test bill of a scene test from a JSON file of bill data and gives back the saved bill.
 */
package kd.fi.arapcommon.unittest.builder;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBuilder {

    DynamicObject buildBill(String jsonName);
}
