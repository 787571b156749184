/*
 * Finishes or reverses initialization for the init records of a list of organizations, chosen by
 * org number. When isFinish is "1", records not yet finished are loaded and the "submit" operation
 * runs on them. Any other value loads finished records and runs "anticloseinit". The field list
 * depends on whether the entity is ap_init. Any exception becomes a failure result whose error
 * code is picked by the same entity test.
 */
package kd.fi.arapcommon.ct.api;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 *
 * description : 跨租户处理结束与初始化、反初始化间的关系
 */
@ApiController(value="FinishAndAntFinishApiController", desc = "结束初始化反初始化api")
public class FinishAndAntFinishApiController {
    private static final Log logger = LogFactory.getLog(FinishAndAntFinishApiController.class);

    @ApiPostMapping(value = "/FinisAntFinshInit", desc = "多租户初始化")
    public CustomApiResult<@ApiResponseBody OperationResult> FinisAntFinshInit
            (@ApiParam(value = "isFinish", required = true) String isFinish,@ApiParam(value = "entity", required = true) String entity
                    ,@ApiParam(value = "orgs", required = true) List<String> orgs) {
        //初始话单据的结束初始化状态
        OperationResult rusult=new OperationResult();
        // An empty org list returns an empty success result without querying anything.
        if(orgs.size()==0){
            logger.info("FinishAndAntFinishApiController.FinisAntFinshInit is empty");
            return CustomApiResult.success(rusult);
        }
        logger.info("FinisAntFinshInit.isFinish:"+isFinish+",orgs:"+orgs);
        try {

            // Only the exact string "1" finishes; "0", null or any other value takes the reversing
            // branch.
            if ("1".equals(isFinish)) {
                //组装数据
                DynamicObject[] inits= new DynamicObject[0];
                // ap_init loads invoice, business, payment and total amounts per entry; any other
                // entity loads the bad-debt policy, exchange-rate table and the e_-prefixed amount
                // fields instead.
                if("ap_init".equals(entity)) {
                    // Filtering on isfinishinit = false means records already finished are not
                    // loaded again, so a repeated call finds nothing left to submit.
                    inits = BusinessDataServiceHelper.load(entity, "org,id,isfinishinit,startdate,"
                                    + "startperiod,curperiod,currentdate," +
                                    "entryentity.asstacttype,entryentity.asstact,entryentity.currency,entryentity" +
                                    ".invoiceamount,entryentity.businessamount,entryentity.paymentamount,entryentity" +
                                    ".totalamount",
                            new QFilter[]{new QFilter("org.number", "in",orgs).and("isfinishinit", "=", Boolean.FALSE)});
                }else{
                    inits = BusinessDataServiceHelper.load(entity, "baddebtpolicy,org,id,isfinishinit,startdate,"
                                    + "startperiod,curperiod,currentdate,policyid,"
                                    + "policytype,exratetable,entryentity.asstacttype,entryentity.e_asstacttype,entryentity.e_asstact,entryentity.e_currency,entryentity.businessamount"
                                    + ",entryentity.e_finrecamt,entryentity.e_recamt,"
                                    + "entryentity.e_balanceamt,entryentity.e_baddebtamt",
                            new QFilter[]{new QFilter("org.number", "in", orgs).and("isfinishinit", "=", Boolean.FALSE)});
                }
                // With no matching records the operation is skipped, and the empty OperationResult
                // created above is what gets asserted and returned.
                if(inits.length>0) {
                    rusult = OperationServiceHelper.executeOperate("submit", entity, inits,
                            OperateOption.create());
                }

            } else {
                DynamicObject[] inits= new DynamicObject[0];
                // Mirrors the finishing branch, but only loads records whose isfinishinit is true.
                if("ap_init".equals(entity)) {
                    inits = BusinessDataServiceHelper.load(entity, "org,id,isfinishinit,startdate,"
                                    + "startperiod,curperiod,currentdate," +
                                    "entryentity.asstacttype,entryentity.asstact,entryentity.currency,entryentity" +
                                    ".invoiceamount,entryentity.businessamount,entryentity.paymentamount,entryentity" +
                                    ".totalamount",
                            new QFilter[]{new QFilter("org.number", "in",orgs).and("isfinishinit", "=", Boolean.TRUE)});
                }else{
                    inits = BusinessDataServiceHelper.load(entity, "baddebtpolicy,org,id,isfinishinit,startdate,"
                                    + "startperiod,curperiod,policyid,policytype,exratetable,currentdate," +
                                    "entryentity.asstacttype,entryentity" +
                                    ".e_asstacttype,entryentity.e_asstact," +
                                    "entryentity.e_currency,entryentity.businessamount,entryentity.e_finrecamt,entryentity.e_recamt" +
                                    ",entryentity.e_balanceamt," +
                                    "entryentity.e_baddebtamt",
                            new QFilter[]{new QFilter("org.number", "in",orgs).and("isfinishinit", "=", Boolean.TRUE)});
                }
                  if(inits.length>0) {
                      rusult = OperationServiceHelper.executeOperate("anticloseinit", entity, inits,
                              OperateOption.create());
                  }

            }
            // This runs inside the try, so anything it throws goes to the catch block like an
            // exception from load or executeOperate.
            OperationHelper.assertResult(rusult);
            return CustomApiResult.success(rusult);
        }catch (Exception e){
            logger.info("FinishAndAntFinishApiController error message:"+e.getMessage());
            // ap_init selects the AP error code; every other entity selects the AR code. The
            // exception message is appended to the code's message.
            boolean isAp = "ap_init".equals(entity);
            return CustomApiResult.fail(isAp ? ApiErrorCode.AP_APINITSETTING_001.getCode() : ApiErrorCode.AR_ARINITSETTING_001.getCode(),
                    (isAp ? ApiErrorCode.AP_APINITSETTING_001.getErrorMsg() : ApiErrorCode.AR_ARINITSETTING_001.getErrorMsg()) + e.getMessage());
        }

    }

}
