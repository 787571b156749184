/*
 * Form plugin for the business partner detail report. It opens the source document behind a
 * clicked link, limits orgs to those returned as authorized and initialized, and post-processes
 * each page of rows. Post-processing recomputes a running balance in both transaction and local
 * currency, carried from the period-opening row through each detail row, and replaces biztype
 * codes with localized display names. Row order decides the balances, since each row starts from
 * the previous one.
 */
package kd.fi.arapcommon.report.bizpartner;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.fi.arapcommon.form.AbstractARAPReportFormPlugin;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.report.BizTypeDisplayNameProvider;
import kd.fi.arapcommon.report.ReportHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class ArApBizPartnerDetailFormRpt extends AbstractARAPReportFormPlugin implements HyperLinkClickListener {

    /**
     * Org ids filled on first use by getOrgIds and reused by later calls on the same plugin
     * instance.
     */
    private List<Long> orgIds = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on the "reportlistap" grid are routed to hyperLinkClick.
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportListModel = reportList.getReportModel();
        DynamicObject rowData = reportListModel.getRowData(evt.getRowIndex());
        String type = rowData.getString("sourcebilltype");
        // Subtotal, grand total and period balance rows have no single source document, so clicks
        // on them do nothing.
        if ("sum".equals(type) || "totalsum".equals(type) || "periodbalance".equals(type)) {
            return;
        }else if ("ar_settlerecord".equals(type) || "ap_settlerecord".equals(type)) {
            QFilter filter = new QFilter("id", "=", rowData.getLong("sourcebillid"));
            ReportHelper.showSettleRecordListForm(getView(), type, filter, true ,true);
            return;
        }else {
            // Any other type is used as a form id: the clicked bill opens read-only in a new main
            // tab with the right check set to granted.
            long billid = rowData.getLong("sourcebillid");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(type);
            showParameter.setPkId(billid);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    protected List<Long> getOrgIds() {
        // An empty cached list also triggers a reload, so an empty authorization result is queried
        // again on each call.
        if (orgIds == null  || orgIds.size() ==0) {
            List<DynamicObject> orgs = OrgHelper.getAuthorizedInitializedOrgs("arap_asstact_detail", "47150e89000000ac");
            orgIds = orgs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        }
        return orgIds;
    }


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        //显示类型转换
        boolean isAr = ReportHelper.formIsAr(getView());
        BizTypeDisplayNameProvider bizTypeDisplayNameProvider = new BizTypeDisplayNameProvider(isAr,
                "ap_finapbill", "ap_busbill", "cas_paybill", "ap_paidbill", "ap_settlerecord",
                "ar_finarbill", "ar_busbill", "cas_recbill", "ar_receivedbill", "ar_settlerecord");

        // 期初数字段值
        BigDecimal periodAmt = BigDecimal.ZERO;
        // 期初数本位币字段值
        BigDecimal localPeriodAmt = BigDecimal.ZERO;
        // periodAmt and localPeriodAmt carry across rows, so a period-opening row must come before
        // the detail rows it opens.
        for (int i = 0; i < rowData.size(); i++) {
            DynamicObject row = rowData.get(i);

            // 行数据字段值
            BigDecimal payableAmt = row.getBigDecimal("payableamt");
            BigDecimal prepaidAmt = row.getBigDecimal("prepaidamt");
            BigDecimal payOffset = row.getBigDecimal("payoffset");
            BigDecimal offset = row.getBigDecimal("offset");
            BigDecimal receivableAmt = row.getBigDecimal("receivableamt");
            BigDecimal receivedAmt = row.getBigDecimal("receivedamt");
            BigDecimal receivedOffset = row.getBigDecimal("receivedoffset");
            BigDecimal recOffset = row.getBigDecimal("recoffset");
            BigDecimal balanceAmt = row.getBigDecimal("balance");

            // sumlevel -1 seeds the running balances, 0 adds the row's movement and writes the new
            // balance, 1 resets; any other level leaves the balances as they are.
            switch (row.getInt("sumlevel")) {
                case 0: {
                    // 当前累计值=上期期初+本期应付-本期预付-本期付款抵消+本期酬报/扣费-本期应收+本期收款+本期收款抵消-本期退款抵消
                    periodAmt = periodAmt.add(payableAmt).subtract(prepaidAmt).subtract(payOffset).add(offset)
                            .subtract(receivableAmt).add(receivedAmt).add(receivedOffset).subtract(recOffset);
                    // With an opening balance of 100 and a row of payable 50, prepaid 20 and all
                    // other amounts 0, balance becomes 100 + 50 - 20 = 130, and the next detail
                    // row starts from 130.
                    row.set("balance", periodAmt);

                    // 本位币当前累计值=上期期初+本期应付-本期预付-本期付款抵消+本期酬报/扣费-本期应收+本期收款+本期收款抵消-本期退款抵消
                    localPeriodAmt = localPeriodAmt.add(row.getBigDecimal("localpayableamt"))
                            .subtract(row.getBigDecimal("localprepaidamt")).subtract(row.getBigDecimal("localpayoffset"))
                            .add(row.getBigDecimal("localoffset")).subtract(row.getBigDecimal("localreceivableamt"))
                            .add(row.getBigDecimal("localreceivedamt")).add(row.getBigDecimal("localreceivedoffset"))
                            .subtract(row.getBigDecimal("localrecoffset"));
                    row.set("localbalance", localPeriodAmt);
                    break;
                }
                // The opening row's own balance and localbalance become the starting values for
                // the detail rows that follow.
                case -1: {
                    // 期初数，不在是0
                    periodAmt = balanceAmt;
                    localPeriodAmt = row.getBigDecimal("localbalance");
                    break;
                }
                // Sets periodAmt and localPeriodAmt to zero so the next detail row starts from zero
                // unless an opening row comes first.
                case 1: {
                    // 合计，期初数不影响实际余额，期初数设为0
                    periodAmt = BigDecimal.ZERO;
                    localPeriodAmt = BigDecimal.ZERO;
                    break;
                }
                default:
                    break;
            }

            //单行数据的“单据类型”字段值中译名转换
            String bizType = row.getString("biztype");
            // Rows without a biztype still keep their computed balances; only the name lookup is
            // skipped.
            if(EmptyUtils.isEmpty(bizType)){
                continue;
            }
            ILocaleString displayName = bizTypeDisplayNameProvider.getDisplayName(bizType);
            // When the provider has no name for the code, the raw biztype value stays in the row.
            if( displayName != null ) row.set("biztype", displayName.getLocaleValue());
        }
    }

}
