/*
 * Before save, groups the target bills by sourcebilltype and hands each group to one of two
 * handlers that link the bills to their source bills. Source types starting with "cas" go through
 * CtBotpHelper.buildBotpRelation with an enum value looked up from the target entity name. All
 * other types are packed into a CtSynUpdateTarBillSrcFieldParam for
 * CtBotpHelper.ctSynBuildBotpRelation. After the target operation only the collaboration status is
 * updated.
 */
package kd.fi.arapcommon.ct.convert;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpBillEnum;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtLiquidBillSyncHelper;
import kd.fi.arapcommon.ct.param.CtSynUpdateTarBillSrcFieldParam;

public class CtLiquidBillSyncSavePlugin implements ICtSavePlugIn {
    private static Log logger = LogFactory.getLog(CtLiquidBillSyncSavePlugin.class);

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {
        logger.info("CtLiquidBillSyncSavePlugin-begin:" + RequestContext.get().getTenantId());
        List<DynamicObject> datas = e.getDynamicObjects();
        // A null or empty batch returns at once, so no handler ever gets an empty list.
        if (datas == null || datas.isEmpty()) return;
        // groupingBy does not accept a null key, so every bill needs a sourcebilltype.
        Map<String, List<DynamicObject>> sourceBillMap = datas.stream().collect(Collectors.groupingBy(
                //按源单类型不同，账单单据可能来源于不同单据。
                dynamicObject -> dynamicObject.getString("sourcebilltype")));
        sourceBillMap.entrySet().forEach(stringListEntry -> {
            String sourceBillType = stringListEntry.getKey();
            List<DynamicObject> targetBills = stringListEntry.getValue();
            BiConsumer<String, List<DynamicObject>> handler = getHandler(sourceBillType);
            handler.accept(sourceBillType, targetBills);
        });
    }

    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // 1、更新协同状态
        CtBotpHelper.updateCoopstatus(e);
    }

    /**
     * The handler is chosen only by the "cas" prefix of the source type, so any other source type
     * takes the param-based path.
     */
    private BiConsumer<String, List<DynamicObject>> getHandler(String sourceBillType) {
        // 如果是来源于现金相关单据，则使用botp接口建立botp关系
        if (sourceBillType.startsWith("cas")) {
            return handlerWhenSourceFromCas;
        } else {
            return handlerWhenNotSourceFromCas;
        }
    }

    /**
     * 来源单据非资金单据时，使用botp接口建立botp关系
     */
    private static final BiConsumer<String, List<DynamicObject>> handlerWhenNotSourceFromCas = ((sourceBillType, dynamicObjects) -> {
        // Unlike the convert plugin, this param gets the saved DynamicObjects through setDatas
        // rather than collaboration entities.
        CtSynUpdateTarBillSrcFieldParam param = new CtSynUpdateTarBillSrcFieldParam();
        param.setDatas(dynamicObjects);
        //设置该单据的源单信息
        param.setSrcEntityKey(sourceBillType);
        param.setSrcEntityEntryKey(CtLiquidBillSyncHelper.ENTITY_ENTRY_MAP.get(sourceBillType));
        //设置该单据信息
        param.setTarEntityKey(dynamicObjects.get(0).getDataEntityType().getName());
        param.setTarEntityEntryKey("entryentity");
        //目标单关联字段（源单据id、源单据分录id）
        param.setTarEntrySrcIdKey("sourcebillid");
        param.setTarEntrySrcEntryIdKey("sourceentryid");

        CtBotpHelper.ctSynBuildBotpRelation(param);
        logger.info("CtLiquidBillSyncSavePlugin-end:" + RequestContext.get().getTenantId());
    });
    /**
     * The enum value is found from the first bill's entity name, and the whole group is passed
     * with it.
     */
    private static final BiConsumer<String, List<DynamicObject>> handlerWhenSourceFromCas = ((sourceBillType, dynamicObjects) ->
            //构建botp关系
            CtBotpHelper.buildBotpRelation(
                    CtBotpBillEnum.getFromBillType(dynamicObjects.get(0).getDataEntityType().getName())
                    , dynamicObjects));
}
