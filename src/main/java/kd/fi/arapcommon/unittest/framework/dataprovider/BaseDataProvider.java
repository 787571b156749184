/*
 * Provides the base data that scene tests run on: the three test organizations, by their fixed
 * numbers. getUnInitOrg gives the organization whose payables are not initialized
 * (BU-55555555), getPlanInitOrg the one started with plan settlement (BU-66666666) and
 * getDetailInitOrg the initialized one (BU-77777777). An organization not there yet is created
 * with its number as name, so a test can rely on it existing.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseDataProvider {

    public static final String UN_INIT_ORG = "BU-55555555";
    public static final String PLAN_INIT_ORG = "BU-66666666";
    public static final String DETAIL_INIT_ORG = "BU-77777777";

    public DynamicObject getUnInitOrg() {
        return getOrg(UN_INIT_ORG);
    }

    public DynamicObject getPlanInitOrg() {
        return getOrg(PLAN_INIT_ORG);
    }

    public DynamicObject getDetailInitOrg() {
        return getOrg(DETAIL_INIT_ORG);
    }

    private DynamicObject getOrg(String number) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", number)});
        if (org == null) {
            org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("number", number);
            org.set("name", number);
            SaveServiceHelper.save(new DynamicObject[]{org});
        }
        return org;
    }
}
