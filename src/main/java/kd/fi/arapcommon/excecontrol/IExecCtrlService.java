/*
 * A customizable execution controller: the class an arap_execcontrol record names as its plugin.
 * It gets the caller's arguments (usually the bills in question) and gives the caller's answer,
 * of the type the caller expects.
 */
package kd.fi.arapcommon.excecontrol;

public interface IExecCtrlService<T> {

    T execute(Object... param);
}
