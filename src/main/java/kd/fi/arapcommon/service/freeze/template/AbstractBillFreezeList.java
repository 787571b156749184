/*
 * Adds freeze and unfreeze handling, plus a freeze-log lookup, to a bill list page; subclasses
 * supply the field keys and the transaction hooks. beforeDoOperation checks the selection: for
 * freeze and unfreeze the bills must share one org, whose id is stored as the custom param
 * "freezeOrgId"; for unaudit, any audited frozen bills are passed to FreezeServiceHelper for
 * confirmation. afterDoOperation builds a FreezeVO from the ids that succeeded.
 * updateBillFreezeState then locks the bills, rechecks their state and writes state and log inside
 * one transaction, reached either directly or through the "bar_freeze" close callback.
 */
package kd.fi.arapcommon.service.freeze.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.freeze.FreezeServiceHelper;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * 单据冻结解冻
 *
 */
public abstract class AbstractBillFreezeList extends AbstractListPlugin {

    /**
     * Registers the freeze-log bar item so that its clicks reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册bar菜单事件
        addItemClickListeners(getBarSearchLogEntity());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 冻结和解冻  获取参数及参数取值范围的校验
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Freeze and unfreeze are cancelled when freezeOpValidator returns true, which happens for
        // an empty selection or mixed orgs. On success the validator also leaves "freezeOrgId" for
        // afterDoOperation to read.
        if ("freeze".equals(key) || "unfreeze".equals(key)) {
            boolean cancel = freezeOpValidator(key);
            args.setCancel(cancel);
        }
        // 反审核时，校验选中单据中是否存在已冻结的数据
        if ("unaudit".equals(key) && getPageCache().get("operationConfirm") == null) {
            // For "unaudit" the validator only rejects an empty selection, so there is no org
            // check here.
            boolean validOperate = this.freezeOpValidator(key);
            if (validOperate) {
                args.setCancel(true);
                return;
            }
            boolean cancel;
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Only audited bills that are fully or partly frozen are returned; if none are found,
            // unaudit goes ahead unchanged.
            DynamicObjectCollection freezeBills = getFreezeBill(selectedRows.getPrimaryKeyValues(), billList.getEntityType().getName());
            cancel = !freezeBills.isEmpty();
            if (cancel) {
                FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(this.getView());
                // The helper's answer decides the cancel. When its dialog closes with actionId
                // "operationConfirm", closedCallBack sets the page-cache flag and re-invokes
                // unaudit, so this whole check is skipped on the second pass.
                cancel = freezeServiceHelper.unAuditOpConfirm(this, freezeBills, getOrgEntity(), getFreezeStateEntity(), getUnAuditAutoUnFreezeSysParamEntity());
            }
            args.setCancel(cancel);
        }
    }

    /**
     * 获取冻结类的单据
     *
     * @param selectedRowIds 选中行的ID
     * @param entityName     单据实体标识
     * @return 已审核且已冻结（全部或部分）的单据
     */
    protected DynamicObjectCollection getFreezeBill(Object[] selectedRowIds, String entityName) {
        // A bill counts as frozen when its state is either the all-frozen or the part-frozen
        // value.
        String[] freezeStates = new String[]{FreezeStateEnum.ALLFREEZE.getValue(),FreezeStateEnum.PARTFREEZE.getValue()};
        DynamicObjectCollection freezeBills = new DynamicObjectCollection();
        if (selectedRowIds == null || selectedRowIds.length == 0)
            return freezeBills;

        // Ids are queried in chunks of 1000 to keep each IN list bounded. For example, 2500 ids
        // give three queries, covering 0–999, 1000–1999 and 2000–2499.
        int batchSize = 1000;
        for (int i = 0; i < selectedRowIds.length; i += batchSize) {
            // Math.min clamps the last chunk to the array end, so a short final batch never reads
            // past it.
            Object[] subIds = Arrays.copyOfRange(selectedRowIds, i, Math.min(i + batchSize, selectedRowIds.length));
            // Reads only id, billno, the org field and the freeze-state field, for bills in the
            // chunk that are audited and in a frozen state.
            DynamicObjectCollection batchBills = QueryServiceHelper.query(entityName,
                    "id,billno," + getOrgEntity() + "," + getFreezeStateEntity(),
                    new QFilter[]{
                            new QFilter("id", QCP.in, subIds),
                            new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()),
                            new QFilter(getFreezeStateEntity(), QCP.in, freezeStates)});
            freezeBills.addAll(batchBills);
        }

        return freezeBills;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();

        // Clears the confirmation flag after every unaudit, so the next unaudit runs the
        // frozen-bill check again.
        if ("unaudit".equals(key)) {
            getPageCache().remove("operationConfirm");
        }

        // Only freeze and unfreeze operations that produced a result go further. Every exit after
        // showLoading below calls hideLoading.
        if (args.getOperationResult() == null || (!"freeze".equals(key) && !"unfreeze".equals(key)))
            return;

        getView().showLoading(null);
        OperationResult operationResult = args.getOperationResult();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection listSelectedRowCollection = listview.getSelectedRows();
        List<Object> ids = new ArrayList<>(listSelectedRowCollection.size());

        FreezeVO freezeVO = new FreezeVO();
        freezeVO.setEntryEntity(getEntryEntity());
        // Reads the org id stored by freezeOpValidator during beforeDoOperation, cast to Long.
        freezeVO.setOrgId((Long) this.getView().getFormShowParameter().getCustomParam("freezeOrgId"));

        // If nothing succeeded, stop here. If some rows succeeded, only those ids are used and the
        // message is suppressed. If all succeeded, every selected row's key is used.
        if (!operationResult.isSuccess() && operationResult.getSuccessPkIds().size() < 1) {
            // 全部失败时直接返回
            getView().hideLoading();
            return;
        } else if (!operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
            //只对部分成功进行冻结，提示信息在冻结页面接收后统一提示
            ids.addAll(operationResult.getSuccessPkIds());
            freezeVO.setShowMessage(false);
        } else {
            ids.addAll(listSelectedRowCollection.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList()));
        }

        String billEntityNumber = listview.getBillFormId();
        // The list's bill form id is turned into its entity type id, which the helper needs in the
        // VO.
        String billFormId = FormMetadataCache.getFormConfig(billEntityNumber).getEntityTypeId();

        FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(getView());
        freezeServiceHelper.convertFreezeVO(freezeVO, key, ids, billFormId);

        // Any non-null message from the subclass stops the flow. This method does not display that
        // message itself.
        String message = autoFreezeValidator(key, freezeVO);
        if (message != null) {
            getView().hideLoading();
            return;
        }

        // When freezeDispose leaves isNext set, the update runs at once. Otherwise only the
        // loading mask is cleared; the "bar_freeze" branch of closedCallBack is the other caller
        // of updateBillFreezeState.
        freezeServiceHelper.freezeDispose(freezeVO, getFreezeWhySysParamEntity(), getUnFreezeWhySysParamEntity(), operationResult, this);
        if (freezeVO.isNext()) {
            updateBillFreezeState(freezeVO);
        } else {
            getView().hideLoading();
        }
    }

    /**
     * 校验自动冻结、解冻，并返回提示信息
     *
     * @param key      标识（freeze：冻结，unfreeze：解冻）
     * @param freezeVO 冻结信息
     * @return 自动冻结验证提示信息
     */
    protected abstract String autoFreezeValidator(String key, FreezeVO freezeVO);

    /**
     * 弹出冻结界面-回调函数，执行更新处理
     *
     * @param freezeVO 冻结信息
     */
    protected void updateBillFreezeState(FreezeVO freezeVO) {
        // The bills are reloaded before the transaction opens, so the state written below is
        // applied to fresh copies.
        FreezeServiceHelper.reloadBill(freezeVO, getOrgEntity());

        // All the steps below commit or roll back together. On any exception the subclass rollback
        // hook runs, the handle is marked for rollback and the exception is rethrown.
        try (TXHandle h = TX.required("billFreeze")) {
            try {
                // The subclass hook may clear both next and success to abort with freezeVO's
                // message. That return leaves the try-with-resources without calling markRollback.
                beginHandelDataTransaction(freezeVO);
                // 处理失败时提示错误信息并返回
                if (!freezeVO.isNext() && !freezeVO.isSuccess())
                {
                    getView().hideLoading();
                    this.getView().showErrorNotification(freezeVO.getMsg());
                    return;
                }

                List<DynamicObject> freezeBills = freezeVO.getBills(); // 选中的冻结单据
                // The ids are collected into a set, so duplicates are removed before the lock is
                // taken. The lock is added inside the transaction, so concurrent freezes of the
                // same bills are serialized.
                Set<Long> billIds = freezeBills.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                // 冻结单据加锁
                ConcurrencyCtrlUtil.addCtrlInTX(freezeVO.getBillEntity(), "freeze_lock", billIds, false);
                // 冻结状态校验
                String freezeStatus = freezeVO.getFreezeState();
                String entity = freezeVO.getBillEntity();
                // The current freeze state is re-read after the lock. If any bill already holds
                // the target state, a KDBizException aborts the run through the catch, which rolls
                // everything back. For example, freezing a bill that is already "allfreeze"
                // reports that only unfrozen data can be frozen; any other target state reports
                // the unfreeze message.
                DynamicObjectCollection bills = QueryServiceHelper.query(entity, "billno,freezestate", new QFilter[]{new QFilter("id", QCP.in, billIds)});
                for (DynamicObject bill : bills) {
                    if (bill.getString("freezestate").equals(freezeStatus)) {
                        String message;
                        if ("allfreeze".equals(freezeStatus)){
                            message = String.format(ResManager.loadKDString("单据“%s”：未冻结的数据才可以冻结。","AbstractBillFreezeList_5",
                                    "fi-arapcommon",new Object[0]),bill.getString("billno"));
                        } else {
                            message = String.format(ResManager.loadKDString("单据“%s”：已冻结的数据才可以解冻。", "AbstractBillFreezeList_6",
                                    "fi-arapcommon",new Object[0]),bill.getString("billno"));
                        }
                        throw new KDBizException(message);
                    }
                }

                // Sets the header and entry freeze-state fields on the reloaded bills; the next
                // call persists them and saves the freeze log.
                FreezeServiceHelper.setBillFeezeState(freezeVO, getFreezeStateEntity(), getEntryEntity(), getEntryFreezeStateEntity()); // 修改选中冻结的单据字段
                FreezeServiceHelper.updateBillAndSaveFreezeLog(freezeVO);     // 更新单据并保存冻结日志

            } catch (Exception ex) {
                getView().hideLoading();
                rollbackHandelData(freezeVO);
                h.markRollback();
                throw ex;
            }
        }

        // This runs only after a commit. The freeze text is the default and is replaced when the
        // target state is the unfreeze value; the list is then refreshed so it shows the new
        // states.
        freezeVO.setMsg(ResManager.loadKDString("冻结成功。", "AbstractBillFreezeEdit_1", "fi-arapcommon", new Object[0]));
        if (FreezeStateEnum.UNFREEZE.getValue().equals(freezeVO.getFreezeState()))
        {
            freezeVO.setMsg(ResManager.loadKDString("解冻成功。", "AbstractBillFreezeEdit_2", "fi-arapcommon", new Object[0]));
        }
        this.getView().showSuccessNotification(freezeVO.getMsg(), 5000);
        getView().invokeOperation("refresh");
        getView().hideLoading();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Looking up the freeze log needs exactly one row. Zero rows and several rows each get
        // their own tip, and the single primary key is passed as a string in a one-element list.
        super.itemClick(evt);
        // 获取事件标识
        String key = evt.getItemKey();
        // bar 联查冻结日志
        if (getBarSearchLogEntity().equals(key)) {
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();
            // 只能选中单条数据联查
            if (selectedRows.size() == 0) {
                listview.showTipNotification(ResManager.loadKDString("请选择要执行的数据。","AbstractBillFreezeList_0",
                        "fi-arapcommon",new Object[0]));
                return;
            } else if (selectedRows.size() != 1) {
                listview.showTipNotification(ResManager.loadKDString("请选择单条数据联查。","AbstractBillFreezeList_1",
                        "fi-arapcommon",new Object[0]));
                return;
            }
            FreezeServiceHelper freezeServiceHelper = new FreezeServiceHelper(this.getView());
            freezeServiceHelper.searchFreezeLog(Collections.singletonList(String.valueOf(selectedRows.get(0).getPrimaryKeyValue())));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // When the return data is null, nothing happens, so a dialog closed without data changes
        // no bills.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (e.getReturnData() == null)
            return;
        // 弹出冻结界面，返回执行更新处理
        if ("bar_freeze".equals(actionId)) {
            // The freeze form returns a map whose "freezeVO" entry carries the prepared VO into
            // updateBillFreezeState.
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            FreezeVO freezeVO = (FreezeVO) returnData.get("freezeVO");
            updateBillFreezeState(freezeVO);
        }

        if ("operationConfirm".equals(actionId)) {
            // Sets the flag that makes beforeDoOperation skip the frozen-bill check, then re-runs
            // unaudit; afterDoOperation clears the flag again.
            getView().getPageCache().put("operationConfirm", "ok");
            getView().invokeOperation("unaudit");
        }
    }

    /**
     * 冻结解冻校验
     *
     * @param key 冻结和解冻的标识
     * @return 结果
     */
    private boolean freezeOpValidator(String key) {
        // A return value of true means the operation must be cancelled. An empty selection always
        // returns true, while unaudit returns false once something is selected.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        if (pks.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。","AbstractBillFreezeList_2",
                    "fi-arapcommon",new Object[0]));
            return true;
        }

        // 只校验冻结解冻的相同组织才能一起，反审核不外抛
        if ("unaudit".equals(key)) {
            return false;
        }

        // 校验选中单据属于同一组织
        DynamicObject[] bills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
        // Every loaded bill's org id is compared with the first bill's, and the first mismatch
        // returns true with an error.
        long orgId = bills[0].getLong(getOrgEntity() + ".id");
        for (DynamicObject bill : bills) {
            if (bill.getLong(getOrgEntity() + ".id") != orgId) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择相同组织的单据。","AbstractBillFreezeList_3",
                        "fi-arapcommon",new Object[0]));
                return true;
            }
        }

        // Stored on the show parameter so that afterDoOperation can put it in FreezeVO.
        this.getView().getFormShowParameter().setCustomParam("freezeOrgId", orgId);
        return false;
    }

    /**
     * 冻结 BAR FORM 标识
     *
     * @return entity
     */
    protected abstract String getBarFreezeEntity();

    /**
     * 解冻 BAR FORM 标识
     *
     * @return entity
     */
    protected abstract String getBarUnFreezeEntity();

    /**
     * 冻结日志查询BAR FORM 标识
     *
     * @return entity
     */
    protected abstract String getBarSearchLogEntity();

    /**
     * 当前单据组织标识
     *
     * @return entity
     */
    protected abstract String getOrgEntity();

    /**
     * 单据的冻结状态标识
     *
     * @return entity
     */
    protected abstract String getFreezeStateEntity();

    /**
     * 单据分录行的冻结状态标识
     *
     * @return entity
     */
    protected abstract String getEntryFreezeStateEntity();

    /**
     * 冻结原因系统参数标识
     *
     * @return entity
     */
    protected abstract String getFreezeWhySysParamEntity();

    /**
     * 解冻原因系统参数标识
     *
     * @return entity
     */
    protected abstract String getUnFreezeWhySysParamEntity();

    /**
     * 反审核时不选择自动解冻系统参数标识
     *
     * @return entity
     */
    protected abstract String getUnAuditAutoUnFreezeSysParamEntity();

    /**
     * 单据分录标识
     *
     * @return entity
     */
    protected abstract String getEntryEntity();

    /**
     * 开启事务，处理数据
     *
     * @param freezeVO 冻结信息
     */
    protected abstract void beginHandelDataTransaction(FreezeVO freezeVO);

    /**
     * 回滚事务，处理数据
     *
     * @param freezeVO 冻结信息
     */
    protected abstract void rollbackHandelData(FreezeVO freezeVO);
}
