/* Stand-in for the ERP platform: the data mutex (network control) service. The locks other sessions hold during a run
 * are those the scenario gives in settings.dataLocks ([{"entity", "id", "op", "group"}, ...]; group defaults to
 * "default_netctrl"); getLockInfo gives those held on the asked objects. Locks this run requires are held in-process
 * until released: a lock is one object of one entity, refused while another session or operation holds it. */
package kd.bos.mutex;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Settings;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;

public class DataMutex implements Closeable {
    public static DataMutex create() {
        return new DataMutex();
    }

    public List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> infos) {
        List<MutexLockDataInfo> out = new ArrayList<>();
        Object locks = Settings.get("dataLocks");
        if (!(locks instanceof JSONArray)) {
            return out;
        }
        for (Object l : (JSONArray) locks) {
            JSONObject lock = (JSONObject) l;
            String group = lock.getString("group") == null ? "default_netctrl" : lock.getString("group");
            for (MutexBaseInfo info : infos) {
                if (info.getDataObjId().equals(lock.getString("id")) && info.getEntityNumber().equals(lock.getString("entity"))
                        && info.getGroupId().equals(group)) {
                    out.add(new MutexLockDataInfo(info.getDataObjId(), info.getEntityNumber(), group, lock.getString("op")));
                }
            }
        }
        return out;
    }

    private static Map<String, String> held() {
        return Settings.state("DataMutex", LinkedHashMap::new);
    }

    private static boolean heldElsewhere(String dataObjId, String entityKey) {
        Object locks = Settings.get("dataLocks");
        if (locks instanceof JSONArray) {
            for (Object l : (JSONArray) locks) {
                JSONObject lock = (JSONObject) l;
                if (dataObjId.equals(lock.getString("id")) && entityKey.equals(lock.getString("entity"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey) {
        synchronized (DataMutex.class) {
            return !heldElsewhere(dataObjId, entityKey) && held().putIfAbsent(entityKey + ":" + dataObjId, operationKey) == null;
        }
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        synchronized (DataMutex.class) {
            return held().remove(entityKey + ":" + dataObjId) != null;
        }
    }

    /** Each map holds dataObjId, groupId, entityKey and operationKey; the answer is per dataObjId. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            out.put((String) p.get("dataObjId"), require((String) p.get("dataObjId"), (String) p.get("groupId"),
                (String) p.get("entityKey"), (String) p.get("operationKey")));
        }
        return out;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            out.put((String) p.get("dataObjId"), release((String) p.get("dataObjId"), (String) p.get("entityKey"), (String) p.get("operationKey")));
        }
        return out;
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
