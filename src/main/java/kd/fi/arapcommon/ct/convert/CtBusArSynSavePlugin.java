/*
 * Save plugin for AR bills converted from business bills in group collaboration. Before field
 * mapping it passes the data entities to CtBotpHelper.processOperator. Before save it validates
 * each bill's source fields and sets its unwritten-off balances, then builds the AR business bill
 * relation for the batch. After the target bill operation it updates the source bill's
 * collaboration status.
 */
package kd.fi.arapcommon.ct.convert;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpBillEnum;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;

public class CtBusArSynSavePlugin implements ICtSavePlugIn {

    private static Log logger = LogFactory.getLog(CtBusArSynSavePlugin.class);

    public CtBusArSynSavePlugin() {}

    @Override
    public void beforeFieldMapping(BeforeFieldMappingEventArgs e) {
        // 先处理业务单据的操作人，再进入字段映射
        List<CtDataEntity> ctDataEntities = e.getCtDataEntities();
        logger.info("CtBusArSynSavePlugin-beforeFieldMapping");
        CtBotpHelper.processOperator(ctDataEntities);
    }

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {
        List<DynamicObject> entities = e.getDynamicObjects();
        for (DynamicObject entity : entities) {
            // Validation runs before the balance fields are set for each bill. The relation is
            // built once every bill has been prepared.
            CtBotpHelper.validSrcFileds(entity);
            // 设置业务单据转换成的结算单据的相关字段
            setFieldsForConvertedObject(entity);
        }
        // 建立应收工单与业务单据关系
        CtBotpHelper.buildBotpRelation(CtBotpBillEnum.AR_BUSBILL, entities);
    }

    /**
     * Sets only unwritten-off balances; no invoiced or uninvoiced fields are touched, and the
     * receivable total is read from recamount and reclocalamt. For example, recamount 1130, amount
     * 1000 and tax 130 give unwoffamt 1130, unwoffnotaxamt 1000 and unwofftax 130.
     */
    private static void setFieldsForConvertedObject(DynamicObject entity) {
        // This is the same source type code that the AP plugin labels group collaboration, and the
        // status is set to A whatever field mapping produced.
        entity.set("billsrctype", "21");
        entity.set("billstatus", "A");
        BigDecimal priceTaxtotal = entity.getBigDecimal("recamount");
        BigDecimal priceTaxtotalBase = entity.getBigDecimal("reclocalamt");
        BigDecimal amount = entity.getBigDecimal("amount");
        BigDecimal amtBase = entity.getBigDecimal("localamt");
        BigDecimal tax = entity.getBigDecimal("tax");
        BigDecimal taxBase = entity.getBigDecimal("taxlocamt");
        //填充
        entity.set("unwoffamt", priceTaxtotal);//未核销应收金额
        entity.set("unwofflocamt", priceTaxtotalBase);//未核销应收金额本位币
        entity.set("unwoffnotaxamt", amount);//未核销应收无税金额
        entity.set("unwoffnotaxlocamt", amtBase);//未核销应收无税金额本位币
        entity.set("unwofftax", tax);//未核销税额
        entity.set("unwofftaxlocal", taxBase);//未核销税额本位币
        //分录
        DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entry");
        // Each entry's unwritten-off quantity and amounts are copied from e_quantity, e_recamount,
        // e_amount and e_tax and their local-currency fields. For example, e_quantity 3 gives
        // e_unwoffqty 3, and e_iswriteoff is false.
        for(DynamicObject entry : entrys) {
            BigDecimal eAmt = entry.getBigDecimal("e_amount");
            BigDecimal eAmtBase = entry.getBigDecimal("e_localamt");
            BigDecimal ePriceTotal = entry.getBigDecimal("e_recamount");
            BigDecimal ePriceTotalBase = entry.getBigDecimal("e_reclocalamt");
            BigDecimal eqty = entry.getBigDecimal("e_quantity");
            BigDecimal eTax = entry.getBigDecimal("e_tax");
            BigDecimal eTaxBase = entry.getBigDecimal("e_taxlocalamt");
            //填充数据
            entry.set("e_unwoffqty",  eqty);//未核销应收数量 = 应收数量
            entry.set("e_unwoffamt",  ePriceTotal);//未核销应收金额 = 应收金额
            entry.set("e_unwofflocamt",  ePriceTotalBase);//未核销应收金额本位币 = 应收金额本位币
            entry.set("e_unwoffnotaxamt",  eAmt);//未核销应收无税金额 = 应收无税金额
            entry.set("e_unwoffnotaxlocamt",  eAmtBase);//未核销应收无税金额本位币 = 应收无税金额本位币
            entry.set("e_unwofftax",  eTax);//未核销税额 = 税额
            entry.set("e_unwofftaxlocal",  eTaxBase);//未核销税额本位币 = 税额本位币
            entry.set("e_iswriteoff",  Boolean.FALSE);//是否核销完成 = 否
        }

    }

    /**
     * Runs after the target bill operation, so the source bill's collaboration status reflects the
     * completed save.
     */
    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // 更新源单协同状态
        CtBotpHelper.updateCoopstatus(e);
    }
}
