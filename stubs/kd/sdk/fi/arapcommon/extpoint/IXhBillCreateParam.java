/* Stand-in for the ERP platform: extension point that builds the invoice-cloud create request of a bill as a map. */
package kd.sdk.fi.arapcommon.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IXhBillCreateParam {
    Map<String, Object> getXHBillCreateParamMap(DynamicObject bill, String entityName, String operationKey);
}
