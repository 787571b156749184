/*
 * Before a financial bill is submitted in a cross-tenant setup on a non-group tenant, checks the
 * business bills it was generated from (payable ones for ap_finapbill, receivable ones for
 * ar_finarbill) against the group tenant's data. It is skipped when the config key
 * CtSrcBusBillECValidator is "false". Bills whose sourcebilltype is the source entity give their
 * entries' source bill ids; the loaded source bills go to the consistency check service, and each
 * financial bill with an entry pointing to a failing source bill gets the first such message.
 * CtApSrcBillECValidator reuses the flow for payable financial bills made from other ones.
 */
package kd.fi.arapcommon.ct.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.service.check.CtBusApDataECCheckService;
import kd.fi.arapcommon.ct.service.check.CtBusArDataECCheckService;
import kd.fi.arapcommon.ct.service.check.ICtDataECCheckService;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 财务应收应付单提交时校验源暂估单与集团租户数据的一致性
 */
public class CtSrcBusBillECValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(CtSrcBusBillECValidator.class);

    @Override
    public void validate() {
        if (!CtBotpHelper.isCt() || CtBotpHelper.isGroupTenant()) {
            return;
        }
        if ("false".equals(StdConfig.get(getSwitchKey()))) {
            return;
        }
        BillModel billModel = BillModelFactory.getModel(this.entityKey);
        String srcEntity = getSrcEntity();
        // 财务单 -> 其分录上的源单id
        List<ExtendedDataEntity> needValidate = new ArrayList<>(8);
        List<Set<Long>> srcIdsOfBills = new ArrayList<>(8);
        Set<Long> srcIds = new HashSet<>(8);
        for (ExtendedDataEntity data : this.getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            if (!srcEntity.equals(bill.getString(billModel.HEAD_SOURCEBILLTYPE))) {
                continue;
            }
            Set<Long> ids = new HashSet<>(4);
            for (DynamicObject entry : bill.getDynamicObjectCollection(billModel.ENTRY)) {
                long srcId = entry.getLong(billModel.E_SOURCEBILLID);
                if (srcId != 0L) {
                    ids.add(srcId);
                }
            }
            if (!ids.isEmpty()) {
                needValidate.add(data);
                srcIdsOfBills.add(ids);
                srcIds.addAll(ids);
            }
        }
        if (srcIds.isEmpty()) {
            return;
        }
        CtsyTenant ctGroupTenant = CtBotpHelper.getCtGroupsyTenant();
        if (ctGroupTenant == null) {
            return;
        }
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcEntity, getSrcSelector(), new QFilter[]{new QFilter("id", "in", srcIds)});
        Map<Long, String> checkMap = getCheckService().check(Arrays.asList(srcBills), ctGroupTenant.getTenantId(), ctGroupTenant.getAccountId());
        logger.info(getClass().getSimpleName() + "-checkMap:" + checkMap);
        if (ObjectUtils.isEmpty(checkMap)) {
            return;
        }
        for (int i = 0; i < needValidate.size(); i++) {
            for (Long srcId : srcIdsOfBills.get(i)) {
                String checkMessage = checkMap.get(srcId);
                if (checkMessage != null) {
                    addErrorMessage(needValidate.get(i), ResManager.loadKDString("上游单据一致性检查：%s", "CtAntFinishInitValidator_0", "fi-arapcommon", new Object[]{checkMessage}));
                    break;
                }
            }
        }
    }

    /**
     * 源单实体：应付取暂估应付单，应收取暂估应收单
     */
    protected String getSrcEntity() {
        return this.entityKey.startsWith("ap_") ? "ap_busbill" : "ar_busbill";
    }

    protected String getSrcSelector() {
        return this.entityKey.startsWith("ap_") ? "billno,billstatus,pricetaxtotal,unwoffamt,asstact" : "billno,billstatus,recamount,unwoffamt,asstact";
    }

    protected ICtDataECCheckService getCheckService() {
        return this.entityKey.startsWith("ap_") ? new CtBusApDataECCheckService() : new CtBusArDataECCheckService();
    }

    /**
     * 配置项为false时不校验
     */
    protected String getSwitchKey() {
        return "CtSrcBusBillECValidator";
    }
}
