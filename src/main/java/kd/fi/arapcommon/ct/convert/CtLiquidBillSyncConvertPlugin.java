/*
 * After conversion, updates the source-link fields of converted bills of the adapted types. For
 * each type in CtLiquidBillSyncHelper.LIQUID_BILL_ADAPTED_BILL_TYPES that is present in the
 * converted set, the entryentity rows of all its bills are pooled by each bill's sourcebilltype.
 * Each pool is packed into a CtSynUpdateTarBillSrcFieldParam and passed to
 * CtBotpHelper.ctSynUpdateTarBillSrcIdField, except pools whose source type starts with "cas".
 */
package kd.fi.arapcommon.ct.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntity;
import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;
import kd.bos.entity.ctbotp.plugin.convert.ICtConvertPlugIn;
import kd.bos.entity.ctbotp.plugin.convert.args.CtAfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtLiquidBillSyncHelper;
import kd.fi.arapcommon.ct.param.CtSynUpdateTarBillSrcFieldParam;

public class CtLiquidBillSyncConvertPlugin implements ICtConvertPlugIn {
    private static Log logger = LogFactory.getLog(CtLiquidBillSyncConvertPlugin.class);

    public void ctAfterConvert(CtAfterConvertEventArgs e) {
        logger.info("CtLiquidBillSyncConvertPlugin-begin:" + RequestContext.get().getTenantId());
        CtExtendedDataEntitySet ctExtendedDataEntitySet = e.getCtExtendedDataEntitySet();
        Map<String, List<CtExtendedDataEntity>> extDataEntityMap = ctExtendedDataEntitySet.getExtDataEntityMap();
        // Types absent from the converted set are skipped, so an empty conversion does nothing.
        for (String billType : CtLiquidBillSyncHelper.LIQUID_BILL_ADAPTED_BILL_TYPES) {
            boolean contains = extDataEntityMap.containsKey(billType);
            if (contains) {
                List<CtExtendedDataEntity> bills = extDataEntityMap.get(billType);
                Map<String, List<CtDataEntity>> sourceBillEntryMap = new HashMap<>();
                for (CtExtendedDataEntity bill : bills) {
                    CtDataEntity ctDataEntity = bill.getCtDataEntity();
                    List<CtDataEntity> entryList = ctDataEntity.getChildEntity("entryentity");
                    // findAny().get() requires every converted bill to carry a sourcebilltype
                    // field, or NoSuchElementException is thrown.
                    String sourcebilltype = ctDataEntity.getFields().stream()
                            .filter(ctDataEntityField -> ctDataEntityField.getName().equals("sourcebilltype"))
                            .findAny().get().getValue().getValue();
                    // Entries from several bills with the same source type join one list, so each
                    // source type leads to one update call per target type.
                    List<CtDataEntity> ctDataEntities = sourceBillEntryMap.computeIfAbsent(sourcebilltype, k -> new ArrayList<>());
                    ctDataEntities.addAll(entryList);
                }
                sourceBillEntryMap.entrySet().forEach(sourceBillEntryMapEntry -> {
                    logger.info("CtLiquidBillSyncConvertPlugin-start,tenantId:{},accountId:{},billEntity:{},srcEntity:{}",
                            RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), billType
                            , sourceBillEntryMapEntry.getKey());
                    CtSynUpdateTarBillSrcFieldParam param = new CtSynUpdateTarBillSrcFieldParam();
                    param.setCtDataEntityList(sourceBillEntryMapEntry.getValue());
                    String srcEntityKey = sourceBillEntryMapEntry.getKey();
                    // This return leaves only the current lambda call, so it skips just this
                    // source type; cas sources get no update here, and the save plugin routes them
                    // to buildBotpRelation instead.
                    if (srcEntityKey.startsWith("cas")) return;
                    param.setSrcEntityKey(srcEntityKey);
                    // The source entry key comes from ENTITY_ENTRY_MAP, while the target side
                    // always uses entryentity with sourcebillid and sourceentryid as its link
                    // fields.
                    param.setSrcEntityEntryKey(CtLiquidBillSyncHelper.ENTITY_ENTRY_MAP.get(srcEntityKey));
                    param.setTarEntityKey(billType);
                    param.setTarEntityEntryKey("entryentity");
                    param.setTarEntrySrcIdKey("sourcebillid");
                    param.setTarEntrySrcEntryIdKey("sourceentryid");

                    CtBotpHelper.ctSynUpdateTarBillSrcIdField(param);
                    logger.info("CtLiquidBillSyncConvertPlugin-end：" + RequestContext.get().getTenantId());
                });
            }
        }


    }

}
