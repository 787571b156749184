/*
 * Database routes of the raw SQL this module runs: the receivable, payable, finance common, base data
 * and workflow databases.
 */
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute AR = DBRoute.of("ar");
    public static final DBRoute AP = DBRoute.of("ap");
    public static final DBRoute FI = DBRoute.of("fi");
    public static final DBRoute BASEDATA = DBRoute.of("basedata");
    public static final DBRoute WF = DBRoute.of("wf");
}
