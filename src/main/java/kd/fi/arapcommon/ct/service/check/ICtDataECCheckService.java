/*
 * A cross-tenant consistency check of local bills against the copies another tenant holds. Both
 * forms return local bill id -> message for the bills that differ, and nothing for bills that
 * match: one takes loaded bills with the tenant and account to compare with, the other takes ids
 * in a DataECCheckParam.
 */
package kd.fi.arapcommon.ct.service.check;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.ct.param.DataECCheckParam;

/**
 * 跨租户数据一致性校验服务
 */
public interface ICtDataECCheckService {

    Map<Long, String> check(List<DynamicObject> billObjs, String tenantId, Long accountId);

    Map<Long, String> check(DataECCheckParam param);
}
