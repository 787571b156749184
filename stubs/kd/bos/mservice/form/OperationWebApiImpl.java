/* Stand-in for the ERP platform: the web API that runs a form operation on a bill given as data. The request's "data"
 * is the bill as a map: a list is an entry's rows, a map a reference (to the entity the field declares, else the
 * entity named like the field) found by its id or number (an unknown one stays a bare object with that number). The
 * operation runs as executeOperate does; the reply holds success and, as data, the operation result. */
package kd.bos.mservice.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationWebApiImpl {
    @SuppressWarnings("unchecked")
    public Map<String, Object> executeOperation(String formId, String opKey, Map<String, Object> req) {
        DynamicObject bill = fill(new DynamicObject(Meta.type(formId)), (Map<String, Object>) req.get("data"));
        OperationResult result = Operations.run(opKey, formId, new DynamicObject[] {bill}, OperateOption.create(), new OperationResult());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", result.isSuccess());
        reply.put("data", result);
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fill(DynamicObject o, Map<String, Object> values) {
        DynamicObjectType t = o.getDynamicObjectType();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<Object>) v) {
                    rows.add(fill(new DynamicObject(rows.getDynamicObjectType()), (Map<String, Object>) row));
                }
            } else if (v instanceof Map) {
                String entity = t.getProperty(e.getKey()) instanceof BasedataProp ? ((BasedataProp) t.getProperty(e.getKey())).getBaseEntityId() : e.getKey();
                o.set(e.getKey(), reference(entity, (Map<String, Object>) v));
            } else {
                o.set(e.getKey(), v);
            }
        }
        return o;
    }

    private static DynamicObject reference(String entity, Map<String, Object> ref) {
        QFilter filter = ref.get("id") != null ? new QFilter("id", "=", ref.get("id")) : new QFilter("number", "=", ref.get("number"));
        DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, "id,number", new QFilter[] {filter});
        if (found == null) {
            found = new DynamicObject(Meta.type(entity));
            found.set("number", ref.get("number"));
        }
        return found;
    }
}
