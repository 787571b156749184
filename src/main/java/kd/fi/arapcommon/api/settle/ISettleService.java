/*
 * Declares the settlement operations callable through this service, all returning a SettleResult.
 * The settle overloads identify the operating bill and the bill it is settled against by id, bill
 * number, single entry id or sets of ids. The assignSettle overloads also carry BigDecimal amounts
 * allotted on the source and destination side. Both groups also accept a single parameter object.
 */
package kd.fi.arapcommon.api.settle;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * The KSObject and KSMethod annotations come from the platform's script annotation package and are
 * applied to the type and to every method. SdkDeprecated on the type marks the whole contract as
 * deprecated while SdkPublic keeps it in the public SDK surface.
 */
@KSObject
@SdkDeprecated
@SdkPublic
public interface ISettleService {

	@KSMethod
	public SettleResult settle(long orgId, long billId, long entryId);
	
	@KSMethod
	public SettleResult settle(long orgId, long billId,String billNo, long entryId);
	
	@KSMethod
	public SettleResult settle(long orgId, String billNo, long entryId1, String billNo1, long entryId2);

	/**
	 * The set-based overloads let one call cover several bills and entries instead of one bill and
	 * one entry.
	 */
	@KSMethod
	public SettleResult settle(long orgId, Set<Long> billIds, Set<Long> entryIds);
	
	@KSMethod
	public SettleResult settle(long orgId, Set<Long> billIds,String billNo, Set<Long> entryIds);
	
	/**
	 * 结算操作单据与被结算单据
	 * @param orgId 财务组织id
	 * @param srcBillNo 操作单据单号
	 * @param srcEntryIds 操作单据分录ids
	 * @param destBillNo 被结算单据单号
	 * @param destEntryIds 被结算单据分录IDS
	 */
	@KSMethod
	public SettleResult settle(long orgId, String srcBillNo, Set<Long> srcEntryIds, String destBillNo,
			Set<Long> destEntryIds);
	
	@KSMethod
	public SettleResult settle(NoAssignSettleParam param);
	
	/**
	 * These three variants work at bill level with no entry id. Each passes an allotted amount for
	 * the source bill and one for the destination bill.
	 */
	@KSMethod
	public SettleResult assignSettle(long orgId, long srcBillId,
			BigDecimal srcBillAllotAmt,long destBillId,BigDecimal destBillAllotAmt);
	
	@KSMethod
	public SettleResult assignSettle(long orgId, long srcBillId,
			BigDecimal srcBillAllotAmt, String destBillNo,long destBillId,BigDecimal destBillAllotAmt);
	
	@KSMethod
	public SettleResult assignSettle(long orgId, String srcBillNo,long srcBillId,
			BigDecimal srcBillAllotAmt, String destBillNo,long destBillId,BigDecimal destBillAllotAmt);

	/**
	 * These variants add a source entry id and a destination entry id, so the allotted amounts
	 * apply to single entries rather than whole bills.
	 */
	@KSMethod
	public SettleResult assignSettle(long orgId, long srcBillId,long srcEntryId,
			BigDecimal srcBillAllotAmt,long destBillId,long destEntryId,BigDecimal destBillAllotAmt);
	
	@KSMethod
	public SettleResult assignSettle(long orgId, long srcBillId,long srcEntryId,
			BigDecimal srcBillAllotAmt, String destBillNo,long destBillId,long destEntryId,BigDecimal destBillAllotAmt);
	
	@KSMethod
	public SettleResult assignSettle(long orgId, String srcBillNo,long srcBillId,long srcEntryId,
			BigDecimal srcBillAllotAmt, String destBillNo,long destBillId,long destEntryId,BigDecimal destBillAllotAmt);

	/**
	 * 分摊结算
	 */
	@SdkDeprecated
	@KSMethod
	public SettleResult assignSettle(AssignSettleParam assignSettleParam);
	
}
