/*
 * Reads string parameters of the expense app's standard configuration (er_stdconfig, rows of key
 * and value), such as invoicecloud.invoicecloudxh, the switch that sends invoices to the invoice
 * cloud. It works like StdConfig: values are cached in ConfigCache under the table's name, and a
 * key with no row or an empty value is cached as "NULL" and read back as null without another
 * query.
 */
package kd.fi.arapcommon.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class ErStdConfig {

    private static final String REGION = "er_stdconfig";

    public static String get(String key) {
        String value = ConfigCache.get(REGION, key, String.class);
        if (StringUtils.equalsIgnoreCase(value, "NULL")) {
            return null;
        }
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        DynamicObject dy = QueryServiceHelper.queryOne(REGION, "value", new QFilter[]{new QFilter("key", "=", key)});
        value = dy == null ? null : dy.getString("value");
        ConfigCache.put(REGION, key, EmptyUtils.isNotEmpty(value) ? value : "NULL");
        return EmptyUtils.isNotEmpty(value) ? value : null;
    }
}
