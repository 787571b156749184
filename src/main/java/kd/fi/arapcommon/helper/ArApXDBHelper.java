/*
 * Queries bills for the large settlement loads (scheme settlement) as a data set, under the given
 * algo key, one filter and an order.
 */
package kd.fi.arapcommon.helper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApXDBHelper {

    public static DataSet queryDataSet(String entity, String selector, QFilter filter, String orderBy, String algoKey) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selector, filter == null ? null : new QFilter[]{filter}, orderBy);
    }
}
