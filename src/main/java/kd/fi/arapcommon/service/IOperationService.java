package kd.fi.arapcommon.service;

import java.util.Map;

/**
 * 后台操作服务接口
 */
public interface IOperationService {


    /** 执行单据操作
     * @param data 入参信息
     * @return 操作执行结果
     */
    Map<String, Object> executeOperation(Map<String, Object> data);

}
