/*
 * Notifies the collaboration tenants as a settle record's unsettle transaction begins, after
 * CtUnSettleValidator has run. It needs only the collaboration and group-tenant checks, with no
 * gray-license check. Records that are not written off and whose autosettletype is not "1" are
 * grouped by the tenant of their org. Each tenant receives one direct web API post carrying the
 * entity name and the record ids, without the compensating transaction service.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.ct.validator.CtUnSettleValidator;

/**
 * 结算记录 \ 结算记录查询 反结算时同步集团结算记录到协同租户
 */
public class CtSettleRecordUnSettleOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CtSettleRecordUnSettleOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares the fields that the validator and the filter rely on so that they are loaded
        // into the data entities.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("iswrittenoff");
        e.getFieldKeys().add("settletype");
        e.getFieldKeys().add("settlerelation");
        e.getFieldKeys().add("autosettletype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("e_corebillno");
        e.getFieldKeys().add("billnum");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryid");
        e.getFieldKeys().add("srcsettlerecordid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs before beginOperationTransaction, so records it rejects never reach
        // the sync below.
        e.addValidator(new CtUnSettleValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        if (!CtBotpHelper.isCt()) {
            // 非协同直接返回
            return;
        }
        if (!CtBotpHelper.isGroupTenant()) {
            // 非集团租户直接返回
            return;
        }
        List<DynamicObject> filterBills = new ArrayList<>(8);
        // Unlike the audit sync, recself records with automatic settle type are not excluded here.
        for (DynamicObject entity : entities) {
            // 未核销并且不为自动核销
            if (entity.getBoolean("iswrittenoff") || "1".equals(entity.getString("autosettletype"))) {
                continue;
            }
            filterBills.add(entity);
        }
        if (filterBills.isEmpty()) {
            return;
        }

        // 按结算组织所属协同租户分组，每个租户调用一次接口
        List<TenantParam> ctsyTenantByBills = CtBotpHelper.getCtsyTenantByBills(filterBills, "org");
        for (TenantParam ctsyTenantByBill : ctsyTenantByBills) {
            List<DynamicObject> bills = ctsyTenantByBill.getBills();
            // Only the settle record ids are sent; the receiving side locates its copies by these
            // source ids.
            List<Long> idList = new ArrayList<>(bills.size());
            for (DynamicObject bill : bills) {
                idList.add(bill.getLong("id"));
            }
            CtsyTenant tenant = ctsyTenantByBill.getTenant();
            // 调用协同反结算同步接口
            Map<String, Object> param = new HashMap<>(8);
            param.put("settleRecordEntity", billEntityType.getName());
            param.put("srcSettleRecordIdList", idList);
            logger.info("ctUnSettleSync-param:" + param);
            // Posts synchronously, once per tenant, in the order of the groups returned by
            // getCtsyTenantByBills.
            CtBotpHelper.doPostWebApi(tenant, ApiUrlEnum.CTUNSETTLESYNC.getValue(), param);
        }
    }
}
