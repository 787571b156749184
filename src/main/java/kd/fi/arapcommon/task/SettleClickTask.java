/*
 * Handles clicks on a settlement task notice. Once the task has ended it opens the settle record
 * list for the settlement sequences that SettleTask cached; while the task is still running it
 * opens the progress window. The parent console view's page cache is the shared state: SettleTask
 * stores the serialized sequences there under its task id, and click reads them back together with
 * the org cached under "org".
 */
package kd.fi.arapcommon.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

public class SettleClickTask extends AbstractTaskClick {

    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();

        // The ended task is cleared, and the AP or AR record list is chosen by the console's
        // entity name; a null list parameter means no record matched, so a tip is shown instead.
        if (taskInfo.isTaskEnd() && parentView != null) {
            e.setClearTask(true);
            String name = parentView.getModel().getDataEntityType().getName();
            ListShowParameter listShowParameter =
                    CommonSettleServiceHelper.getViewCurrentSettleRecordParam("ap_settleconsole".equals(name) ? "ap_settlerecord" : "ar_settlerecord", parentView.getPageCache().get("org"), parentView.getPageCache().get(taskInfo.getId()));
            if (listShowParameter != null) {
                parentView.showForm(listShowParameter);
                // sendFormAction pushes the queued showForm to the client so the list actually
                // opens.
                this.getMainView().sendFormAction(parentView);
            } else {
                this.getMainView().showTipNotification(ResManager.loadKDString("本次结算未生成结算记录。", "SettleConsoleBasePlugin_3", "fi-arapcommon", new Object[0]));
            }
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("任务页面已关闭，无法打开进度界面。", "SettleClickTask_1", "fi-arapcommon", new Object[0]));
        } else {
            this.showProgressForm(parentView);
        }

    }

    public boolean release() {
        return true;
    }


    private void showProgressForm(IFormView view) {
        // At most one progress form is opened. The modal sch_taskprogress form receives the app
        // id, the JSON job info and the task id, and its page id is stored so that later clicks
        // skip reopening it.
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }

            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }

    }

}
