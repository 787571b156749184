/* Stand-in for the ERP platform: a plug-in of a list (query) web API; it may replace the filter built from the
 * request's data before the query runs. */
package kd.bos.openapi.api.plugin;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface ApiQueryPlugin {
    default QFilter getFilter(QFilter filter, Map<String, Object> reqData) {
        return filter;
    }
}
