/*
 * Shared report utilities that resolve the ids or rows of basic data picked as counterparties,
 * decide from the form's app id whether a report view belongs to receivables, and open a
 * settlement-record list. Customer and supplier selections are queried again by number, so every
 * record in the group that shares that number is included. Other types pass through unchanged. All
 * methods are static and keep no state apart from the logger.
 */
package kd.fi.arapcommon.report;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 报表基础方法
 */
public class ReportHelper {
    private final static Log logger = LogFactory.getLog(ReportHelper.class);

    /**
     * 获取基础资料id集合，客户、供应取NUMBER判断，集团下有相同NUMBER
     *
     * @param asstacts
     * @return
     */
    @SdkDeprecated
    public static List<Object> getBasedataIds(List<DynamicObject> asstacts) {
        if (asstacts == null || asstacts.isEmpty()) {
            return new LinkedList();
        }
        // The entity type is read from the first element only, so the list is expected to hold one
        // type, and the query below uses that type for every number.
        String asstactType = asstacts.get(0).getDataEntityType().getName();
        if ("bd_customer".equals(asstactType) || "bd_supplier".equals(asstactType)) {
            Set<String> numbers = new HashSet(asstacts.size());
            for (DynamicObject asstact : asstacts) {
                numbers.add(asstact.getString("number"));
            }
            // Querying by number rather than id widens the result: if two customers share a number
            // and only one was selected, both ids come back.
            QFilter[] filters = new QFilter[]{new QFilter("number", "in", numbers)};
            asstacts = QueryServiceHelper.query(asstactType, "id", filters);
        }
        // Lists that are not customers or suppliers reach here unchanged, so their ids are taken
        // straight from the given objects.
        return DynamicObjectHelper.getIdList(asstacts);
    }

    /**
     * 获取基础资料id集合，客户、供应取NUMBER判断，集团下有相同NUMBER
     *
     * @param asstact
     * @return
     */
    public static List<Object> getBasedataIds(DynamicObject asstact) {
        if (asstact == null) {
            // A null object gives an empty mutable list instead of delegating, which matches the
            // empty-list case of the list overload.
            return new LinkedList();
        }
        return ReportHelper.getBasedataIds(Collections.singletonList(asstact));
    }

    /**
     * 获取基础资料，客户、供应取NUMBER判断，集团下有相同NUMBER
     *
     * @param asstacts
     * @return
     */
    @SdkDeprecated
    public static DynamicObjectCollection getBasedatas(DynamicObjectCollection asstacts) {
        if (asstacts == null || asstacts.isEmpty()) {
            // Null or empty input is returned as is, so callers can get null back.
            return asstacts;
        }
        String asstactType = asstacts.get(0).getDataEntityType().getName();
        if ("bd_customer".equals(asstactType) || "bd_supplier".equals(asstactType)) {
            Set<String> numbers = new HashSet();
            for (DynamicObject asstact : asstacts) {
                numbers.add(asstact.getString("number"));
            }
            QFilter[] filters = new QFilter[]{new QFilter("number", "in", numbers)};
            // The result replaces the input with plain query rows that carry only id, number and
            // masterid, not the original objects.
            asstacts = QueryServiceHelper.query(asstactType, "id,number,masterid", filters);
        }
        return asstacts;
    }

    /**
     * 是否为应收应付报表
     *
     * @param view
     * @return ar:是，ap:否
     */
    public static boolean formIsAr(IReportView view) {
        String appId = "";
        if (view != null && view.getFormShowParameter() != null) {
            appId = view.getFormShowParameter().getAppId();
        }
        // The app id is logged even when it is empty, which happens when the view or its show
        // parameter is null.
        logger.info("appId:" + appId);
        // Any app id containing the substring ar counts as receivable, and an empty id gives
        // false.
        return StringUtils.isNotEmpty(appId) && appId.contains("ar");
    }

    /**
     * 展示结算记录
     *
     * @param view
     * @param formId
     * @param filter
     * @param isHyperLink
     * @param checkKey
     */
    public static void showSettleRecordListForm(IFormView view, String formId, QFilter filter, boolean isHyperLink, boolean checkKey) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(formId);
        // The list opens in a new main tab page, with rights marked as already granted.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        // The hyperlink flag and checkKey go in as custom parameters so the opened list form can
        // read them, and the given filter is the only restriction put on the list.
        showParameter.getCustomParams().put("isopenbyhyperlink", isHyperLink);
        ListFilterParameter param = new ListFilterParameter();
        param.setFilter(filter);
        showParameter.setListFilterParameter(param);
        showParameter.setCustomParam("checkKey", checkKey);
        view.showForm(showParameter);
    }
}
