/*
 * Wraps another IAction so that its JSON reply can be read as an ActionResponse and any failure
 * recorded against one bill. execute and desc simply forward to the wrapped action.
 * executeResponse runs it and parses the reply. On a null or unsuccessful response it appends an
 * error entry, keyed by the bill's primary key and number, to the caller's OperationResult. When
 * the wrapper was built from a bill entity, that entity's billstatus is also set back to the save
 * value on the passed object itself.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ActionWrapper4Op implements IAction {

    private IAction action;
    /** 操作结果 */
    private OperationResult operationResult;
    private Object pkValue;
    private String billno;
    private String bizName;

    /**
     * Null when the pkValue/billno constructor is used, so in that case a failure changes no bill
     * status.
     */
    private DynamicObject inv;

    /**
     *
     * @param action 操作
     * @param operationResult 操作结果
     * @param pkValue 单据的id
     * @param billno 单据编号
     */
    public ActionWrapper4Op(IAction action, OperationResult operationResult, Object pkValue,
        String billno) {
        this.action = action;
        this.operationResult = operationResult;
        this.pkValue = pkValue;
        this.billno = billno;
    }

    /**
     *
     * @param action 操作
     * @param operationResult 操作结果
     * @param inv 单据的实体对象
     */
    public ActionWrapper4Op(IAction action, OperationResult operationResult, DynamicObject inv) {
        this.action = action;
        this.operationResult = operationResult;
        // The key and bill number come from the entity, so the error entry names the bill the same
        // way as with the first constructor.
        this.pkValue = inv.getPkValue();
        this.billno = inv.getString("billno");
        this.inv = inv;
    }

    /**
     *
     * @param action 操作
     * @param operationResult 操作结果
     * @param inv 单据的实体对象
     * @param bizName 业务名称
     */
    public ActionWrapper4Op(IAction action, OperationResult operationResult, DynamicObject inv, String bizName) {
        // Reuses the entity constructor. bizName is then placed between the bill number and the
        // message in the error text.
        this(action, operationResult, inv);
        this.bizName = bizName;
    }

    @Override
    public String execute() {
        return action.execute();
    }

    @Override
    public String desc() {
        return action.desc();
    }

    @SdkDeprecated
    public ActionResponse executeResponse() {
        String execute = action.execute();
        // fastjson returns null for a null or empty reply, and the check below treats that as a
        // failure.
        ActionResponse actionResponse = JSON.parseObject(execute, ActionResponse.class);
        if (actionResponse == null || !actionResponse.success()) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setPkValue(pkValue);
            // 获取返回错误信息
            String message = actionResponse == null ? ResManager
                .loadKDString("%s：执行失败", "ActionWrapper4Op_0", "fi-arapcommon", desc()) :
                actionResponse.getDescription() != null ? actionResponse.getDescription() : "";
            String safeBillno = billno != null ? billno : "";
            // 拼接错误信息
            if (StringUtils.isEmpty(bizName)) {
                errorInfo.setMessage(safeBillno + ": " + message);
            } else {
                errorInfo.setMessage(safeBillno + ": " + bizName + "," + message);
            }
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            // 添加操作结果
            operationResult.addErrorInfo(errorInfo);
            // 单据状态设置为暂存
            if (inv != null) {
                inv.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
        }
        // The parsed response is returned even on failure and may be null, so callers must check
        // it.
        return actionResponse;
    }
}
