/*
 * Payment-dimension settlement rule. match passes at once when the scheme is prioritised by
 * dimension. Otherwise it defers to CommonSettleServiceHelper. isApplicable lets callers skip this
 * rule for schemes that do not use one of four settle relations.
 */
package kd.fi.arapcommon.service.settle.match.base;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @Description 付款维度匹配规则
 */
public class PayDimensionMatch implements ISettleMatch {

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme) {
        // 付款维度优先级
        if(scheme.isPriorityByDim()){
            return true;
        }

        // The third argument, derived from the scheme, tells the helper whether to compare only
        // the main dimension.
        return CommonSettleServiceHelper.payDimensionMatch(main, asst, CommonSettleServiceHelper.isMatchByMainDimOnly(scheme));
    }

    /**
     * 是否需要匹配该规则
     */
    public static boolean isApplicable(SettleSchemeVO scheme){
        // A null scheme or a null settle relation means the rule does not apply.
        if(scheme == null){
            return false;
        }
        String settleRelation = scheme.getSettleRelation();
        if(settleRelation == null){
            return false;
        }
        // 以下4种类型需要判断付款维度
        return SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APSELF.getValue().equals(settleRelation)
                || SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.ARSELF.getValue().equals(settleRelation);
    }
}
