/* Stand-in for the ERP platform: base of an EC branch service. The platform calls doExecute(param, lastReturn) when the
 * branch registered through ECGlobalSession runs (see ECGlobalSession: once the registering transaction commits). */
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {
    protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;
}
