/*
 * Turns settlement records into journal entities: one journal for each record's main side and one
 * for each entry row, each carrying the settled amounts negated. convert first walks all records
 * to register auxiliary-object ids on the shared batch reader and to prefill business
 * descriptions; only then does it build journals, because the per-journal lookups rely on both
 * caches. Each journal gets fixed header fields, then any extra fields from a cached field mapping
 * for the settlement record type and journal type. The reader, the description map and the mapping
 * cache are instance fields, so they keep their entries across calls on the same converter.
 */
package kd.fi.arapcommon.journal.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class SettleRecordPushJournalConverter implements JournalConverter {

    /**
     * Keyed by settlement record type and journal type joined with an underscore, such as
     * ap_settlerecord_ap_journal; it is filled lazily by getPropertyMap and never cleared.
     */
    private Map<String, Map<String, String>> propertyMapCache = new HashMap<>(4);
    private Set<String> apJournalFields;
    private Set<String> arJournalFields;
    /**
     * Collects (type, id) pairs during the first pass of convert so that later read calls can be
     * served from one batched lookup.
     */
    private BasedataBatchReader basedataBatchReader = new BasedataBatchReader();
    /**
     * Maps keys of the form entity_entryPk, such as cas_paybill_123, to a BizDescriptionEnum name;
     * batchQueryBizDescription fills it and getBizDescription reads it.
     */
    private Map<String, String> bizdescMap = new HashMap<>(8);

    @Override
    public List<DynamicObject> convert(DynamicObject[] sourceBills) {
        // Every auxiliary object id must be registered before the first read in mainBillConvert or
        // asstactBillConvert.
        for (DynamicObject settleRecord : sourceBills) {
            basedataBatchReader.addParam(settleRecord.getString("mainasstacttype"), settleRecord.get("mainasstactid"));
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                basedataBatchReader.addParam(row.getString("asstacttype"), row.get("asstactid"));
            }
        }
        // Must run before any journal is built, since getBizDescription only looks up what this
        // step stored.
        prepareBizDescription(sourceBills);

        List<DynamicObject> journals = new ArrayList<>(2);
        for (DynamicObject settleRecord : sourceBills) {
            // 主单推送
            DynamicObject mainJournal = mainBillConvert(settleRecord);
            // A null journal means the setting for this relation has no main journal type, so that
            // side is skipped while the rows are still processed.
            if (mainJournal != null) {
                journals.add(mainJournal);
            }

            // 明细行推送
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                DynamicObject asstactJournal = asstactBillConvert(settleRecord, row);
                if (asstactJournal != null) {
                    journals.add(asstactJournal);
                }
            }
        }

        return journals;
    }

    private DynamicObject mainBillConvert(DynamicObject settleRecord) {
        SettleRelationEnum settleRelation = getSettleRelation(settleRecord);
        // If settlerelation matched no enum value, settleRelation is null here and passes straight
        // to the factory.
        SrPushJournalSetting setting = SrPushJournalSettingFactory.getSetting(settleRelation);
        String journalType = setting.getMainJournalType();
        if (journalType == null) {
            return null;
        }
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalType);

        // 主单标头
        journal.set("org", settleRecord.get("org.id"));
        journal.set("bizdate", settleRecord.get("settledate"));
        String mainAsstactType = settleRecord.getString("mainasstacttype");
        journal.set("asstacttype", mainAsstactType);
        Object mainAsstactId = settleRecord.getLong("mainasstactid.id");
        // When the reader has the record, its masterid is stored; otherwise the id taken from the
        // settlement record itself goes into the journal.
        DynamicObject asstact = basedataBatchReader.read(mainAsstactType, mainAsstactId);
        if (asstact != null) {
            journal.set("asstact", asstact.get("masterid"));
        } else {
            journal.set("asstact", mainAsstactId);
        }
        journal.set("currency", settleRecord.get("maincurrency"));
        journal.set("basecurrency", settleRecord.get("basecurrency"));
        journal.set("biztype", settleRecord.getString("settlerelation"));
        String settleRecordType = getSettleRecordType(settleRelation);
        journal.set("sourcebilltype", settleRecordType);
        journal.set("sourcebillid", settleRecord.getLong("id"));
        journal.set("billno", settleRecord.getString("billno"));

        // 结算金额取反
        journal.set(setting.getMainAmountType().getAmtKey(), settleRecord.getBigDecimal("totalsettleamt").negate());
        journal.set(setting.getMainAmountType().getLocalAmtKey(), settleRecord.getBigDecimal("localtotalsettleamt").negate());

        // 业务描述
        journal.set("bizdescription", getBizDescription(settleRecord.getString("billentity"), settleRecord.get("mainbillentryid")));

        // 其他字段
        Map<String, String> propertyMap = getPropertyMap(settleRecordType, journalType);
        // With no mapping configured, the journal carries only the fixed fields set above.
        if (propertyMap.isEmpty()) {
            return journal;
        }
        Set<Map.Entry<String, String>> properties = propertyMap.entrySet();
        for (Map.Entry<String, String> property : properties) {
            String billField = property.getValue();
            String journalField = property.getKey();
            // 基础资料字段取 masterid
            Object billFieldValue = settleRecord.get(billField);
            // For basedata values the journal stores the master id when the object's type has a
            // masterid property, and otherwise its own id.
            if (billFieldValue instanceof DynamicObject) {
                DynamicProperty masterIdProperty = ((DynamicObject) billFieldValue).getDynamicObjectType()
                        .getProperty("masterid");
                long masterId = ((DynamicObject) billFieldValue).getLong(masterIdProperty == null ? "id" : "masterid");
                journal.set(journalField, masterId);
            } else {
                journal.set(journalField, billFieldValue);
            }
        }

        return journal;
    }

    private void prepareBizDescription(DynamicObject[] sourceBills) {
        // 按单据实体分组收集分录 Pk
        Map<String, Set<Object>> entityEntryMap = new HashMap<>(4);
        for (DynamicObject settleRecord : sourceBills) {
            // 主单
            collectBizDescParam(entityEntryMap, settleRecord.getString("billentity"),
                    settleRecord.get("mainbillentryid"));
            // 明细行
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            if (entry != null) {
                for (DynamicObject row : entry) {
                    // The rows are collected under e_billentity, the same entity key
                    // getBizDescription later receives for that row.
                    collectBizDescParam(entityEntryMap, row.getString("e_billentity"), row.getLong("billentryid"));
                }
            }
        }
        // 批量查询业务描述
        for (Map.Entry<String, Set<Object>> entityEntry : entityEntryMap.entrySet()) {
            batchQueryBizDescription(entityEntry.getKey(), entityEntry.getValue());
        }
    }

    private void collectBizDescParam(Map<String, Set<Object>> entityEntryMap, String billEntity, Object entryPk) {
        Object entryPkId = getEntryPkId(entryPk);
        // Records with no entity or no entry id contribute nothing, and they later fall back to
        // the default description.
        if (billEntity == null || entryPkId == null) {
            return;
        }
        if (!"cas_paybill".equals(billEntity) && !"ap_paidbill".equals(billEntity)
                && !"cas_recbill".equals(billEntity) && !"ar_receivedbill".equals(billEntity)) {
            // 只处理付款单/已付单/收款单/已收单
            return;
        }
        // The set drops duplicate entry ids, so each entity gets one query with distinct ids
        // however many records share an entry.
        entityEntryMap.computeIfAbsent(billEntity, k -> new HashSet<>()).add(entryPkId);
    }

    private Object getEntryPkId(Object entryPk) {
        if (entryPk == null) {
            return null;
        }
        if (entryPk instanceof DynamicObject) {
            return ((DynamicObject) entryPk).get("id");
        }
        return entryPk;
    }

    private void batchQueryBizDescription(String billEntity, Set<Object> entryPks) {
        if (entryPks == null || entryPks.isEmpty()) {
            return;
        }
        // Payment and receipt bills keep their type on entry rows, while ap_paidbill and
        // ar_receivedbill keep it on the header, which is why the query path differs.
        boolean isPayBill = "cas_paybill".equals(billEntity) || "ap_paidbill".equals(billEntity);
        String queryField;
        if ("cas_paybill".equals(billEntity)) {
            queryField = "entry.e_paymenttype.biztype";
        } else if ("ap_paidbill".equals(billEntity)) {
            queryField = "paymenttype.biztype";
        } else if ("cas_recbill".equals(billEntity)) {
            queryField = "entry.e_receivingtype.biztype";
        } else {
            // ar_receivedbill
            queryField = "rectype.biztype";
        }
        // An entry whose type biztype equals this code gets the paid or received write-off
        // description; any other value, null included, gets the normal one.
        String bizTypeCode = isPayBill ? "202" : "101";
        String paidOffDesc = isPayBill ? BizDescriptionEnum.paid_woff.name()
                : BizDescriptionEnum.received_woff.name();
        String normalDesc = isPayBill ? BizDescriptionEnum.pay_woff.name() : BizDescriptionEnum.rec_woff.name();

        // 按分录查询业务类型
        DynamicObjectCollection bills = QueryServiceHelper.query(billEntity,
                "entry.id," + queryField,
                new QFilter[] { new QFilter("entry.id", "in", new ArrayList<Object>(entryPks)) });
        if (bills == null) {
            // 此种情况不太可能出现,只是安全处理,防止空指针
            return;
        }
        for (DynamicObject bill : bills) {
            Object entryId = bill.get("entry.id");
            if (entryId == null) {
                continue;
            }
            // 构建唯一键:单据实体_分录PK
            String key = billEntity + "_" + getEntryPkId(entryId);
            String bizType = bill.getString(queryField);
            String bizDescription = bizTypeCode.equals(bizType) ? paidOffDesc : normalDesc;
            bizdescMap.put(key, bizDescription);
        }
    }

    private String getBizDescription(String billEntity, Object entryPk) {
        // Entities other than the four bill types, and entries with no stored description, get
        // fin_woff.
        String bizDescription = BizDescriptionEnum.fin_woff.name();
        // 只对付款单/收款单/已付单/已收单处理
        if ("cas_paybill".equals(billEntity) || "ap_paidbill".equals(billEntity) || "cas_recbill".equals(billEntity)
                || "ar_receivedbill".equals(billEntity)) {
            String key = billEntity + "_" + getEntryPkId(entryPk);
            String value = bizdescMap.get(key);
            if (value != null) {
                bizDescription = value;
            }
        }
        return bizDescription;
    }

    private DynamicObject asstactBillConvert(DynamicObject settleRecord, DynamicObject row) {
        SettleRelationEnum settleRelation = getSettleRelation(settleRecord);
        SrPushJournalSetting setting = SrPushJournalSettingFactory.getSetting(settleRelation);
        String journalType = setting.getAsstJournalType();
        // Mirrors the main side: a relation with no row journal type produces no journal for any
        // of its rows.
        if (setting.getAsstJournalType() == null) {
            return null;
        }
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalType);

        // 明细行标头
        journal.set("org", settleRecord.get("org.id"));
        journal.set("bizdate", settleRecord.get("settledate"));
        String asstactType = row.getString("asstacttype");
        journal.set("asstacttype", asstactType);
        Object asstactId = row.get("asstactid.id");
        // Row ids go through the same reader, which convert fed from asstacttype and asstactid for
        // each row.
        DynamicObject asstact = basedataBatchReader.read(asstactType, asstactId);
        if (asstact != null) {
            journal.set("asstact", asstact.get("masterid"));
        } else {
            journal.set("asstact", asstactId);
        }
        journal.set("currency", row.get("currency"));
        journal.set("basecurrency", settleRecord.get("basecurrency"));
        journal.set("biztype", settleRecord.getString("settlerelation"));
        String settleRecordType = getSettleRecordType(settleRelation);
        journal.set("sourcebilltype", settleRecordType);
        journal.set("sourcebillid", settleRecord.getLong("id"));
        // 结算金额取反
        journal.set(setting.getAsstAmountType().getAmtKey(), row.getBigDecimal("settleamt").negate());
        journal.set(setting.getAsstAmountType().getLocalAmtKey(), row.getBigDecimal("localsettleamt").negate());

        // 明细行
        journal.set("sourceentryid", row.getLong("id"));
        journal.set("billno", row.getString("billnum"));
        journal.set("bizdescription", getBizDescription(row.getString("e_billentity"), row.getLong("billentryid")));

        // 其他字段
        Map<String, String> propertyMap = getPropertyMap(settleRecordType, journalType);
        if (propertyMap.isEmpty()) {
            return journal;
        }
        // 结算单行字段和源单行字段映射关系
        Map<String, String> standardMapper = getStandardMapper();
        Set<Map.Entry<String, String>> properties = propertyMap.entrySet();
        for (Map.Entry<String, String> property : properties) {
            String billField = property.getValue();
            String journalField = property.getKey();
            String entryField = standardMapper.get(billField);
            // The mapper supplies only mainbilltype, which is read from the row's billtype; any
            // other mapped field f is read from the row field e_f.
            Object billFieldValue = entryField == null ? row.get("e_" + billField) : row.get(entryField);
            if (billFieldValue instanceof DynamicObject) {
                DynamicProperty masterIdProperty = ((DynamicObject) billFieldValue).getDynamicObjectType()
                        .getProperty("masterid");
                long masterId = ((DynamicObject) billFieldValue).getLong(masterIdProperty == null ? "id" : "masterid");
                journal.set(journalField, masterId);
            } else {
                journal.set(journalField, billFieldValue);
            }
        }

        return journal;
    }

    /**
     * 源单和结算单字段取值差异, 源单取 mainbilltype 值, 结算单取 billtype, 所以针对性添加一个映射关系
     */
    private Map<String, String> getStandardMapper() {
        Map<String, String> mapper = new HashMap<>(2);
        mapper.put("mainbilltype", "billtype");
        return mapper;
    }

    /**
     * Matches the record's settlerelation string against each enum value in turn; it returns null
     * when nothing matches.
     */
    private SettleRelationEnum getSettleRelation(DynamicObject settleRecord) {
        SettleRelationEnum[] values = SettleRelationEnum.values();
        for (SettleRelationEnum v : values) {
            if (v.getValue().equals(settleRecord.getString("settlerelation"))) {
                return v;
            }
        }
        return null;
    }

    private String getSettleRecordType(SettleRelationEnum settleRelation) {
        // Anything that is not an AP relation, including a null relation, is treated as
        // ar_settlerecord.
        String settleRecordType = "ar_settlerecord";
        if (settleRelation != null && settleRelation.isAp()) {
            settleRecordType = "ap_settlerecord";
        }
        return settleRecordType;
    }

    private Map<String, String> getPropertyMap(String settleRecordKey, String journalType) {
        String cacheKey = settleRecordKey + "_" + journalType;
        // computeIfAbsent loads the mapping once per key; an empty map that comes back is cached
        // too, so later journals of the same kind skip the extra fields without loading it again.
        return propertyMapCache.computeIfAbsent(cacheKey,
                k -> BaseDataHelper.getMapperProperties(settleRecordKey, journalType));
    }

    private Set<String> getAllJournalFields(String journalType) {
        if ("ap_journal".equals(journalType)) {
            if (apJournalFields == null) {
                List<IDataEntityProperty> properties = EntityMetadataUtils.getProperties(journalType);
                apJournalFields = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
            }
            return apJournalFields;
        } else if ("ar_journal".equals(journalType)) {
            if (arJournalFields == null) {
                List<IDataEntityProperty> properties = EntityMetadataUtils.getProperties(journalType);
                arJournalFields = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
            }
            return arJournalFields;
        }
        throw new IllegalArgumentException("Unknown journal type:" + journalType);
    }

}
