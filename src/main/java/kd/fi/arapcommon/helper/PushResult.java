/*
 * Holds the outcome of pushing a bill down: the generated target bills together with the
 * conversion operation result, both kept as the references given and never reassigned after
 * construction.
 */
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;

/**
 * 单据下推结果
 */
public class PushResult {
    /**
     * 下推生成完成的单据
     */
    private final List<DynamicObject> targetBills;
    /**
     * 下推结果
     */
    private final ConvertOperationResult convertResult;

    /**
     * 构造一个新的转换结果对象
     * @param targetBills 下推单据
     * @param convertResult 下推结果
     */
    public PushResult(List<DynamicObject> targetBills, ConvertOperationResult convertResult) {
        // No null check or copy is made, so the list stays shared with the caller.
        this.targetBills = targetBills;
        this.convertResult = convertResult;
    }

    /**
     * 获取下推生成完成的单据
     * @return 下推生成完成的单据
     */
    public List<DynamicObject> getTargetBills() {
        return targetBills;
    }

    /**
     * 获取下推结果
     * @return 下推结果
     */
    public ConvertOperationResult getConvertResult() {
        return convertResult;
    }
}
