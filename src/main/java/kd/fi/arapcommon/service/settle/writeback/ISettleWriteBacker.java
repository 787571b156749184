/*
 * Writes a settlement back onto the bills it settled. initParam tells the writer the scheme and the
 * bill entity before any write; writeBackAsMain takes records whose main bill is of that entity,
 * writeBackAsAsst takes record entries whose bill is of that entity.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.util.List;

import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public interface ISettleWriteBacker {

    void initParam(SettleWriteBackerParam param);

    void writeBackAsMain(List<SettleRecordVO> voList);

    void writeBackAsAsst(List<SettleRecordEntryVO> entryList);
}
