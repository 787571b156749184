/*
 * Finds the bills and journals of one source bill type that do not match: bills without a journal
 * and journals that are duplicated or lost their bill. getFilter gives the bill filter that
 * BatchSelectBills runs with.
 */
package kd.fi.arapcommon.journal.service;

import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.vo.ErrCheckVo;

public interface IBillSelectJournal {

    QFilter getFilter(Set<Long> orgIds, Date beginDate, Date endDate);

    Set<ErrCheckVo> BatchSelectBills(QFilter filter, String key);

    Set<ErrCheckVo> BatchSelectJournals(Set<Long> orgIds, Date beginDate, Date endDate, String key);
}
