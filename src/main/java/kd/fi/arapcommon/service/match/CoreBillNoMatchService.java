/*
 * Decides whether a main settlement record and a candidate record belong together by their core
 * bill numbers and entry sequences, then also requires matching currency and pay dimensions. A
 * separate check compares the assist account type and id. A match found for an ar_finarbill
 * candidate also marks the scheme as confirmed. Later checks can only add a match, never remove
 * one.
 */
package kd.fi.arapcommon.service.match;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.enums.SettleEntryEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 核心单据编码查找结算匹配服务，规则为：分录行上的核心单据号+核心单据分录行号 与 自身单据核心单据号+自身单据核心单据分录行号 一致。
 *
 */
public class CoreBillNoMatchService extends AbstractMatchService{
	@Override
	public boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
		boolean match =false;
		String coreBillNo = main.getEntryCoreBillNum();//核心单据号
		String coreBillSeq = main.getEntryCoreBillseq();//核心单据分录行号
		String asstCoreNo = asst.getEntryCoreBillNum();//比对核心单据号
		String asstCoreSeq = asst.getEntryCoreBillseq();//比对核心单据分录行号
		String mainBillNo = main.getBillNo();
		String asstCoreType = asst.getEntryCoreBillType();
		String mainEntrySeq = main.getEntrySeq();
		// When the candidate's core bill is of type ar_finarbill, its core number must equal the
		// main record's own bill number. The entry sequence is then checked only if the scheme
		// does not settle at plan level.
		if("ar_finarbill".equals(asstCoreType)){
			if(mainBillNo.equals(asstCoreNo)){
				if(SettleEntryEnum.PLAN.getValue() == scheme.getSettleEntryParam()){//计划调整表，不考虑分录粒度的匹配
					match = true;
					scheme.setConfirmLogo(true);
				}else{
					// A sequence of "0" points at the header, so it matches any entry of the main
					// bill. Otherwise the main entry sequence must equal it, e.g. "3" against "3".
					if("0".equals(asstCoreSeq)){//核心单据分录行号为0，对应本单据表头
						match = true;
						scheme.setConfirmLogo(true);//标注确认
					}else if(mainEntrySeq.equals(asstCoreSeq)){//分录行号一致
						match = true;
						scheme.setConfirmLogo(true);
					}
				}
			}
			
		}
		if(!ObjectUtils.isEmpty(coreBillNo) && coreBillNo.equals(asstCoreNo)){//结算分录核心单据编码已输入且一致
			// A blank sequence on either side, or "0" on the candidate, accepts the whole bill.
			// E.g. main "2" with candidate "0" matches, but main "2" with candidate "5" does not.
			if(ObjectUtils.isEmpty(coreBillSeq) || ObjectUtils.isEmpty(asstCoreSeq) || "0".equals(asstCoreSeq)){//结算分录核心单据行号未输入或者分录核心单据未录或者为0（表头）
				match = true;
			}else{
				if(coreBillSeq.equals(asstCoreSeq)){
					match = true;
				}
			}
		}else{
			// Fallback when the entry core numbers differ: the main record's header core number
			// must contain the candidate's. A non-empty corebillno extension on the main record
			// narrows this to an exact match.
			if(!ObjectUtils.isEmpty(asstCoreNo) && main.getCoreBillNum().contains(asstCoreNo)){//主单据核心单据号包含比对核心单据号
				Map<String, Object> extFields = main.getExtFields();
				Object planCoreBillNo = extFields.get("corebillno");//结算计划的核心单据号
				if(planCoreBillNo == null || !StringUtils.isNotEmpty((String) planCoreBillNo)){
					match = true;
				}else{//结算计划核心单据号需与比对核心单据号一致
					if(planCoreBillNo.equals(asstCoreNo)){
						match = true;
					}
				}
			}
		}
		// Short-circuits, so the currency and pay-dimension checks run only after a core match.
		return match && currencyMatch(main, asst, scheme) &&
				CommonSettleServiceHelper.payDimensionMatch(main, asst, CommonSettleServiceHelper.isMatchByMainDimOnly(scheme));
	}
	@Override
	protected boolean otherMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
		Map<Long, Long> asstTypeToMasterIdMap = scheme.getAsstactIdToMasterIdMap();
		// Types must be equal and neither id may be 0, which rejects records without an assist
		// account.
		if(!main.getAsstActType().equals(asst.getAsstActType()) || main.getAsstActId() == 0 ||
                asst.getAsstActId() == 0){
            return false;
        }else{
        	boolean isSupplierOrCustomer = "bd_supplier".equals(main.getAsstActType()) ||
    				"bd_customer".equals(main.getAsstActType());
    		if(isSupplierOrCustomer){//供应商、客户使用主数据ID作为维度比较
    			// Supplier and customer ids are translated through the scheme's map, so two
    			// different ids sharing one master id count as the same party.
    			if(asstTypeToMasterIdMap.get(main.getAsstActId()).equals(asstTypeToMasterIdMap.get(asst.getAsstActId()))){
    				return true;
    			}
    		}else{//其他辅助核算类型直接比较ID
    			if(main.getAsstActId() == asst.getAsstActId()){
    				return true;
    			}
    		}
        }
		return false;
	}
}
