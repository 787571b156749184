/*
 * Turns AP finance bills into BillSettleVO rows that can be settled. convert2VO drops bills whose
 * status is "A". It then picks detail or plan entries from the scheme, letting a non-zero
 * assistant-side parameter win for AR/AP settlement. For schemes limited to core bills or
 * contracts it uses locked-out amounts in place of unsettled ones, and it skips zero amounts.
 * convert2VOForPremAndTransfor makes a VO for every entry with no filtering. Both build through
 * newDetailVO or newPlanVO, which share newHeadVO.
 */
package kd.fi.arapcommon.service.settle.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinApSettleVOConverter {

	private static final Log logger = LogFactory.getLog(FinApSettleVOConverter.class);

	/**
	 * 转换为待核销单据VO
	 */
	public static List<BillSettleVO> convert2VO(DynamicObject[] bills, SettleSchemeVO scheme) {
		logger.info("FinApSettleVOConverter convert2VO start");

		// Copies the bills into a list so that status-"A" bills can be removed through the
		// iterator; the caller's array is left as it was.
		List<DynamicObject> billList = Arrays.stream(bills).collect(Collectors.toList());
		Iterator<DynamicObject> it = billList.iterator();
		while (it.hasNext()) {
			DynamicObject bill = it.next();
			String billStatus = bill.getString("billstatus");
			if ("A".equals(billStatus)) {
				it.remove();
			}
		}
		// Reassigns the local parameter only, so both loops below see just the bills that remain.
		bills = billList.toArray(new DynamicObject[0]);
		//待核销分录取值
		int settleParam = scheme.getSettleEntryParam();
		//应收应付核销时优先取辅助方分录取值
		if (SettleRelationEnum.ARAPSETTLE.getValue().equals(scheme.getSettleRelation())) {
			int asstSettleEntryParam = scheme.getAsstSettleEntryParam();
			if (asstSettleEntryParam != 0) {
				settleParam = scheme.getAsstSettleEntryParam();
			}
		}
		List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ap_finapbill");
		List<BillSettleVO> resultList = new ArrayList<BillSettleVO>(8);
		if (1 == settleParam) {
			logger.info("FinApSettleVOConverter convert2VO settleParam : detail");
			for (DynamicObject bill : bills) {
				DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection("detailentry");
				for (DynamicObject detailEntry : detailEntries) {
					BigDecimal allowSettleAmt = detailEntry.getBigDecimal("unsettleamt");
					// 只按核心单据、合同核销时，可核销金额取未锁定金额
					if (scheme.isOnlyByCoreBill() || scheme.isOnlyByConBill()) {
						allowSettleAmt = detailEntry.getBigDecimal("unlockamt");
					}
					if (allowSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
						continue;// 可核销不为零的才参与核销
					}

					BillSettleVO settleVO = newDetailVO(bill, detailEntry, extKeys);
					settleVO.setSettleEntry(settleParam);
					// Needed because newDetailVO has already set the raw unsettleamt; this
					// overwrites it with whichever amount the scheme chose above.
					settleVO.setEntryUnSettleAmt(allowSettleAmt);
					resultList.add(settleVO);
				}
			}
		} else {
			logger.info("FinApSettleVOConverter convert2VO settleParam : plan");
			for (DynamicObject bill : bills) {
				DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
				DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
				// Plan entries carry no core bill id, so the first detail entry's corebillid is
				// put on every plan VO of the bill; it stays 0 when the bill has no detail
				// entries.
				long coreBillId = 0l;
				if (detailEntrys.size() > 0) {
					DynamicObject detailEntry = detailEntrys.get(0);
					coreBillId = detailEntry.getLong("corebillid");
				}
				for (DynamicObject planEntry : planEntrys) {
					BigDecimal allowSettleAmt = planEntry.getBigDecimal("unplansettleamt");
					// 只按核心单据、合同核销时，可核销金额取计划未锁定金额
					if (scheme.isOnlyByCoreBill() || scheme.isOnlyByConBill()) {
						allowSettleAmt = planEntry.getBigDecimal("unplanlockamt");
					}

					if (allowSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
						continue;// 可核销为零的不参与核销，跳过
					}

					BillSettleVO settleVO = newPlanVO(bill, planEntry, extKeys);
					settleVO.setSettleEntry(settleParam);
					settleVO.setEntryUnSettleAmt(allowSettleAmt);
					// Set after newPlanVO because that builder never fills the core bill id.
					settleVO.setCorebillId(coreBillId);

					resultList.add(settleVO);
				}
			}
		}

		logger.info("FinApSettleVOConverter convert2VO end");
		return resultList;
	}

	/**
	 * Makes a VO for every detail or plan entry of the given bills. There is no status filter, no
	 * zero-amount skip and no assistant-side override. The unsettled amount is reset to the
	 * payable amount, so an entry with payable 500 carries 500 whatever has been settled. The
	 * head's sourcebillid becomes the source bill id. Plan VOs get no core bill id here.
	 */
	public static List<BillSettleVO> convert2VOForPremAndTransfor(DynamicObject[] assts, SettleSchemeVO scheme) {
		logger.info("FinApSettleVOConverter convert2VOForPremAndTransfor start");

		//待核销分录取值
		int settleParam = scheme.getSettleEntryParam();
		List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ap_finapbill");
		List<BillSettleVO> asstList = new ArrayList<BillSettleVO>(8);
		if (1 == settleParam) {
			logger.info("FinApSettleVOConverter convert2VOForPremAndTransfor settleParam : detail");
			for (DynamicObject asst : assts) {
				DynamicObjectCollection detailEntrys = asst.getDynamicObjectCollection("detailentry");
				for (DynamicObject detailEntry : detailEntrys) {
					BillSettleVO settleVO = newDetailVO(asst, detailEntry, extKeys);
					settleVO.setSettleEntry(settleParam);
					settleVO.setSouBillId(asst.getLong("sourcebillid"));
					settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());
					asstList.add(settleVO);
				}
			}
		} else {
			logger.info("FinApSettleVOConverter convert2VOForPremAndTransfor settleParam : plan");
			for (DynamicObject asst : assts) {
				DynamicObjectCollection planEntrys = asst.getDynamicObjectCollection("planentity");
				for (DynamicObject planEntry : planEntrys) {
					BillSettleVO settleVO = newPlanVO(asst, planEntry, extKeys);
					settleVO.setSettleEntry(settleParam);
					settleVO.setSouBillId(asst.getLong("sourcebillid"));
					settleVO.setEntryUnSettleAmt(settleVO.getEntryPayableAmt());
					asstList.add(settleVO);
				}
			}
		}

		logger.info("FinApSettleVOConverter convert2VOForPremAndTransfor start");
		return asstList;
	}

	/**
	 * Besides the amounts, copies the core bill and contract references (numbers, row numbers and
	 * ids), which only detail entries supply.
	 */
	private static BillSettleVO newDetailVO(DynamicObject bill, DynamicObject detailEntry, List<SettleRecordExtDataListKeyVO> extKeys) {

		BillSettleVO settleVO = new BillSettleVO();
		newHeadVO(settleVO, bill);

		settleVO.setEntryEntity(detailEntry.getDataEntityType().getName());
		settleVO.setEntryId(detailEntry.getLong("id"));
		settleVO.setEntryMaterialId(detailEntry.getLong("material.id"));
		settleVO.setEntryExpenseItemId(detailEntry.getLong("expenseitem.id"));
		settleVO.setEntryCoreBillNum(detailEntry.getString("corebillno"));
		settleVO.setEntryCoreBillseq(detailEntry.getString("corebillentryseq"));

		settleVO.setCorebillId(detailEntry.getLong("corebillid"));
		settleVO.setCorebillEntryId(detailEntry.getLong("corebillentryid"));
		settleVO.setEntryConBillNum(detailEntry.getString("e_conbillnumber"));
		settleVO.setEntryConBillseq(detailEntry.getString("e_conbillrownum"));

		// The payable amount is the entry's price-tax total, while the settled and unsettled
		// amounts are read directly from the entry.
		settleVO.setEntryPayableAmt(detailEntry.getBigDecimal("e_pricetaxtotal")); // 价税合计
		settleVO.setEntrySettledAmt(detailEntry.getBigDecimal("settledamt"));
		settleVO.setEntryUnSettleAmt(detailEntry.getBigDecimal("unsettleamt"));
		settleVO.setEntrySouBillId(detailEntry.getLong("e_sourcebillentryid")); // 源头单据分录id
		settleVO.setProfitCenterId(detailEntry.getLong("profitcenter.id"));
		settleVO.setCProfitCenterId(detailEntry.getLong("cprofitcenter.id"));

		if (extKeys.size() > 0) {
			settleVO.setExtFields(SettleRecordExtConverter.convert(bill, detailEntry, extKeys));
		}
		return settleVO;
	}

	/**
	 * 按计划分录<b>新建</b>核销VO
	 */
	private static BillSettleVO newPlanVO(DynamicObject bill, DynamicObject planEntry, List<SettleRecordExtDataListKeyVO> extKeys) {

		BillSettleVO settleVO = new BillSettleVO();
		newHeadVO(settleVO, bill);

		settleVO.setEntryEntity(planEntry.getDataEntityType().getName());
		settleVO.setEntryId(planEntry.getLong("id"));
		// For plan entries, the plan price-tax, plan settled and plan unsettled fields stand in
		// for the detail amounts.
		settleVO.setEntryPayableAmt(planEntry.getBigDecimal("planpricetax"));
		settleVO.setEntrySettledAmt(planEntry.getBigDecimal("plansettledamt"));
		settleVO.setEntryUnSettleAmt(planEntry.getBigDecimal("unplansettleamt"));
		settleVO.setPlanDueDate(planEntry.getDate("planduedate"));
		settleVO.setEntrySouBillId(planEntry.getLong("p_sourcebillentryid"));
		settleVO.setProfitCenterId(planEntry.getLong("planprofitcenter.id"));
		settleVO.setCProfitCenterId(planEntry.getLong("plancprofitcenter.id"));

		if (extKeys.size() > 0) {
			settleVO.setExtFields(SettleRecordExtConverter.convert(bill, planEntry, extKeys));
		}
		return settleVO;
	}

	/**
	 * 核销VO公共头部信息
	 */
	private static void newHeadVO(BillSettleVO settleVO, DynamicObject bill) {
		settleVO.setBillEntity(bill.getDataEntityType().getName());
		settleVO.setId(bill.getLong("id"));
		settleVO.setCurrencyId(bill.getLong("currency.id"));
		settleVO.setOrgId(bill.getLong("org.id"));
		settleVO.setBillNo(bill.getString("billno"));
		// This bill uses the field billtypeid rather than billtype. When the map gives an empty
		// value for the id, the bill type's number string is used instead, so the VO always gets
		// whatever identifier is available.
		long billType = bill.getLong("billtypeid.id");
		String billTypeEnum = BillTypeConsts.getBillTypeMap().get(billType);
		if (ObjectUtils.isEmpty(billTypeEnum)) {
			billTypeEnum = bill.getString("billtypeid.number");
		}
		settleVO.setBillType(billTypeEnum);
		settleVO.setBizdate(bill.getDate("bizdate"));
		// Only this converter sets a bill-level payable amount, taken from the head's price-tax
		// total.
		settleVO.setPayableAmt(bill.getBigDecimal("pricetaxtotal")); //价税合计
		settleVO.setQuotation(bill.getString("quotation"));
		settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));
		settleVO.setAsstActType(bill.getString("asstacttype")); // 辅助核算类型
		settleVO.setAsstActId(bill.getLong("asstact.id")); // 辅助核算id
		settleVO.setAsstActName(bill.getString("asstact.name")); // 辅助核算名称
		settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
		// The pay property type is the fixed string "ap_payproperty", and the field holds the id
		// of the bill's payproperty.
		settleVO.setPayPropertyType("ap_payproperty");
		settleVO.setPayPropertyField(bill.getLong("payproperty.id")); // 付款属性
		settleVO.setSettleVersion(bill.getString("settleversion")); //核销版本

	}

}
