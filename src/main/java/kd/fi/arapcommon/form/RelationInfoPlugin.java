/*
 * Shows the upstream and downstream bills linked to the current bill in a card entry, and opens
 * any of them in view mode when its bill number link is clicked. afterBindData shows the relation
 * tab only for a saved bill and activates it when the tab container has no custom page. Selecting
 * that tab, or clicking the FLOD button, calls createRelationEntity. That method asks getOtherInfo
 * for a capped list of rows, loads them into RELATION_ENTRY and restores the model's changed and
 * removed-items flags. A click on a bill number goes through hyperLinkClick and dealRelation to
 * showBillForm.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.data.idi.formplugin.SmartPanelPlugin;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StringUtils;

public class RelationInfoPlugin extends SmartPanelPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {

    private final static Log logger = LogFactory.getLog(RelationInfoPlugin.class);

    /**
     * 每页显示条数
     */
    private final static int pageSize = 5;

    /**
     * 相关信息按钮Tab页key
     */
    public final static String TABAP = "tabap";
    /**
     * 相关信息实体key
     */
    public final static String RELATION_ENTRY = "relationentry";
    /**
     * 收起信息ButtonEdit控件key
     */
    public final static String FLOD = "flod";

    /**
     * 联查单据实体key
     */
    public final static String RELATIONTAB = "relationtab";

    /**
     * 自定义结果集Tab
     */
    public final static String TABPAGEAP = "tabpageap";

    public final static String PAGEINDEX = "pageindex";

    // 单据关联者
    public final static String RELATION_USER = "relationuser";
    // 单据名称：例如调拨单等
    public final static String RELATION_BILL_NAME = "relationbillname";
    // 显示说明：例如上游单据等
    public final static String RELATION_NAME = "relationname";
    // 单据编号
    public final static String RELATION_BILLNO = "relationbillno";
    // 单据归属
    public final static String BILL_TAG = "billtag";
    // 单据id
    public final static String BILL_ID = "billid";

    /**
     * The card entry's hyperlink clicks reach hyperLinkClick. Clicks on registered button keys
     * reach click, which only reacts to FLOD.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
        TextEdit textEdit = this.getView().getControl(RELATION_BILLNO);
        textEdit.addClickListener(this);
        CardEntry cardEntry = this.getView().getControl(RELATION_ENTRY);
        cardEntry.addRowClickListener(this);
        cardEntry.addHyperClickListener(this);
        this.addClickListeners(FLOD);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Every selection of RELATIONTAB rebuilds the entry with the default limit, which drops
        // rows loaded earlier with ALLINFO.
        String key = event.getTabKey();
        switch (key) {
            case RELATIONTAB:
                createRelationEntity("DEFAULT");
                break;
            case TABPAGEAP:
                // The custom result page shows the smart panel that the SmartPanelPlugin base
                // class manages.
                this.getView().setVisible(Boolean.TRUE, new String[]{this.getSmartPanelKey()});
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case FLOD:
                // FLOD reloads the entry with the larger ALLINFO limit.
                createRelationEntity("ALLINFO");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // An id of 0 means the bill has not been saved, so it has no links to show and the tab is
        // hidden.
        long billId = this.getModel().getDataEntity().getLong("id");
        if (billId == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{RELATIONTAB});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{RELATIONTAB});
        }
        // 单据插件默认显示相关单据tab
        if (!isVisCustomControl()) {
            Tab tab = this.getView().getControl(TABAP);
            tab.activeTab(RELATIONTAB);
        }
    }

    /**
     * The row limit is pageSize times pageIndex. The default gives 5 × 4 = 20 rows, and "ALLINFO"
     * gives 5 × 40 = 200. Any other showType string is treated as the default.
     */
    public void createRelationEntity(String showType) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) this.getModel();
        int pageIndex = 4;

        // 记录填充分录前的变更标识，填充后恢复
        boolean isChanged = formModel.getDataChanged();
        boolean removedItems = this.getView().getModel().getDataEntity().getDataEntityState().getRemovedItems();
        logger.info("before-isChanged:{}, removedItems:{}", isChanged, removedItems);

        // 默认显示20条，点击收起信息后，最多显示200条
        if (showType.equals("ALLINFO")) {
            pageIndex = 40;
        }
        int showSize = pageSize * pageIndex;

        // Existing rows are always cleared first, so repeated calls never stack duplicates. If
        // getOtherInfo returns nothing, the entry simply stays empty.
        formModel.deleteEntryData(RELATION_ENTRY);

        List<Map<String, Object>> list = getOtherInfo(showSize);
        if (list.size() > 0) {
            // The rows are batch-created inside beginInit/endInit, and the entry is then refreshed
            // on the client with updateView.
            formModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(RELATION_USER);
            vs.addField(RELATION_BILL_NAME);
            vs.addField(RELATION_NAME);
            vs.addField(RELATION_BILLNO);
            vs.addField(BILL_TAG);
            vs.addField(BILL_ID);
            for (int i = 0; i < list.size(); i++) {
                // Each row's values() follows insertion order, because getOtherInfo builds every
                // row as a LinkedHashMap in the same field order as the addField calls above.
                // Reordering either side would put values in the wrong columns.
                vs.addRow(list.get(i).values().toArray());
            }
            formModel.batchCreateNewEntryRow(RELATION_ENTRY, vs);
            formModel.endInit();
            this.getView().updateView(RELATION_ENTRY);
        }
        // The FLOD button is visible only when the limit was reached, since more rows may exist.
        // With a limit of 20, 20 rows show the button and 13 rows hide it. After ALLINFO, 200 rows
        // keep it visible.
        boolean isFlod = showSize > list.size() ? Boolean.FALSE : Boolean.TRUE;
        this.getView().setVisible(isFlod, new String[]{FLOD});

        // 相关单据分录行不计入业务变更
        DynamicObjectCollection relationEntry = (DynamicObjectCollection) formModel.getEntryEntity(RELATION_ENTRY);
        if (relationEntry != null) {
            for (DynamicObject dynamicObject : relationEntry) {
                dynamicObject.getDataEntityState().setBizChanged(false);
            }
        }

        // 原本未变更时恢复数据变更标识
        if (isChanged == false) {
            formModel.setDataChanged(isChanged);
        }

        // 恢复removedItems标识
        this.getView().getModel().getDataEntity().getDataEntityState().setRemovedItems(removedItems);
        logger.info("after-isChanged:{}, removedItems:{}", formModel.getDataChanged(),this.getView().getModel().getDataEntity().getDataEntityState().getRemovedItems());
    }

    /**
     * 获取上下游单据信息
     *
     * @param pageSize 最多返回条数
     * @return 相关单据信息
     */
    private List<Map<String, Object>> getOtherInfo(int pageSize) {
        // This counter starts at 1 and is compared after each add, so the method returns
        // immediately after adding the limit-th row. With a limit of 20, the 20th row triggers the
        // return. Upstream bills are collected first, so downstream bills appear only if there are
        // fewer upstream bills than the limit.
        int currentShowSize = 1;

        IDataModel model = this.getModel();
        long billId = (long) model.getValue("id"); // 单据id
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map = null;

        // 1. 查询上游单据信息
        String dataEntityType = model.getDataEntityType().getName();

        // 数据状态判断
        if (StringUtils.isNull(dataEntityType) || 0 == billId) {
            return list;
        }

        // The result maps each linked entity key to the set of linked bill ids. Each key is then
        // loaded with a single batch query.
        Map<String, HashSet<Long>> sourceBills = BOTPHelper.findSourceBills(dataEntityType, new Long[]{billId});
        logger.info(String.format("find source bill, dataEntityType[%s], billId[%s], result[%s]", dataEntityType, billId, sourceBills));
        for (Map.Entry<String, HashSet<Long>> entry : sourceBills.entrySet()) {
            String mapKey = entry.getKey();

            MainEntityType type = EntityMetadataCache.getDataEntityType(mapKey);
            HashSet<Long> mapValue = entry.getValue();

            // 批量查询上游单据
            List<String> selector = getSelector(type);
            Map<Long, DynamicObject> bills = batchGetBillInfo(type.getName(), mapValue, selector);
            for (Long billno : mapValue) {
                DynamicObject bill = bills.get(billno);
                // Ids the batch load did not return are skipped without using up the row limit.
                if (bill == null) {
                    continue;
                }
                map = new LinkedHashMap<>();

                // 创建者
                long creatorId = 0;
                // The creator stays 0 when the entity has no creator field or the value is empty.
                if (EntityMetadataUtils.isExistProperty(bill, "creator")) {
                    DynamicObject creator = bill.getDynamicObject("creator");
                    if (creator != null) {
                        creatorId = creator.getLong("id");
                    }
                }
                map.put(RELATION_USER, creatorId);
                // 单据类型名称-表单名称
                map.put(RELATION_BILL_NAME, type.getDisplayName().getLocaleValue_zh_CN());
                // 显示说明
                map.put(RELATION_NAME, ResManager.loadKDString("上游单据", "RelationInfoPlugin_0", "fi-arapcommon"));
                // 单据编号
                String numPrpo = "";
                // The bill number comes from billno, or else from number. If neither exists, the
                // method returns the rows gathered so far and collects nothing further.
                if (EntityMetadataUtils.isExistProperty(bill, "billno")) {
                    numPrpo = "billno";
                } else if (EntityMetadataUtils.isExistProperty(bill, "number")) {
                    numPrpo = "number";
                } else {
                    return list;
                }
                map.put(RELATION_BILLNO, bill.get(numPrpo));

                // 单据归属
                map.put(BILL_TAG, mapKey);
                // 单据id
                map.put(BILL_ID, billno);

                list.add(map);

                // The same counter is shared by the upstream and downstream loops, so the limit
                // covers both lists combined.
                if (currentShowSize == pageSize) {
                    return list;
                } else {
                    currentShowSize++;
                }
            }
        }

        // 2. 查询目标单据信息 下游
        Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills(dataEntityType, new Long[]{billId});
        logger.info(String.format("find target bill, dataEntityType[%s], billId[%s], result[%s]", dataEntityType, billId, targetBills));
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            String mapKey = entry.getKey();

            MainEntityType type = EntityMetadataCache.getDataEntityType(mapKey);
            HashSet<Long> mapValue = entry.getValue();

            // 批量查询下游单据
            List<String> selector = getSelector(type);

            Map<Long, DynamicObject> bills = batchGetBillInfo(type.getName(), mapValue, selector);
            for (Long billno : mapValue) {
                DynamicObject bill = bills.get(billno);
                if (bill == null) {
                    continue;
                }
                map = new LinkedHashMap<>();

                // 创建者
                long creatorId = 0;
                if (EntityMetadataUtils.isExistProperty(bill, "creator")) {
                    DynamicObject creator = bill.getDynamicObject("creator");
                    if (creator != null) {
                        creatorId = creator.getLong("id");
                    }
                }
                map.put(RELATION_USER, creatorId);
                // 单据类型名称-表单名称
                map.put(RELATION_BILL_NAME, type.getDisplayName().getLocaleValue_zh_CN());
                // 显示说明
                map.put(RELATION_NAME, ResManager.loadKDString("下游单据", "RelationInfoPlugin_1", "fi-arapcommon"));

                // 单据编号
                String numPrpo = "";
                if (EntityMetadataUtils.isExistProperty(bill, "billno")) {
                    numPrpo = "billno";
                } else if (EntityMetadataUtils.isExistProperty(bill, "number")) {
                    numPrpo = "number";
                } else {
                    return list;
                }
                map.put(RELATION_BILLNO, bill.get(numPrpo));
                // 单据归属
                map.put(BILL_TAG, mapKey);
                // 单据id
                map.put(BILL_ID, billno);

                list.add(map);

                if (currentShowSize == pageSize) {
                    return list;
                } else {
                    currentShowSize++;
                }
            }

        }

        return list;
    }

    /**
     * 获取单据详细信息
     *
     * @param dataEntityType 单据实体标识
     * @param bilId 单据id
     * @return 单据数据
     */
    private DynamicObject getBillInfo(String dataEntityType, long bilId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bilId, dataEntityType);
        return dynamicObject;
    }

    /**
     * Loads all the given ids of one entity in a single query and returns them keyed by id, so
     * callers look each bill up by id. Ids that are not found are simply absent from the map.
     */
    private Map<Long, DynamicObject> batchGetBillInfo(String dataEntityType, Set<Long> billIds, List<String> selector) {
        Map<Long, DynamicObject> bills = new HashMap<>(2);
        // The selector list is joined into the comma-separated field string that
        // BusinessDataServiceHelper.load expects.
        DynamicObject[] datas = BusinessDataServiceHelper.load(dataEntityType, String.join(",", selector),
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject data : datas) {
            bills.put(data.getLong("id"), data);
        }
        return bills;
    }

    /**
     * Collects only those of creator, billno and number that the entity defines. The list may be
     * empty when the entity has none of them.
     */
    private List<String> getSelector(MainEntityType type) {
        List<String> selector = new ArrayList<>(2);
        if (type.findProperty("creator") != null) {
            selector.add("creator");
        }
        if (type.findProperty("billno") != null) {
            selector.add("billno");
        }
        if (type.findProperty("number") != null) {
            selector.add("number");
        }
        return selector;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String key = event.getFieldName();
        // Only bill number links open a bill. Links on other fields are ignored.
        if (RELATION_BILLNO.equals(key)) {
            dealRelation(event);
        }
    }

    /**
     * Returns true when TABAP contains a tab page keyed TABPAGEAP. afterBindData uses this to
     * decide whether to force RELATIONTAB active.
     */
    private boolean isVisCustomControl() {
        Tab tab = this.getView().getControl(TABAP);
        List<Control> controls = tab.getItems();
        for (Control control : controls) {
            if (TABPAGEAP.equals(control.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 联查单据处理方法
     *
     * @param evt 超链接点击事件
     */
    public void dealRelation(HyperLinkClickEvent evt) {
        Control con = (Control) evt.getSource();
        if (RELATION_ENTRY.equals(con.getKey())) {// 直接查看
            int rowIndex = evt.getRowIndex();
            // A row index of -1 means no row was clicked, so nothing opens.
            if (rowIndex > -1) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(RELATION_ENTRY, rowIndex);
                String[] billKeys;
                billKeys = new String[2];
                if (entryRowEntity != null) {
                    // Both keys are filled only for the bill number field. Otherwise they stay
                    // null, and showBillForm returns at its blank-id check.
                    if (RELATION_BILLNO.equals(evt.getFieldName())) {
                        billKeys[0] = entryRowEntity.getString(BILL_TAG);
                        billKeys[1] = entryRowEntity.getString(BILL_ID);
                    }
                    showBillForm(billKeys[0], billKeys[1]);
                }
            }
        }
    }

    /**
     * 以查看状态打开对应单据
     *
     * @param billtag 单据实体标识
     * @param billid  单据id
     */
    private void showBillForm(String billtag, String billid) {
        // A blank id opens nothing. This covers both a row without an id and the null keys that
        // dealRelation passes for other fields.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(billid))
            return;

        BillShowParameter formshowParameter = new BillShowParameter();
        // Both the bill status and the operation status are set to VIEW, so the linked bill opens
        // read-only in a new main tab.
        formshowParameter.setBillStatus(BillOperationStatus.VIEW);
        formshowParameter.setStatus(OperationStatus.VIEW);
        formshowParameter.setFormId(billtag);
        formshowParameter.setPkId(billid);
        formshowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formshowParameter);
    }

}
