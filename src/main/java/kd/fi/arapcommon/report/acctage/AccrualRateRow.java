/*
 * Holds one aging-interval row of an aging base-data object and turns it into a display label for
 * either day-based or year-based grouping. Instances are built only through the static factory,
 * one per entry row in the same order, and they are serializable.
 */
package kd.fi.arapcommon.report.acctage;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 应计利息费率行
 *
 */
public class AccrualRateRow implements Serializable {
    /**
     * True for an open-ended interval that has only a start bound.
     */
    private boolean daymore;
    private int startdays;
    private int enddays;
    /**
     * Year bound used as is in year labels, unlike startdays, which is converted from days.
     */
    private int endyear;

    public static List<AccrualRateRow> createFromAgeBaseData(DynamicObject ageBaseData) {
        // 报表账龄配置的账龄段期间为全部的话，e_isdaymore也是为打钩状态
        // 即这种情况下，也把账龄段期间的账龄应计利息算进去。所以全取出来
        DynamicObjectCollection rows = ageBaseData.getDynamicObjectCollection("entry");
        return rows.stream().map(row -> new AccrualRateRow(row)).collect(Collectors.toList());
    }

    private AccrualRateRow(DynamicObject entryRow) {
        this.daymore = entryRow.getBoolean("e_isdaymore");
        this.startdays = entryRow.getInt("e_startday");
        this.enddays = entryRow.getInt("e_endday");
        this.endyear = entryRow.getInt("e_endyear");
    }

    /**
     * 返回应该显示出来的分段
     *
     * @param groupbasis 账龄分组方式
     * @return
     */
    public String getTranslatedSection(String groupbasis, Integer daysofyear) {
        // Any groupbasis other than "0" is treated as years, and a null groupbasis throws.
        if (groupbasis.equals("0")) { // 以天为周期
            if (this.isDaymore()) {
                if (this.startdays != 0) {
                    return ResManager.loadKDString("%s天以上", "getTranslatedSection_1", "fi-arapcommon",
                        new Object[] { this.startdays });
                }
                // An open-ended interval that starts at day zero gets no label at all.
                return "";
            } else {
                // The range label fills the localized pattern with the raw start and end days, for
                // example 31 and 60.
                return String.format(
                    ResManager.loadKDString("%1$s-%2$s天", "getTranslatedSection_2", "fi-arapcommon", new Object[] {}),
                    this.startdays, this.enddays);
            }
        } else { // 以年为周期
            if (this.isDaymore()) {
                if (this.startdays != 0) {
                    // Integer division truncates: startdays 400 with daysofyear 365 shows 1, and
                    // daysofyear must be non-null and non-zero here.
                    return ResManager.loadKDString("%s年以上", "getTranslatedSection_3", "fi-arapcommon",
                        new Object[] { this.startdays / daysofyear });
                }
                return "";
            } else {
                // The start year comes from dividing days, but the end year is the stored endyear:
                // startdays 365, daysofyear 365 and endyear 3 give 1 and 3.
                return String.format(
                    ResManager.loadKDString("%1$s-%2$s年", "getTranslatedSection_4", "fi-arapcommon", new Object[] {}),
                    this.startdays / daysofyear, this.endyear);
            }
        }
    }

    public boolean isDaymore() {
        return this.daymore;
    }

    public int getStartdays() {
        return this.startdays;
    }

    public int getEnddays() {
        return this.enddays;
    }
}
