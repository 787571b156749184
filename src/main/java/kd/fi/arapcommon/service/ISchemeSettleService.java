/*
 * Runs a settlement scheme (its org rows and rule rows) and records the run in a settle log.
 */
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public interface ISchemeSettleService {

    void schemeSettle(DynamicObject scheme) throws KDBizException;
}
