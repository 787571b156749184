/*
 * Asks the cal service's CalChargeOffService.validateWriteOffRecord about source write-off records
 * and turns a non-empty reply into a KDBizException. Null or empty ID sets skip the call.
 */
package kd.fi.arapcommon.helper;

import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

public class ArapVerifyHelper {

    protected final static Log logger = LogFactory.getLog(ArapVerifyHelper.class);

    public static void check(Set<Long> srcWriteOffRecordIds) {
        logger.info("srcWriteOffRecordIds:{}", srcWriteOffRecordIds);
        if (srcWriteOffRecordIds == null || srcWriteOffRecordIds.isEmpty()) {
            return;
        }
        String result = null;
        try {
            result = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalChargeOffService",
                    "validateWriteOffRecord", new Object[]{srcWriteOffRecordIds});
        } catch (Exception e) {
            // A failure of the remote call is only logged. result stays null, so no exception
            // reaches the caller in that case.
            logger.error("validateWriteOffRecord error", e);
        }
        if (StringUtils.isNotEmpty(result)) {
            logger.error("result:{},srcWriteOffRecordIds:{}", result, srcWriteOffRecordIds);
            throw new KDBizException(result);
        }
    }

}
