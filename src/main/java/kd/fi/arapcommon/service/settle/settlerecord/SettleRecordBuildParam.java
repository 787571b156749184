/*
 * What a settle record builder is set up with: the scheme and the settle type (see SettleTypeEnum).
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettleRecordBuildParam {
    private final SettleSchemeVO scheme;
    private final String settleType;

    public SettleRecordBuildParam(SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        this.settleType = settleType;
    }

    public SettleSchemeVO getScheme() {
        return scheme;
    }

    public String getSettleType() {
        return settleType;
    }
}
