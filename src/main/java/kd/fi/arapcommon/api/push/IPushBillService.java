package kd.fi.arapcommon.api.push;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 下推赋值微服务接口，支持单据体下推
 * 
 */
@KSObject
@SdkPublic
public interface IPushBillService {
	
	
	/**
	 * 根据单据编号给对应单据下推赋值
	 * 
	 * @param billEntityNumber 表单编号
	 * @param assignBillPushParam 下推赋值实体列表
	 * @return 下游单据, 和下推前的列表的assignBillPushParam一一对应，如下推失败，对应的位置是null
	 */

	@KSMethod
	@SdkDeprecated
	List<Object> assignBillPush(String billEntityNumber, List<AssignBillPushParam> assignBillPushParam);
	/**
	 * 
	 * @param billEntityNumber 表单编号
	 * @param assignBillPushParam 下推赋值实体列表
	 * @param matchServiceClass 单据下推的处理类
	 * @return 下游单据, 和下推前的列表的assignBillPushParam一一对应，如下推失败，对应的位置是null
	 */
	@KSMethod
	List<Object> assignBillPush(String billEntityNumber, List<AssignBillPushParam> assignBillPushParam,String matchServiceClass);
	
	/**
	 * 根据单据编号，分录标识来给对应单据下推赋值
	 * @param billEntityNumber 表单编号
	 * @param entryKey 分录标识
	 * @param assignBillEntryPushParam 分录下推赋值实体列表
	 * @return 下游单据, 和下推前的列表的assignBillPushParam一一对应，如下推失败，对应的位置是null
	 */
	@KSMethod
	@SdkDeprecated
	List<Object> assignBillEntryPush(String billEntityNumber, String entryKey, List<AssignBillPushParam> assignBillEntryPushParam);
	/**
	 * 根据单据编号，分录标识来给对应单据下推赋值
	 * 
	 * @param billEntityNumber 表单编号
	 * @param entryKey         分录标识
	 * @param assignBillPushParam 分录下推赋值实体列表
	 * @param matchServiceClass 单据下推的处理类
	 * @return 下游单据, 和下推前的列表的assignBillPushParam一一对应，如下推失败，对应的位置是null
	 */
	@KSMethod
	@SdkDeprecated
	List<Object> assignBillEntryPush(String billEntityNumber, String entryKey, List<AssignBillPushParam> assignBillPushParam,String matchServiceClass);
	
	/**
	 * 返回下推服务名
	 */
	@SdkDeprecated
	@KSMethod
	String getServiceName();
}
