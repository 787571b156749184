/*
 * Freezes (freeze true) or unfreezes the bills and entries of the given requests.
 */
package kd.fi.arapcommon.api.freeze;

import java.util.List;

import kd.fi.arapcommon.api.param.FreezeParam;

public interface IFreezeService {

	void freeze(List<FreezeParam> params, boolean freeze);
}
