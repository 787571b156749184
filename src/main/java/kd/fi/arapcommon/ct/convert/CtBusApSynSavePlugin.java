/*
 * Save plugin for AP bills converted from business bills in group collaboration. Before field
 * mapping it passes the incoming data entities to CtBotpHelper.processOperator. Before save it
 * validates each bill's source fields and initialises its open balances on the header and on every
 * entry. Uninvoiced and unwritten-off amounts equal the full amounts, and invoiced amounts are
 * zero. It then builds the AP business bill relation for the whole batch. After the target bill
 * operation it updates the source bill's collaboration status.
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

public class CtBusApSynSavePlugin implements ICtSavePlugIn {

    private static Log logger = LogFactory.getLog(CtBusApSynSavePlugin.class);

    public CtBusApSynSavePlugin() {}

    @Override
    public void beforeFieldMapping(BeforeFieldMappingEventArgs e) {
        // 先处理业务单据的操作人，再进入字段映射
        List<CtDataEntity> ctDataEntities = e.getCtDataEntities();
        logger.info("CtBusApSynSavePlugin-beforeFieldMapping");
        CtBotpHelper.processOperator(ctDataEntities);
    }

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {
        List<DynamicObject> entities = e.getDynamicObjects();
        for (DynamicObject entity : entities) {
            // For each bill, validation runs before the balance fields are set. The relation is
            // built only after every bill in the batch has been prepared.
            CtBotpHelper.validSrcFileds(entity);
            // 设置业务单据转换成的结算单据的相关字段
            setFieldsForConvertedObject(entity);
        }
        // 建立应付工单与业务单据关系
        CtBotpHelper.buildBotpRelation(CtBotpBillEnum.AP_BUSBILL, entities);
    }

    /**
     * Copies each mapped amount into its open-balance counterpart, so a freshly converted bill is
     * fully uninvoiced and not written off. For example, pricetaxtotal 1130, amount 1000 and tax
     * 130 give uninvoicedamt and unwoffamt 1130, unwoffnotaxamt 1000, unwofftax 130 and
     * invoicedamt 0.
     */
    private static void setFieldsForConvertedObject(DynamicObject entity) {
        //单据来源标记为集团协同
        entity.set("billsrctype", "21");
        // The status is set to A whatever value field mapping produced.
        entity.set("billstatus", "A");
        //读取表头金额
        BigDecimal priceTaxtotal = entity.getBigDecimal("pricetaxtotal");
        BigDecimal priceTaxtotalBase = entity.getBigDecimal("pricetaxtotalbase");
        BigDecimal amount = entity.getBigDecimal("amount");
        BigDecimal amtBase = entity.getBigDecimal("localamt");
        BigDecimal tax = entity.getBigDecimal("tax");
        BigDecimal taxBase = entity.getBigDecimal("taxlocamt");
        //填充
        entity.set("invoicedamt", BigDecimal.ZERO); //已开票价税合计
        entity.set("invoicedlocamt", BigDecimal.ZERO); //已开票价税合计本位币
        entity.set("uninvoicedamt", priceTaxtotal);//未开票价税合计
        entity.set("uninvoicedlocamt", priceTaxtotalBase);//未开票价税合计本位币
        entity.set("unwoffamt", priceTaxtotal);//未核销应付金额 = 应付金额
        entity.set("unwofflocamt", priceTaxtotalBase);//未核销应付金额本位币 = 应付金额本位币
        entity.set("unwoffnotaxamt", amount);//未核销应付无税金额 = 应付无税金额
        entity.set("unwoffnotaxlocamt", amtBase);//未核销应付无税金额本位币 = 应付无税金额本位币
        entity.set("unwofftax", tax);//未核销税额 = 税额
        entity.set("unwofftaxlocal", taxBase);//未核销税额本位币 = 税额本位币
        //分录
        DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entry");
        // Each entry gets the same treatment from its own fields, including quantity. For example,
        // e_quantity 5 gives e_uninvoicedqty and e_unwoffqty 5 and e_invoicedqty 0, and
        // e_iswriteoff is set to false.
        for(DynamicObject entry : entrys) {
            BigDecimal eAmt = entry.getBigDecimal("e_amount");
            BigDecimal eAmtBase = entry.getBigDecimal("e_localamt");
            BigDecimal ePriceTotal = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal ePriceTotalBase = entry.getBigDecimal("e_pricetaxtotalbase");
            BigDecimal eqty = entry.getBigDecimal("e_quantity");
            BigDecimal eTax = entry.getBigDecimal("e_tax");
            BigDecimal eTaxBase = entry.getBigDecimal("e_taxlocalamt");

            //填充数据
            entry.set("e_invoicedqty",  BigDecimal.ZERO);//已开票应付数量 = 0
            entry.set("e_invoicedamt",  BigDecimal.ZERO);//已开票应付价税合计 = 0
            entry.set("e_invoicedlocamt",  BigDecimal.ZERO);//已开票应付价税合计本位币 = 0
            entry.set("e_invoicednotaxamt",  BigDecimal.ZERO);//已开票应付无税金额 = 0
            entry.set("e_invnotaxlocalamt",  BigDecimal.ZERO);//已开票应付无税金额本位币 = 0
            entry.set("e_uninvoicedqty",  eqty);//未开票应付数量 = 应付数量
            entry.set("e_uninvoicedamt",  ePriceTotal);//未开票应付价税合计 = 应付价税合计
            entry.set("e_uninvoicedlocamt",  ePriceTotalBase);//未开票应付价税合计本位币 = 应付价税合计本位币
            entry.set("e_uninvnotaxamt",  eAmt);//未开票应付无税金额 = 应付无税金额
            entry.set("e_uninvnotaxlocalamt",  eAmtBase);//未开票应付无税金额本位币 = 应付无税金额本位币
            entry.set("e_unwoffqty",  eqty);//未核销应付数量 = 应付数量
            entry.set("e_unwoffamt",  ePriceTotal);//未核销应付金额 = 应付金额
            entry.set("e_unwofflocamt",  ePriceTotalBase);//未核销应付金额本位币 = 应付金额本位币
            entry.set("e_unwoffnotaxamt",  eAmt);//未核销应付无税金额 = 应付无税金额
            entry.set("e_unwoffnotaxlocamt",  eAmtBase);//未核销应付无税金额本位币 = 应付无税金额本位币
            entry.set("e_unwofftax",  eTax);//未核销税额 = 税额
            entry.set("e_unwofftaxlocal",  eTaxBase);//未核销税额本位币 = 税额本位币
            entry.set("e_iswriteoff",  Boolean.FALSE);//是否核销完成 = 否

        }

    }

    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // 更新源单协同状态
        CtBotpHelper.updateCoopstatus(e);
    }
}
