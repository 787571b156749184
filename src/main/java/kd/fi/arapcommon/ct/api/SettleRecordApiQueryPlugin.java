/*
 * Adjusts the query filter of a settlement-record open-API query. If the request's data map
 * carries a non-empty "srcsettlerecordid" array, it returns a new filter on those ids; otherwise
 * it returns the incoming filter unchanged.
 */
package kd.fi.arapcommon.ct.api;

import com.alibaba.fastjson.JSONArray;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class SettleRecordApiQueryPlugin implements ApiQueryPlugin {

    public SettleRecordApiQueryPlugin() {
    }

    public QFilter getFilter(QFilter filter, Map<String, Object> reqData){
        Map<String, Object> data = (Map<String,Object>) reqData.get("data");
        Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            // A match replaces the incoming filter entirely. Each array element goes through
            // toString and Long.valueOf, so ["12","34"] becomes "srcsettlerecordid in {12, 34}",
            // and a non-numeric element throws NumberFormatException.
            if(StringUtils.equals("srcsettlerecordid", entry.getKey()) && !ObjectUtils.isEmpty(entry.getValue())){
                Set<Long> srcsettlerecordids = new HashSet<>();
                JSONArray entryDatas = (JSONArray) entry.getValue();
                for(Object entryData : entryDatas){
                    srcsettlerecordids.add(Long.valueOf(entryData.toString()));
                }
                return new QFilter("srcsettlerecordid", QCP.in, srcsettlerecordids);
            }
        }
        return filter;
    }


}
