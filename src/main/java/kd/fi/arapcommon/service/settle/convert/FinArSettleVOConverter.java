/*
 * Turns AR finance bills (ar_finarbill) into BillSettleVO rows that can be settled, the receivable
 * counterpart of FinApSettleVOConverter. convert2VO drops bills whose status is "A", picks detail
 * (entry) or plan rows from the scheme, letting a non-zero assistant-side parameter win for AR/AP
 * settlement, uses unlocked amounts for schemes limited to core bills or contracts and skips zero
 * amounts. The transfer and premium variants make a VO for every row, with the row's whole
 * amount as what is left to settle.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinArSettleVOConverter {

	public static List<BillSettleVO> convert2VO(DynamicObject[] bills, SettleSchemeVO scheme) {
		// A non-zero assistant-side parameter wins only under AR/AP settlement, e.g. entry
		// parameter 2 and assistant parameter 1 under ARAPSETTLE give 1, so detail rows are used.
		int settleParam = scheme.getSettleEntryParam();
		if (SettleRelationEnum.ARAPSETTLE.getValue().equals(scheme.getSettleRelation()) && scheme.getAsstSettleEntryParam() != 0) {
			settleParam = scheme.getAsstSettleEntryParam();
		}
		// When the scheme is limited to core bills or contracts, the unlocked amount is what may
		// be settled instead of the plain unsettled amount.
		boolean lockLimited = scheme.isOnlyByCoreBill() || scheme.isOnlyByConBill();
		List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_finarbill");
		List<BillSettleVO> resultList = new ArrayList<>(8);
		for (DynamicObject bill : bills) {
			// Bills whose status is "A" give no rows at all.
			if ("A".equals(bill.getString("billstatus"))) {
				continue;
			}
			// Only the value 1 selects detail rows; any other value falls to the plan rows.
			if (1 == settleParam) {
				for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
					BigDecimal allowSettleAmt = entry.getBigDecimal(lockLimited ? "e_unlockamt" : "e_unsettleamt");
					// Zero amounts are skipped, negative ones are kept as rows.
					if (allowSettleAmt.signum() != 0) {
						resultList.add(newVO(bill, entry, true, settleParam, allowSettleAmt, extKeys));
					}
				}
			} else {
				// Plan rows carry no core bill id: the first detail row's is put on each.
				List<DynamicObject> entries = bill.getDynamicObjectCollection("entry");
				// A bill with no detail rows gives its plan rows core bill id 0.
				long coreBillId = entries.isEmpty() ? 0L : entries.get(0).getLong("corebillid");
				for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
					BigDecimal allowSettleAmt = plan.getBigDecimal(lockLimited ? "unplanlockamt" : "unplansettleamt");
					if (allowSettleAmt.signum() != 0) {
						BillSettleVO vo = newVO(bill, plan, false, settleParam, allowSettleAmt, extKeys);
						// Set after newVO because newVO fills core bill fields only for detail
						// rows.
						vo.setCorebillId(coreBillId);
						resultList.add(vo);
					}
				}
			}
		}
		return resultList;
	}

	public static List<BillSettleVO> convert2VOForTransfer(DynamicObject[] assts, SettleSchemeVO scheme) {
		return convertAll(assts, scheme);
	}

	public static List<BillSettleVO> convert2VOForPrem(DynamicObject[] assts, SettleSchemeVO scheme) {
		return convertAll(assts, scheme);
	}

	private static List<BillSettleVO> convertAll(DynamicObject[] assts, SettleSchemeVO scheme) {
		int settleParam = scheme.getSettleEntryParam();
		List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_finarbill");
		List<BillSettleVO> asstList = new ArrayList<>(8);
		for (DynamicObject asst : assts) {
			boolean detail = 1 == settleParam;
			for (DynamicObject row : asst.getDynamicObjectCollection(detail ? "entry" : "planentity")) {
				// Null is passed as the allowed amount so newVO keeps the row's own figures; these
				// variants check neither bill status, zero amounts nor the assistant-side
				// parameter.
				BillSettleVO vo = newVO(asst, row, detail, settleParam, null, extKeys);
				// The whole payable amount (e_recamount or planpricetax) replaces the unsettled
				// amount, e.g. a row of 100 with 40 already settled still offers 100.
				vo.setEntryUnSettleAmt(vo.getEntryPayableAmt());
				asstList.add(vo);
			}
		}
		return asstList;
	}

	private static BillSettleVO newVO(DynamicObject bill, DynamicObject row, boolean detail, int settleParam,
			BigDecimal allowSettleAmt, List<SettleRecordExtDataListKeyVO> extKeys) {
		BillSettleVO vo = new BillSettleVO();
		vo.setBillEntity(bill.getDataEntityType().getName());
		vo.setId(bill.getLong("id"));
		vo.setCurrencyId(bill.getLong("currency.id"));
		vo.setOrgId(bill.getLong("org.id"));
		vo.setBillNo(bill.getString("billno"));
		long billType = bill.getLong("billtype.id");
		// A bill type id found in the constant map gives its enum value; otherwise the bill type's
		// number is used.
		String billTypeEnum = BillTypeConsts.getBillTypeMap().get(billType);
		vo.setBillType(ObjectUtils.isEmpty(billTypeEnum) ? bill.getString("billtype.number") : billTypeEnum);
		vo.setBizdate(bill.getDate("bizdate"));
		// The head receivable amount is kept as the bill's payable amount, separate from the row
		// amounts set below.
		vo.setPayableAmt(bill.getBigDecimal("recamount"));
		vo.setQuotation(bill.getString("quotation"));
		vo.setExchangeRate(bill.getBigDecimal("exchangerate"));
		vo.setAsstActType(bill.getString("asstacttype"));
		vo.setAsstActId(bill.getLong("asstact.id"));
		vo.setAsstActName(bill.getString("asstact.name"));
		vo.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
		vo.setPayPropertyType("ar_payproperty");
		vo.setPayPropertyField(bill.getLong("payproperty.id"));
		vo.setSettleVersion(bill.getString("settleversion"));

		// The chosen settle entry parameter goes on every VO, so later steps know whether entry
		// ids are detail or plan rows.
		vo.setSettleEntry(settleParam);
		vo.setEntryEntity(row.getDataEntityType().getName());
		vo.setEntryId(row.getLong("id"));
		// Detail and plan rows use different field names; plan rows get a due date but no
		// material, expense item or core bill fields.
		if (detail) {
			vo.setEntryMaterialId(row.getLong("e_material.id"));
			vo.setEntryExpenseItemId(row.getLong("e_expenseitem.id"));
			vo.setEntryCoreBillNum(row.getString("e_corebillno"));
			vo.setEntryCoreBillseq(row.getString("e_corebillentryseq"));
			vo.setCorebillId(row.getLong("corebillid"));
			vo.setCorebillEntryId(row.getLong("corebillentryid"));
			vo.setEntryPayableAmt(row.getBigDecimal("e_recamount"));
			vo.setEntrySettledAmt(row.getBigDecimal("e_settledamt"));
			vo.setEntryUnSettleAmt(row.getBigDecimal("e_unsettleamt"));
			vo.setEntrySouBillId(row.getLong("e_srcentryid"));
			vo.setProfitCenterId(row.getLong("profitcenter.id"));
			vo.setCProfitCenterId(row.getLong("cprofitcenter.id"));
		} else {
			vo.setEntryPayableAmt(row.getBigDecimal("planpricetax"));
			vo.setEntrySettledAmt(row.getBigDecimal("plansettledamt"));
			vo.setEntryUnSettleAmt(row.getBigDecimal("unplansettleamt"));
			vo.setPlanDueDate(row.getDate("planduedate"));
			vo.setEntrySouBillId(row.getLong("p_sourcebillentryid"));
			vo.setProfitCenterId(row.getLong("planprofitcenter.id"));
			vo.setCProfitCenterId(row.getLong("plancprofitcenter.id"));
		}
		// The allowed amount overrides what was read above, e.g. e_unsettleamt 100 with
		// e_unlockamt 60 under a lock-limited scheme gives an unsettled amount of 60.
		if (allowSettleAmt != null) {
			vo.setEntryUnSettleAmt(allowSettleAmt);
		}
		// Extension values come from the row when it has the field, else from the bill head.
		if (extKeys.size() > 0) {
			vo.setExtFields(SettleRecordExtConverter.convert(bill, row, extKeys));
		}
		return vo;
	}
}
