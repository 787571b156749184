/*
 * Turns bad-debt loss bills into BillSettleVO rows that can be settled. convert2VO reads the
 * scheme's settle entry parameter: 1 makes one VO per detail entry, and any other value makes one
 * per plan entry. Entries with a zero unsettled amount are left out. Each VO gets the bill-level
 * fields from newHead first, then its entry fields, then extension fields when extension keys
 * exist for "ar_baddebtlossbill".
 */
package kd.fi.arapcommon.service.settle.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class BaddebtSettleVOConverter {

	private static final Log logger = LogFactory.getLog(BaddebtSettleVOConverter.class);

	/**
	 * 转换为待核销单据VO
	 */
	public static List<BillSettleVO> convert2VO(DynamicObject[] bills, SettleSchemeVO scheme) {

		logger.info("BaddebtSettleVOConverter convert2VO start");

		//待核销分录取值
		int settleParam = scheme.getSettleEntryParam();
		// The extension keys are loaded once per call and shared by every entry in both branches;
		// an empty list means no VO gets extension fields.
		List<SettleRecordExtDataListKeyVO> extKeys = SettleExtDataLoader.loadSettleRecordExtListKeys("ar_baddebtlossbill");
		List<BillSettleVO> mainList = new ArrayList<BillSettleVO>(8);
		// Only the value 1 selects detail entries; 0 or any other value goes to the plan branch.
		if (1 == settleParam) {
			logger.info("BaddebtSettleVOConverter convert2VO settleParam : detail");
			for (DynamicObject bill : bills) {
				DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection("entry");
				for (DynamicObject detailEntry : detailEntries) {
					BigDecimal allowSettleAmt = detailEntry.getBigDecimal("e_unsettleamt");
					// compareTo treats 0 and 0.00 as equal, where equals would not; negative
					// amounts such as -50 are not zero, so they are kept.
					if (allowSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
						continue;// 可核销为零的不参与核销，跳过
					}

					BillSettleVO settleVO = newDetailVO(bill, detailEntry, extKeys);
					// Stamps the branch value on each VO, so a detail-level VO carries 1 and a
					// plan-level VO carries the scheme's other value.
					settleVO.setSettleEntry(settleParam);
					mainList.add(settleVO);
				}
			}
		} else {
			logger.info("BaddebtSettleVOConverter convert2VO settleParam : plan");
			for (DynamicObject bill : bills) {
				DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentry");
				for (DynamicObject planEntry : planEntrys) {
					BigDecimal allowSettleAmt = planEntry.getBigDecimal("p_unsettleamt");
					if (allowSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
						continue;// 可核销为零的不参与核销，跳过
					}

					BillSettleVO settleVO = newPlanVO(bill, planEntry, extKeys);
					settleVO.setSettleEntry(settleParam);
					mainList.add(settleVO);
				}

			}
		}

		logger.info("BaddebtSettleVOConverter convert2VO end");
		return mainList;
	}

	/**
	 * 待核销按单据分录<b>新建</b>核销VO
	 */
	private static BillSettleVO newDetailVO(DynamicObject bill, DynamicObject detailEntry, List<SettleRecordExtDataListKeyVO> extKeys) {

		BillSettleVO settleVO = new BillSettleVO();
		newHead(settleVO, bill);
		// The entry id together with the entry type name tells which row of which entry collection
		// this VO stands for.
		settleVO.setEntryId(detailEntry.getLong("id"));
		settleVO.setEntryEntity(detailEntry.getDataEntityType().getName());
		settleVO.setEntryMaterialId(detailEntry.getLong("e_material.id"));
		settleVO.setEntryExpenseItemId(detailEntry.getLong("e_expenseitem.id"));
		// For this bill the payable amount is the entry's bad-debt amount; the settled and
		// unsettled amounts come from fields with the same prefix.
		settleVO.setEntryPayableAmt(detailEntry.getBigDecimal("e_baddebtamt"));
		settleVO.setEntryUnSettleAmt(detailEntry.getBigDecimal("e_unsettleamt"));
		settleVO.setEntrySettledAmt(detailEntry.getBigDecimal("e_settledamt"));
		settleVO.setEntrySouBillId(detailEntry.getLong("e_srcentryid"));
		settleVO.setProfitCenterId(detailEntry.getLong("e_profitcenter.id"));
		settleVO.setCProfitCenterId(detailEntry.getLong("e_cprofitcenter.id"));

		if (extKeys.size() > 0) {
			settleVO.setExtFields(SettleRecordExtConverter.convert(bill, detailEntry, extKeys));
		}
		return settleVO;
	}

	/**
	 * 待核销按计划分录<b>新建</b>核销VO
	 */
	private static BillSettleVO newPlanVO(DynamicObject bill, DynamicObject planEntry, List<SettleRecordExtDataListKeyVO> extKeys) {

		BillSettleVO settleVO = new BillSettleVO();
		newHead(settleVO, bill);
		settleVO.setEntryId(planEntry.getLong("id"));
		settleVO.setEntryEntity(planEntry.getDataEntityType().getName());
		settleVO.setEntryPayableAmt(planEntry.getBigDecimal("p_baddebtamt"));
		settleVO.setEntrySettledAmt(planEntry.getBigDecimal("p_settledamt"));
		settleVO.setEntryUnSettleAmt(planEntry.getBigDecimal("p_unsettleamt"));
		// Only plan-level VOs get a due date; detail-level VOs leave it unset.
		settleVO.setPlanDueDate(planEntry.getDate("p_duedate"));
		settleVO.setEntrySouBillId(planEntry.getLong("p_srcplanentryid"));
		settleVO.setProfitCenterId(planEntry.getLong("p_profitcenter.id"));
		settleVO.setCProfitCenterId(planEntry.getLong("p_cprofitcenter.id"));

		if (extKeys.size() > 0) {
			settleVO.setExtFields(SettleRecordExtConverter.convert(bill, planEntry, extKeys));
		}
		return settleVO;
	}

	/**
	 * 核销VO公共头部信息
	 */
	private static void newHead(BillSettleVO settleVO, DynamicObject bill) {
		settleVO.setId(bill.getLong("id"));
		settleVO.setBillEntity(bill.getDataEntityType().getName());
		settleVO.setOrgId(bill.getLong("org.id"));
		settleVO.setBillNo(bill.getString("billno"));
		settleVO.setBizdate(bill.getDate("bizdate"));
		// The bill type comes only from the map lookup by bill type id; unlike the AP converter,
		// there is no fallback to the bill type number when the lookup gives nothing.
		settleVO.setBillType(BillTypeConsts.getBillTypeMap().get(bill.getLong("billtype.id")));
		settleVO.setCurrencyId(bill.getLong("currency.id"));
		// The base currency's amount precision is read from the head and copied onto every VO of
		// the bill.
		settleVO.setBasePrecision(bill.getInt("basecurrency.amtprecision"));
		settleVO.setQuotation(bill.getString("quotation"));
		settleVO.setExchangeRate(bill.getBigDecimal("exchangerate"));
		settleVO.setAsstActType(bill.getString("asstacttype")); // 辅助核算类型
		settleVO.setAsstActId(bill.getLong("asstact.id")); // 辅助核算id
		settleVO.setAsstActName(bill.getString("asstact.name")); // 辅助核算名称
	}

}
