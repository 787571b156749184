/*
 * Forwards a freeze or unfreeze of payment-apply bills to the applying group's tenant. accept
 * reads the affected ap_payapply rows and keeps those with a source-system bill id. If any remain,
 * it copies the incoming FreezeVO into a CtFreezeVO whose ids point at the source bills and posts
 * it as JSON to the CT_APPLY_FREEZE web API. Nothing is sent when no row has a source-system bill
 * id.
 */
package kd.fi.arapcommon.ct.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.CtsyBaseServiceHelper;
import kd.fi.arapcommon.ct.param.ApiUrlEnum;
import kd.fi.arapcommon.ct.vo.freeze.CtFreezeVO;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

public class CtPayApplyFreezeHandler implements Consumer<FreezeVO> {
    @Override
    public void accept(FreezeVO vo) {
        QFilter filters;
        // Entry-level freezes select by entry id and whole-bill freezes by header id; either way
        // the query returns one row per entry.
        if(vo.isEntryFreeze()){
            filters=new QFilter("entry.id","in",vo.getEntryIds());
        }else{
            filters=new QFilter("id","in",vo.getPkIds());
        }
        DynamicObjectCollection dyc = QueryServiceHelper.query("ap_payapply",
                "id,entry.id as entryid,entry.e_srcbillid,entry.e_srcsysbillentryid as e_srcsysbillentryid,entry.e_srcsysbillid as e_srcsysbillid",
                filters.toArray());
        //查到当前租户，需要找到申请集团
        CtsyTenant applyAcct = CtsyBaseServiceHelper.getCtsyTenant(vo.getOrgId());
        List<Long> entryIds = new ArrayList<>();
        List<Object> pkIds = new ArrayList<>();
        // Rows without e_srcsysbillid are skipped; each kept row must hold numeric text in both
        // source-system fields, since both go through Long.valueOf.
        dyc.stream().filter(e->StringUtils.isNotEmpty(e.getString("e_srcsysbillid"))).forEach(e->{
            entryIds.add(Long.valueOf(e.getString("e_srcsysbillentryid")));
            pkIds.add(Long.valueOf(e.getString("e_srcsysbillid")));
        });

     //存在来源单据时调用冻结接口通知申请方
        if(entryIds.size()>0){
            Map<String, Object> params = new HashMap<>(8);
            CtFreezeVO ctFreezeVO=new CtFreezeVO();
            // Several entries of one source bill repeat its id, e.g. three entries of bill 7 give
            // pkIds [7, 7, 7], so both id lists are de-duplicated before sending.
            ctFreezeVO.setEntryIds(entryIds.stream().distinct().collect(Collectors.toList()));
            ctFreezeVO.setPkIds(pkIds.stream().distinct().collect(Collectors.toList()));
            ctFreezeVO.setBillEntity(vo.getBillEntity());
            ctFreezeVO.setFreezeState(vo.getFreezeState());
            ctFreezeVO.setEntryFreeze(vo.isEntryFreeze());
            ctFreezeVO.setFreezeMsg(vo.getFreezeMsg());
            ctFreezeVO.setFreezeOpKey(vo.getFreezeOpKey());
            ctFreezeVO.setEntryShow(vo.isEntryShow());
            ctFreezeVO.setEntryEntity(vo.getEntryEntity());
            ctFreezeVO.setOpType(vo.getOpType());
            ctFreezeVO.setOrgId(vo.getOrgId());
            ctFreezeVO.setSuccess(vo.isSuccess());
            ctFreezeVO.setMsg(vo.getMsg());


            // The whole VO travels as one JSON string under the freezeVO key, so the receiving API
            // must parse it back into the same shape.
            params.put("freezeVO",JsonUtils.objToJson(ctFreezeVO));
            CtBotpHelper.doPostWebApi(applyAcct,ApiUrlEnum.CT_APPLY_FREEZE.getValue(),params);
        }
    }



}
