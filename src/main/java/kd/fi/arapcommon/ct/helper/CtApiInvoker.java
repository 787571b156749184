/*
 * Sends bill data from the current tenant to another tenant's web API. invoke first checks that
 * cross-tenant is enabled and that the subclass's judgeInvoke allows the call. It then asks the
 * subclass to group the bills by target tenant and cuts each tenant's bills into batches of the
 * URL's split size. Each batch is turned into a parameter map by the subclass and posted. The
 * entities list and apiUrl are fixed at construction and shared by every step, and an optional
 * handler receives each batch with its response.
 */
package kd.fi.arapcommon.ct.helper;

import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.param.TenantParam;
import kd.fi.arapcommon.util.CollectionUtils;

/**
 * 关于跨租户相关操作的公共API调用类
 *
 */
public abstract class CtApiInvoker {

    private static final Log logger = LogFactory.getLog(CtApiInvoker.class);

    /**
     * 需要处理的单据集合
     */
    protected final List<DynamicObject> entities;

    /**
     * api url 枚举,根据具体业务场景的不同，会有不同的url值
     */
    protected final ApiUrlEnum apiUrl;

    /**
     * @param entities
     * @param apiUrl
     */
    protected CtApiInvoker(List<DynamicObject> entities, ApiUrlEnum apiUrl) {
        this.entities = entities;
        this.apiUrl = apiUrl;
    }

    /**
     * 用于获取按租户分组后的租户列表，有多少个租户就调用多少次
     * 不同场景如果有不同的分组方式需要自己实现
     * @return
     */
    public abstract List<TenantParam> getTenantParamList();

    /**
     * 用于将list-dy转换为调用所需要的参数
     * 不同操作的URL参数不同，需要在子类中实现
     * @return
     */
    public abstract Map<String, Object> convertDataListToInvokeParam(List<DynamicObject> batchEntities);

    /**
     * 判定是否需要进行调用，true表示调用
     * @return
     */
    protected abstract boolean judgeInvoke();

    /**
     * 进行调用，默认只发送数据、不解析返回结果
     */
    public void invoke() {
        // Passing null means every response is dropped, because invokeApi calls the handler only
        // when one is given.
        invoke(null);
    }

    /**
     * 进行调用，同时处理返回结果
     */
    @SuppressWarnings("unchecked")
    public void invoke(CtApiResultHandler ctApiResultHandler) {
        logger.info("kd.fi.arapcommon.ct.helper.CtApiInvoker.invoke start");
        // The global cross-tenant check runs before the subclass guard; if either fails,
        // getTenantParamList is never called and nothing is sent.
        if (!CtBotpHelper.isCt()) {
            return;
        }
        if (!judgeInvoke()) {
            return;
        }
        List<TenantParam> tenantParamList = getTenantParamList();
        // 按租户维度循环，按分批大小拆分后调用
        for (TenantParam tenantParam : tenantParamList) {
            logger.info("kd.fi.arapcommon.ct.helper.CtApiInvoker.invoke tenant start,tenant:{}", tenantParam);
            List<DynamicObject> bills = tenantParam.getBills();
            int paramSplitSize = apiUrl.getParamSplitSize();
            CtsyTenant tenant = tenantParam.getTenant();
            // Each batch is posted on its own, so one tenant with many bills costs several posts,
            // each sized by apiUrl's split size.
            CollectionUtils.splitList(bills, paramSplitSize, batchList -> {
                this.invokeApi(tenant, batchList, ctApiResultHandler);
            });
            logger.info("kd.fi.arapcommon.ct.helper.CtApiInvoker.invoke tenant end");
        }
        logger.info("kd.fi.arapcommon.ct.helper.CtApiInvoker.invoke end");
    }

    private void invokeApi(CtsyTenant tenant, List<DynamicObject> batchList, CtApiResultHandler ctApiResultHandler) {
        Map<String, Object> parameterMap = convertDataListToInvokeParam(batchList);
        // 过滤空参数,参数为空不调用
        if (parameterMap == null || parameterMap.isEmpty()) {
            return;
        }
        Object apiResult = CtBotpHelper.doPostWebApi(tenant, apiUrl.getValue(), parameterMap);
        if (ctApiResultHandler != null) {
            // The response is cast unchecked to a map and handed over with the same batch that
            // produced the request, so the handler can match results to those bills.
            ctApiResultHandler.accept(batchList, (Map<String, Object>) apiResult);
        }
    }
}
