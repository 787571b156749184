/* Stand-in for the ERP platform: the registered formula functions by name; this host registers none. */
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionManage {
    private final Map<String, BOSUDFunction> funcMap = new LinkedHashMap<>();

    public static FunctionManage get(FunctionTypes types) {
        return new FunctionManage();
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
