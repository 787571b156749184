/*
 * Looks up arap_execcontrol records and runs the plugin classes they name. Records are found in
 * one of two ways: by business object, operation point and control type (the list that
 * getExecControlValidator turns into validators), or singly by number. execCustomizeCtrlService
 * resolves the plugin through ExecCtrlServiceFactory. When the record carries a data filter, only
 * the bills that match it are passed on. A missing or unresolvable controller falls back to the
 * caller's defaultValue. The class also dispatches the lock and settle field check by entity and
 * builds the localized message that lists duplicate bill numbers.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;
import kd.fi.arapcommon.check.helper.FinArBillCheckHelper;
import kd.fi.arapcommon.check.helper.PayBillCheckHelper;
import kd.fi.arapcommon.check.helper.RecBillCheckHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.helper.BOTPConditionHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ExecCtrlHelper {

    private static final Log logger = LogFactory.getLog(ExecCtrlHelper.class);

    /**
     * Builds one validator per record from its plugin class name via BeanFactory; a null or empty
     * array yields an empty list. Records whose class cannot be found are logged with their
     * business object number and skipped, so the list can be shorter than the input.
     */
    public static List<AbstractExecControlValidator> getExecControlValidator(DynamicObject[] execControls) {

        List<AbstractExecControlValidator> execControlValidators = new ArrayList<AbstractExecControlValidator>(2);
        if(EmptyUtils.isNotEmpty(execControls)){
            for (DynamicObject execControl : execControls) {
                try {
                    // Only ClassNotFoundException is caught, so a class that loads but is not an
                    // AbstractExecControlValidator throws ClassCastException to the caller.
                    AbstractExecControlValidator execControlValidator = (AbstractExecControlValidator)BeanFactory.getBean(Class.forName(execControl.getString("plugin")));
                    execControlValidators.add(execControlValidator);
                } catch (ClassNotFoundException ignored) {
                    logger.info("ExecCtrlHelper getExecControlValidator ClassNotFoundException is : " + execControl.getString("bizobj.number"));
                }
            }
        }
        return execControlValidators;
    }
    /**
     * 统一执行控制器执行
     * @param number    控制器实体 arap_execcontrol#number
     */
    public static <T> T execCustomizeCtrlService(String number, T defaultValue, Object... param){
        // The factory returns null when the record is missing, has no valid plugin or is disabled,
        // and each of these cases gives defaultValue. Unlike the DynamicObject overload, no data
        // filter is applied here: all params reach execute unchanged.
        if (StringUtils.isEmpty(number)) {
            return defaultValue;
        }

        IExecCtrlService<T> ctrlService
                = ExecCtrlServiceFactory.getCtrlService(number);
        if(ctrlService == null){
            return defaultValue;
        }else{
            return ctrlService.execute(param);
        }
    }


    @SdkDeprecated
    public static DynamicObject[] getNormalExecControl(String entityName,String opName){
        // Same as the three-argument getExecControl with ctrlType "error".
        return getExecControl(entityName , opName, "error");
    }

    public static DynamicObject[] getExecControl(String entityName, String opName, String ctrlType) {
        // Every condition must hold: enabled, status 'C', plugin mode, the operation listed in
        // ctrlpoint, a non-blank plugin and the given control type.
        QFilter filter = new QFilter("bizobj.number", "=", entityName);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("status", "=", 'C');
        filter.and("ctrlmode", "=", "plugin");
        // The operation must sit between commas in ctrlpoint. A stored ",save,audit," matches
        // opName "audit" but not "aud", so a stored value without leading and trailing commas
        // cannot match its first or last operation.
        filter.and("ctrlpoint", "like", "%," + opName + ",%");
        filter.and("plugin", "not in", Arrays.asList("", " "));
        filter.and("ctrltype", "=", ctrlType);

        Map<Object, DynamicObject> arApExecControl = BusinessDataServiceHelper.loadFromCache("arap_execcontrol", new QFilter[]{filter});
        // An empty result gives a zero-length array, never null.
        return EmptyUtils.isEmpty(arApExecControl) ? new DynamicObject[]{} : arApExecControl.values().toArray(new DynamicObject[]{});
    }

    /**
     * 校验单据名义金额、锁定字段是否合法
     */
    public static void checkBillAmount(String entity,Set<Long> ids){
    	
    	// Null or empty ids return at once, without calling any check helper.
    	if(ObjectUtils.isEmpty(ids)) {
    		return;
    	}
    	
    	// Only these four entity numbers are checked; any other entity passes silently.
    	if("ap_finapbill".equals(entity)){
    		FinApBillCheckHelper.checkLockAndSettleField(ids);
    	}else if("ar_finarbill".equals(entity)){
    		FinArBillCheckHelper.checkLockAndSettleField(ids);
    	}else if("cas_paybill".equals(entity)){
    		PayBillCheckHelper.checkLockAndSettleField(ids);
    	}else if("cas_recbill".equals(entity)){
    		RecBillCheckHelper.checkLockAndSettleField(ids);
    	}
    }


    /**
     * Null or empty billNos returns null. Otherwise isApply chooses the localized payment
     * application name over the payables bill name.
     */
    public static String getSameBillMessage(List<String> billNos, boolean isApply) {
        if(billNos != null && !billNos.isEmpty()){
            String finApName = ResManager.loadKDString("财务应付单", "ExecCtrlHelper_1", "fi-arapcommon");
            String applyName = ResManager.loadKDString("付款申请单", "ExecCtrlHelper_2", "fi-arapcommon");

            String billName = isApply?applyName:finApName;
            return getSameBillMessage(billNos, billName);
        }
        return null;
    }

    public static String getSameBillMessage(List<String> billNos, String billName) {
        // The count fills %1$s and the bill name fills %2$s, although the name comes first in the
        // text.
        String message = String.format(ResManager.loadKDString("已为您筛选出相同单据信息的“%2$s”数量：%1$s，单据编号为：", "ExecCtrlHelper_3", "fi-arapcommon"), billNos.size(), billName);
        // With more than three numbers only the first three are shown, followed by an ellipsis, so
        // A,B,C,D becomes "A，B，C ...". Otherwise all are joined with 、 and the last ends with 。,
        // so [A,B] gives "A、B。".
        if(billNos.size() > 3){
            message = message.concat(String.format(ResManager.loadKDString("%1$s，%2$s，%3$s ...", "ExecCtrlHelper_4", "fi-arapcommon"), billNos.get(0), billNos.get(1), billNos.get(2)));
        } else{
            for(int i = 0; i < billNos.size(); i++){
                if(i == billNos.size() - 1){
                    message = message.concat(String.format(ResManager.loadKDString("%1$s。", "ExecCtrlHelper_5", "fi-arapcommon"), billNos.get(i)));
                } else{
                    message = message.concat(String.format(ResManager.loadKDString("%1$s、", "ExecCtrlHelper_6", "fi-arapcommon"), billNos.get(i)));
                }
            }
        }
        return message;
    }
    /**
     * 获取单个执行控制器
     * @param number    控制器实体 arap_execcontrol#number
     */
    public static DynamicObject getExecControl(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }

        // Only number, enable and status are filtered here; no plugin, control type or operation
        // condition applies, unlike the three-argument lookup.
        QFilter filter = new QFilter("number", "=", number);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("status", "=", 'C');
        return BusinessDataServiceHelper.loadSingle("arap_execcontrol", new QFilter[]{filter});
    }

    public static Set<String> getExecControlSelectors(DynamicObject execControl){
        Set<String> selectors = new HashSet<>();

        // A null record or an empty data filter returns an empty, modifiable set.
        if(null == execControl)
            return selectors;

        String dataFilterJson = execControl.getString("datafilterjson_tag");
        if(StringUtils.isEmpty(dataFilterJson))
            return selectors;

        //获取单据数据主实体ID，并以此为依据获取主实体元数据
        String entityId = execControl.getDynamicObject("bizobj").getString("id");
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityId);

        //调用BOTP过滤扩展获取本次实际需要查询的列表
        Set<String> tempSelectors = BOTPConditionHelper.getFormulaFieldsName(billEntityType.getName(), dataFilterJson);
        selectors.addAll(tempSelectors);

        return selectors;
    }


    /**
     * 统一执行控制器执行
     * @param param     执行控制器参数
     */
    public static <T> T execCustomizeCtrlService(DynamicObject execControl, T defaultValue, Object... param){
        // A null record, an unresolvable plugin or no matching bills all give defaultValue.
        // Resolution here builds a new service instance on each call and does not check the
        // record's enable flag.
        if(null == execControl){
            logger.warn("execCustomizeCtrlService：param[execControl] is null.");
            return defaultValue;
        }

        IExecCtrlService<T> ctrlService
                = ExecCtrlServiceFactory.getCtrlService(execControl);
        if(ctrlService == null){
            logger.warn("execCustomizeCtrlService：ctrlService is null.");
            return defaultValue;
        }

        //如果过滤条件是空的，不需要做数据条件判断了，直接返回
        String dataFilterJson = execControl.getString("datafilterjson_tag");
        if(ObjectUtils.isEmpty(dataFilterJson)) {
            return ctrlService.execute(param);
        }

        //如果过滤条件不是空的，那么业务允许传入数据值，这里进行实际业务数据过滤，未过滤到的数据抛弃
        DynamicObject[] oldBills = null;
        try {
            // The cast succeeds only when the varargs array itself is a DynamicObject[], that is,
            // when the caller passed a DynamicObject[] directly. Any other arguments throw
            // ClassCastException and are executed unfiltered.
            oldBills = (DynamicObject[]) param;
        } catch (Exception ex) {
            //业务未传入业务数据时候可能会出现这个异常，这里不做任何数据处理
            logger.warn("execCustomizeCtrlService：param is not DynamicObject[].");
            return ctrlService.execute(param);
        }

        // For example, three bills of which two match the filter mean execute gets a new
        // two-element array; when none match, execute is not called at all.
        List<DynamicObject> filterBills = new ArrayList<>(oldBills.length);
        for (DynamicObject bill : oldBills) {
            //按过滤条件匹配单据
            boolean isMatch = BOTPConditionHelper.isMatch(bill, dataFilterJson, false);
            if(isMatch){
                filterBills.add(bill);
            }
        }

        if(filterBills.size() > 0){
            //经过过滤后，还有匹配的数据，则进一步执行控制器获取后续结果
            return ctrlService.execute(filterBills.toArray(new DynamicObject[0]));
        }else{
            //不然直接返回默认值
            return defaultValue;
        }
    }
}
