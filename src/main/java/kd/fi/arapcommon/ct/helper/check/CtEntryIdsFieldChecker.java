/*
 * Field checker whose current-tenant rows are chosen by a given set of entry ids, so several
 * subclasses can check different fields over the same ids.
 */
package kd.fi.arapcommon.ct.helper.check;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 通过分录id进行检索的校验类。
 * 适用于相同entryIds，按不同规则校验相应字段的场景。
 *
 */
public abstract class CtEntryIdsFieldChecker extends CtBillFieldChecker {
    private static Log logger = LogFactory.getLog(CtEntryIdsFieldChecker.class);

    // 校验的分录id
    protected Set<Long> checkedEntryIds;

    public CtEntryIdsFieldChecker(String entityNumber, Set<Long> checkedEntryIds) {
        super(entityNumber);
        this.checkedEntryIds = checkedEntryIds;
    }

    /**
     * Final, so every subclass keeps the entry-id filter; getExtraFilter can only narrow it
     * further with an AND.
     */
    @Override
    protected final QFilter getQueryFilterOfCurrentTenant() {
        // 通过分录id筛数据，再按具体字段进行检查
        QFilter filter = new QFilter(entryField + ".id", "in", checkedEntryIds);
        QFilter extraFilter = getExtraFilter();
        if (extraFilter != null) {
            filter.and(extraFilter);
        }

        return filter;
    }

    /**
     * 额外的筛选数据过滤器。
     * 此处提供个默认实现以方便子类。如果子类不需要额外的过滤，子类无需实现该方法
     *
     * @return 过滤器，默认返回NULL
     */
    protected QFilter getExtraFilter() {
        // Null means no extra condition is added.
        return null;
    }
}
