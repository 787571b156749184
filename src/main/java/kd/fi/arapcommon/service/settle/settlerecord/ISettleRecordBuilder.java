/*
 * Builds settlement records from main and assisting rows. initParam runs first and gives the
 * scheme and settle type; build then matches the rows and spends their unsettled amounts,
 * writing the reduced amounts back onto the row objects.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import java.util.List;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public interface ISettleRecordBuilder {

    void initParam(SettleRecordBuildParam param);

    List<SettleRecordVO> build(List<BillSettleVO> mainList, List<BillSettleVO> asstList);
}
