/*
 * Builds settlement records for the settle helpers. buildSettleRecord matches rows of the same
 * org and currency through OrdinalSettleRecordBuilder, or RPAOrdinalSettleRecordBuilder for an RPA
 * scheme (candidates limited to rows sharing a match dimension); buildDiffCurrencySettleRecord matches rows
 * of the same org whatever their currencies and settles them by local-currency amount through
 * DiffCurrencySettleRecordBuilder. Both spend the rows' unsettled amounts in place and return one
 * record per main row that found a match.
 */
package kd.fi.arapcommon.service.settle;

import java.util.List;

import kd.fi.arapcommon.service.settle.settlerecord.DiffCurrencySettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.ISettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.OrdinalSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.RPAOrdinalSettleRecordBuilder;
import kd.fi.arapcommon.service.settle.settlerecord.SettleRecordBuildParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettleRecordManager {

    public static List<SettleRecordVO> buildSettleRecord(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        ISettleRecordBuilder builder = scheme.isRpaSchemeSettle() ? new RPAOrdinalSettleRecordBuilder() : new OrdinalSettleRecordBuilder();
        return build(builder, mainList, asstList, scheme, settleType);
    }

    public static List<SettleRecordVO> buildDiffCurrencySettleRecord(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        return build(new DiffCurrencySettleRecordBuilder(), mainList, asstList, scheme, settleType);
    }

    private static List<SettleRecordVO> build(ISettleRecordBuilder builder, List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        builder.initParam(new SettleRecordBuildParam(scheme, settleType));
        return builder.build(mainList, asstList);
    }
}
