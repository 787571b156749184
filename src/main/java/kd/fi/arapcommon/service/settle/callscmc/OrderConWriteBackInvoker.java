/*
 * Order/contract write-back of one side: payable finance bills write back onto purchase orders and
 * contracts, receivable finance bills onto sales orders and contracts. Each settled finance bill row
 * (the record's main bill row, or on the assisting side each record row of a finance bill) gives
 * one write-back row for the core bill that row came from: its core bill type, id and row id, the
 * settled amounts, the settle relation and the finance bill and row. Rows of bills without a core
 * bill are left out. The rows go to Settle4ScmcHelper's purchase or sales dispatcher.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.FinApBillModel;
import kd.fi.arapcommon.model.FinArBillModel;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class OrderConWriteBackInvoker implements ICallOrderConInvoker {

    private final boolean purchase;
    private final String billEntity;
    private final BillModel model;
    private CallSCMCParam param;

    public OrderConWriteBackInvoker(boolean purchase) {
        this.purchase = purchase;
        this.billEntity = purchase ? "ap_finapbill" : "ar_finarbill";
        this.model = purchase ? new FinApBillModel() : new FinArBillModel();
    }

    @Override
    public void initParam(CallSCMCParam param) {
        this.param = param;
    }

    @Override
    public void invoke(List<SettleRecordVO> voList, DynamicObject[] wbAfterBills, DynamicObject[] wbBeforeBills) {
        Map<Long, DynamicObject> bills = new HashMap<>(8);
        for (DynamicObject bill : wbAfterBills) {
            bills.put(bill.getLong("id"), bill);
        }
        String settleRelation = param.getScheme().getSettleRelation();
        List<Map<String, Object>> rows = new ArrayList<>(voList.size());
        for (SettleRecordVO vo : voList) {
            if (param.isMain()) {
                addRow(rows, bills.get(vo.getMainBillId()), vo.getMainBillEntryId(), vo.getTotalSettleAmt(),
                        vo.getLocalTotalSettleamt(), settleRelation);
                continue;
            }
            for (SettleRecordEntryVO entry : vo.getEntrys()) {
                if (billEntity.equals(entry.getBillEntity())) {
                    addRow(rows, bills.get(entry.getBillId()), entry.getBillEntryId(), entry.getSettleAmt(),
                            entry.getLocalSettleAmt(), settleRelation);
                }
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        if (purchase) {
            Settle4ScmcHelper.writeBackPurOrderOrContract(rows, param.getScheme().isSettle());
        } else {
            Settle4ScmcHelper.writeBackSalOrderOrContract(rows, param.getScheme().isSettle());
        }
    }

    /**
     * The bill row settled: the row of that id, else the bill's first row (plan-row settlement).
     */
    private void addRow(List<Map<String, Object>> rows, DynamicObject bill, long entryId, BigDecimal amt,
            BigDecimal localAmt, String settleRelation) {
        if (bill == null || bill.getDynamicObjectCollection(model.ENTRY).isEmpty()) {
            return;
        }
        DynamicObject billRow = bill.getDynamicObjectCollection(model.ENTRY).get(0);
        for (DynamicObject entry : bill.getDynamicObjectCollection(model.ENTRY)) {
            if (entry.getLong("id") == entryId) {
                billRow = entry;
            }
        }
        String coreBillType = billRow.getString(model.E_COREBILLTYPE);
        if (EmptyUtils.isEmpty(coreBillType)) {
            return;
        }
        Map<String, Object> row = new HashMap<>(16);
        row.put(purchase ? "mainBillEntity" : "arMainBillEntity", coreBillType);
        row.put("mainBillId", billRow.getLong(model.E_COREBILLID));
        row.put("mainBillEntryId", billRow.getLong(model.E_COREBILLENTRYID));
        row.put("settleAmt", amt);
        row.put("localSettleAmt", localAmt);
        row.put("settleRelation", settleRelation);
        row.put("ArApBillId", bill.getLong("id"));
        row.put("ArApBillEntryId", billRow.getLong("id"));
        rows.add(row);
    }
}
