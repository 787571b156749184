/*
 * Gives the manual settlement form the bills of one side (main or assisting): the rows of its grid
 * with their unsettled amounts, the grid's filter fields and default filter, the caption of its
 * amount column and the extra columns it fills.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;
import kd.fi.arapcommon.service.ext.SettleExtDataListKeyVO;

public interface IManualSettleBillProvider {

    /**
     * The grid rows of the bills left to settle, one per bill (isTotal) or per entry row, each in
     * the column order of the provider's field keys; gridFilter (may be null) is the user's filter.
     */
    List<Object[]> getBillDataRows(boolean isTotal, QFilter gridFilter) throws ManaulSettleQueryException;

    /**
     * The fields of the side's entity that its filter grid offers.
     */
    List<String> getFilterFieldKeys();

    /**
     * The filter the side's filter grid starts with.
     */
    FilterCondition getDefaultFilter();

    /**
     * The caption of the grid's amount columns.
     */
    LocaleString getAmtColumnName();

    /**
     * The extra columns the rows fill: grid column key -> its field.
     */
    Map<String, SettleExtDataListKeyVO> getExtListInfo(boolean isTotal, boolean isMain);
}
