/*
 * Shared pieces of the business-bill write-offs. NEVER_TRUE_FILTER stands where a write-off has no
 * scope: no bill has id 0, so a query under it finds nothing. It is only ever joined into other
 * filters, never changed itself.
 */
package kd.fi.arapcommon.service.bus;

import kd.bos.orm.query.QFilter;

public class WoffHelper {

    public static final QFilter NEVER_TRUE_FILTER = new QFilter("id", "=", 0L);

    private WoffHelper() {
    }
}
