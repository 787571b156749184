/*
 * Describes, for one source bill entity, which fields hold the source bill id and entry id, and
 * its entry field; botpRelationRequired is true unless overridden.
 */
package kd.fi.arapcommon.ct.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 跨集团转换关联信息账单
 *
 */
public interface ICtBotpBill {
    /**
     * 来源单据id字段
     */
    String getSourceBillIdField();

    /**
     * 来源单据分录id字段
     */
    String getSourceEntryIdField();

    /**
     * 来源单据的实体标识
     */
    String getEntityNumber();

    /**
     * 分录字段标识, 单据则返回单据头字段
     */
    String getEntryField();

    /**
     * 是否需要关联botp
     *
     * @param sourceBill 来源账单
     * @return 默认返回true
     */
    default boolean botpRelationRequired(DynamicObject sourceBill) {
        return true;
    }
}
