/*
 * Shows operation-result messages in the modal ap_operationconfirm form, and shows platform
 * confirm boxes for the carry-to-next-period operation. An instance binds one view and one plugin.
 * Each open method fills custom parameters (titles, the isnexthide flag, an optional link and the
 * messages rendered as one HTML block) and registers a close callback. That callback reports to
 * the plugin under "operationConfirm" or under the action id supplied. The static methods need
 * only a view: one asks for confirmation before the operation, the other runs it and turns its
 * JSON result into a summary and failure details.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.nextperiod.vo.NextPeriodResult;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 操作成功确认框辅助类
 */
@SdkDeprecated
public class OperationConfirmHelper {

    /**
     * view opens every form; plugin receives every close callback; both are set only by the
     * constructor.
     */
    private IFormView view = null;
    private IFormPlugin plugin = null;

    /**
     * Form id opened by every instance method.
     */
    private static final String OPERATIONCONFIRM = "ap_operationconfirm";

    protected final static Log logger = LogFactory.getLog(OperationConfirmHelper.class);

    /**
     * Neither argument is checked; a null view fails only when a dialog is opened.
     */
    public OperationConfirmHelper(IFormView iFormView, IFormPlugin plugin) {
        view = iFormView;
        this.plugin = plugin;
    }

	@SdkDeprecated
	public void openOperationConfirm(String title, List<String> msgs, boolean isnexthide) {
		// 设置回调事件,以及参数传递的支持
		CloseCallBack closeCallBack = new CloseCallBack(plugin, "operationConfirm");
		// The form's own title bar is turned off; the title text travels only as a custom
		// parameter.
		FormShowParameter parameters = new FormShowParameter();
		// 设置打开单据插件界面的状态
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		// 设置打开单据的标识
		parameters.setFormId(OPERATIONCONFIRM);

		parameters.setShowTitle(false);
		parameters.setCustomParam("title", title);
		// 是否隐藏提示信息
		parameters.setCustomParam("isnexthide", isnexthide);
		parameters.setCloseCallBack(closeCallBack);
		// Each message is followed by <br/> inside a wrapping, scrolling div, so ["A","B"] becomes
		// the div holding A<br/>B<br/>; with null or empty msgs no errorMsg parameter is set and
		// the form opens with titles only.
		if (msgs != null && msgs.size() >= 1) {
			StringBuilder buf = new StringBuilder();
			buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
			for (int i = 0; i < msgs.size(); i++) {
				buf.append(msgs.get(i)).append("<br/>");
			}
			parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
			view.showForm(parameters);
		} else {
			// Both branches open the same form; they differ only in whether errorMsg was set.
			view.showForm(parameters);
		}
	}

    /**
     * 打开消息预览框
     *
     * @param title
     * @param msgs
     * @param isnexthide 是否隐藏下次提示
     */
    public void openOperationConfirm(String title, String title1, List<String> msgs, boolean isnexthide) {
        // 设置回调事件,以及参数传递的支持
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "operationConfirm");
        FormShowParameter parameters = new FormShowParameter();
        // 设置打开单据插件界面的状态
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // 设置打开单据的标识
        parameters.setFormId(OPERATIONCONFIRM);

        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        // Adds a second title line; the messages are built as in the overload above.
        parameters.setCustomParam("title1", title1);
        // 是否隐藏提示信息
        parameters.setCustomParam("isnexthide", isnexthide);
        parameters.setCloseCallBack(closeCallBack);
        if (msgs != null && msgs.size() >= 1) {
            StringBuilder buf = new StringBuilder();
            buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
            for (int i = 0; i < msgs.size(); i++) {
                buf.append(msgs.get(i)).append("<br/>");
            }
            parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
            view.showForm(parameters);
        } else {
            view.showForm(parameters);
        }
    }

    /**
     * 打开消息预览框
     *
     * @param title
     * @param msgs
     * @param isnexthide 是否隐藏下次提示
     */
    public void openOperationConfirm(String title, String title1, String title2, List<String> msgs,
                                     boolean isnexthide) {
        // 设置回调事件,以及参数传递的支持
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "operationConfirm");
        FormShowParameter parameters = new FormShowParameter();
        // 设置打开单据插件界面的状态
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // 设置打开单据的标识
        parameters.setFormId(OPERATIONCONFIRM);

        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("title1", title1);
        // Carries a third title line as well; everything else matches the two-title overload.
        parameters.setCustomParam("title2", title2);
        // 是否隐藏提示信息
        parameters.setCustomParam("isnexthide", isnexthide);
        parameters.setCloseCallBack(closeCallBack);
        if (msgs != null && msgs.size() >= 1) {
            StringBuilder buf = new StringBuilder();
            buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
            for (int i = 0; i < msgs.size(); i++) {
                buf.append(msgs.get(i)).append("<br/>");
            }
            parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
            view.showForm(parameters);
        } else {
            view.showForm(parameters);
        }
    }

    /**
     * 根据注册的操作id打开默认的操作成功消息弹框
     *
     * @param title
     * @param title1
     * @param msgs
     * @param isnexthide
     * @param actionId
     */
    public void openOperateConfirmByActionId(String title, String title1, List<String> msgs, boolean isnexthide,
                                             String actionId) {
        // 设置回调事件,以及参数传递的支持
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        // The close callback reports under the caller's actionId instead of the fixed
        // "operationConfirm".
        FormShowParameter parameters = new FormShowParameter();
        // 设置打开单据插件界面的状态
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // 设置打开单据的标识
        parameters.setFormId(OPERATIONCONFIRM);

        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("title1", title1);
        // 是否隐藏提示信息
        parameters.setCustomParam("isnexthide", isnexthide);
        parameters.setCloseCallBack(closeCallBack);
        if (msgs != null && msgs.size() >= 1) {
            StringBuilder buf = new StringBuilder();
            buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
            for (int i = 0; i < msgs.size(); i++) {
                buf.append(msgs.get(i)).append("<br/>");
            }
            parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
            view.showForm(parameters);
        } else {
            view.showForm(parameters);
        }
    }

    /**
     * 带URL链接的使用此方法填充系统默认样式的确认框
     *
     * @param title
     * @param title1
     * @param msgs
     * @param isnexthide 是否隐藏下次提示
     * @param actionId   用于回调的操作id
     * @param url        链接地址
     */
    public void openOperateConfirmByActionId(String title, String title1, List<String> msgs, boolean isnexthide,
                                             String actionId, String url) {
        // 设置回调事件,以及参数传递的支持
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        FormShowParameter parameters = new FormShowParameter();
        // 设置打开单据插件界面的状态
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // 设置打开单据的标识
        parameters.setFormId(OPERATIONCONFIRM);

        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("title1", title1);
        // 是否隐藏提示信息
        parameters.setCustomParam("isnexthide", isnexthide);
        // The link is handed to the form unchanged under the key linkurl.
        parameters.setCustomParam("linkurl", url);
        parameters.setCloseCallBack(closeCallBack);

        if (msgs != null && msgs.size() >= 1) {
            StringBuilder buf = new StringBuilder();
            // Unlike the other overloads, the message block is capped at 80px high and scrolls
            // beyond that.
            buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%;max-height:80px'>");
            for (int i = 0; i < msgs.size(); i++) {
                buf.append(msgs.get(i)).append("<br/>");
            }
            parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
            view.showForm(parameters);
        } else {
            view.showForm(parameters);
        }
    }

    /**
     * 单据弹出是否执行转下期操作
     *
     * @param view
     * @param callBackId
     **/
    public static void nextPeriodConfirm(IFormView view, String callBackId) {
        // Localized warning that carrying bills to the next period changes their dates according
        // to a parameter.
        String summary = ResManager.loadKDString("执行单据转下期操作，会依据【单据转下期修改日期】参数值修改单据的记账日期、单据日期、到期日，请确认是否修改？",
                "OperationConfirmHelper_3", "fi-arapcommon");
        // Runs nothing itself: the OK or Cancel answer comes back through a listener bound to
        // callBackId.
        view.showConfirm(summary, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId));
    }

    /**
     * 打开转下期结果提示
     *
     * @param view
     **/
    public static void openNextPeriodResultConfirm(IFormView view) {
        // Runs the next-period operation on the view and waits for its result.
        String operationKey = ConcuCtrlBizEnum.NextPeriod.getValue();
        OperationResult result = view.invokeOperation(operationKey);
        logger.info("result =>" + result);

        // A null result shows no dialog at all.
        if (result == null) {
            return;
        }
        logger.info("result.getMessage() =>" + result.getMessage());

        // Defaults used when the message is not JSON: an empty summary with the raw message as
        // detail.
        String msg = "";
        String detail = result.getMessage();
        Map nextPeriodResult = null;
        try {
            // A message that fails to parse is logged and left as plain text rather than aborting
            // the dialog.
            nextPeriodResult = JSONObject.parseObject(result.getMessage(), Map.class);
        } catch (Exception ex) {
            logger.info("尝试解析返回信息为转下期对象失败");
        }

        if (nextPeriodResult != null) {
            // Expects the keys totalFailureCount, successBillNos and totalFailureDetails; with 3
            // bill numbers in successBillNos and totalFailureCount 1, the summary reads 成功3条，失败1条
            // and the failure details follow.
            int failureCount = (int) nextPeriodResult.get("totalFailureCount");
            List<String> successBillNos = (List<String>) nextPeriodResult.get("successBillNos");
            int successCount = successBillNos.size();
            Map<String, List<String>> totalFailureDetails = (Map<String, List<String>>) nextPeriodResult.get("totalFailureDetails");

            if (failureCount > 0) {
                String split = "\r\n";
                msg = ResManager.loadKDString("单据转下期执行完成：成功%1$s条，失败%2$s条，如有失败请重试或者手工处理，失败明细如下：",
                        "OperationConfirmHelper_1", "fi-arapcommon");
                msg = String.format(msg, successCount, failureCount);
                // Failure details are joined with CRLF into one detail text.
                detail = String.join(split, NextPeriodResult.getTotalFailureDetails(totalFailureDetails));
            } else {
                msg = ResManager.loadKDString("单据转下期执行完成：成功%1$s条，失败%2$s条。",
                        "OperationConfirmHelper_2", "fi-arapcommon");
                msg = String.format(msg, successCount, failureCount);
                // With no failures the detail is cleared, leaving only the counts.
                detail = null;
            }
        }
        // A single OK box with no callback, so closing it triggers nothing further.
        view.showConfirm(msg, detail, MessageBoxOptions.OK, ConfirmTypes.Default, null, null, null);
    }
}
