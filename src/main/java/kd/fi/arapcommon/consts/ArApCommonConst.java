/*
 * Holds a single shared string constant, the key isfromapi.
 */
package kd.fi.arapcommon.consts;

public class ArApCommonConst {


    public static final String CT_IS_FROM_API = "isfromapi";

}
