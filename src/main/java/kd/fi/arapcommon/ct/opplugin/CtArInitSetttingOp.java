/*
 * Pushes the initial settings of one init record from the group tenant to every member tenant that
 * owns one of its organizations. It runs before the transaction and only when CtBotpHelper.isCt(),
 * isGroupTenant() and the gray license check all hold. Org ids from the orgs collection are mapped
 * to tenants, and one ArApInitVoParam per org is collected under each tenant key. Each tenant then
 * receives one ARINITSETTING post.
 */
package kd.fi.arapcommon.ct.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.CtHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.ArApInitVoParam;
import kd.fi.arapcommon.ct.param.TenantParam;

public class CtArInitSetttingOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(CtArInitSetttingOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // settlemodel is loaded because addInitParam copies it into every request entry.
        e.getFieldKeys().add("settlemodel");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (!CtBotpHelper.isCt()) {
            return;
        }
        if (!CtBotpHelper.isGroupTenant()) {
            return;
        }
        if (!CtHelper.checkGrayLicense()) {
            return;
        }

        // 按组织所属租户分组，向各租户推送初始设置
        DynamicObject[] inits = e.getDataEntities();
        // Proceeds only when exactly one init record is selected; a null array, an empty array or
        // more than one record reaches the KDBizException below.
        if (inits != null && (inits == null || inits.length == 1)) {
            DynamicObject initInfo = inits[0];
            DynamicObjectCollection orgs = initInfo.getDynamicObjectCollection("orgs");
            List<Long> orgList = new ArrayList<>(10);
            for (DynamicObject orgBase : orgs) {
                // fbasedataid.id is the org id held by each row of orgs.
                Long orgId = orgBase.getLong("fbasedataid.id");
                orgList.add(orgId);
            }

            Map<String, TenantParam> tenantMapByOrg = CtBotpHelper.getCtsyTenantByOrg(orgList);

            Map<String, List<ArApInitVoParam>> tenantRequestBody = new HashMap<>(8);
            for (DynamicObject orgBase : orgs) {
                Long orgId = orgBase.getLong("fbasedataid.id");
                DynamicObject org = orgBase.getDynamicObject("fbasedataid");
                // An org is added for every tenant whose org id set contains it. The list for a
                // tenant key is created on first use and put back into tenantRequestBody.
                for (Map.Entry<String, TenantParam> entry : tenantMapByOrg.entrySet()) {
                    TenantParam param = entry.getValue();
                    Set<Long> orgIdSet = param.getOrgIds();
                    if (orgIdSet.contains(orgId)) {
                        List<ArApInitVoParam> ArApInitVoParamList = tenantRequestBody.get(entry.getKey());
                        if (ArApInitVoParamList == null) {
                            ArApInitVoParamList = new ArrayList<>(10);
                            addInitParam(ArApInitVoParamList, org, initInfo);
                        } else {
                            addInitParam(ArApInitVoParamList, org, initInfo);
                        }
                        tenantRequestBody.put(entry.getKey(), ArApInitVoParamList);
                    }
                }
            }
            CtsyTenant mainTenant = CtBotpHelper.getCtGroupsyTenant();
            // Without a group tenant nothing is posted; the mainKey built below is only logged.
            if (mainTenant == null) {
                return;
            }
            String mainKey = mainTenant.getTenantId() + mainTenant.getAccountId();
            log.info("maintenantkey is " + mainKey);
            for (Map.Entry<String, List<ArApInitVoParam>> entry : tenantRequestBody.entrySet()) {
                String tenantKey = entry.getKey();
                log.info("currentKKey is " + tenantKey);
                // The keys of tenantRequestBody come from tenantMapByOrg, so this lookup finds the
                // tenant that owns those orgs.
                CtsyTenant tenant = tenantMapByOrg.get(tenantKey).getTenant();
                Map<String, Object> param = new HashMap<>();
                param.put("params", entry.getValue());
                log.info("request params is" + param);
                // The JSON round trip turns the ArApInitVoParam list into plain maps and lists
                // before doPostWebApi receives the body as a Map.
                String body = SerializationUtils.toJsonString(param);
                CtBotpHelper.doPostWebApi(tenant, ApiUrlEnum.ARINITSETTING.getValue(), SerializationUtils.fromJsonString(body, Map.class));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("“初始设置”只允许选择一条数据。", "CtArInitSetttingOp_0", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * Builds one request entry. The org number comes from the org, while bad-debt policy,
     * currency, period type, policy type, exchange-rate table, start period and settle model are
     * copied from the init, so every org gets identical settings.
     */
    private void addInitParam(List<ArApInitVoParam> params, DynamicObject orgBase, DynamicObject initInfo) {
        ArApInitVoParam initParam = new ArApInitVoParam();
        initParam.setOrgNumber(orgBase.getString("number"));
        initParam.setBadDebtPolicy(initInfo.getString("baddebtpolicy"));
        initParam.setCurrencyNumber(initInfo.getString("currency.number"));
        initParam.setPeriodtypeNumber(initInfo.getString("periodtype.number"));
        initParam.setPolicytypeNumber(initInfo.getString("policytype.number"));
        initParam.setExratetableNumber(initInfo.getString("exratetable.number"));
        initParam.setStartPeriodNumber(initInfo.getString("startperiod.number"));
        initParam.setSettleModel(initInfo.getString("settlemodel"));
        params.add(initParam);
    }
}
