/*
 * Splits whole source bills into several new bills of the same entity, one per pushed bill and per
 * transfer tag, and saves them. A subclass's initParams supplies the entity and field keys, so
 * init must run before transfer. transfer locks the source ids and pushes them through a
 * conversion rule. It then clones each pushed bill once per tag entry and prorates amounts into
 * the clone's head and detail entries through the abstract fill hooks. Finally it validates,
 * saves, restores attachments, optionally submits and passes the sources to disposeSrcBills.
 * Rounding remainders go to the last bill, tag or entry so the parts add back to the totals they
 * split.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPAttachmentHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.PushResult;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.validator.DecimalScopeValidator;

/**
 * 整单转付
 */
public abstract class TransferAllService {
	protected final static Log logger = LogFactory.getLog(TransferAllService.class);
	protected DynamicObject transferInfo;
	/**
	 * Entity key of the bill being transferred; the push uses it as both source and target, and
	 * locking, save, submit and the attachment metadata lookup all use it too.
	 */
	protected String finBillKey;
	protected String finDetailEntryKey;
	protected String finPlanEntryKey;
	/**
	 * Field on each detail entry holding its unlocked amount; calculateAndFillDetailEntry prorates
	 * by these values and, for the last tag, gives each entry what remains of its own value.
	 */
	protected String finDetailEntryUnLockKey;
	/**
	 * Decimal places for transfer-currency amounts; every prorated amount in this class is rounded
	 * half-up to this scale.
	 */
	protected int currencyPrecison;
	protected int localCurrencyPrecison;
	/**
	 * Conversion mode; getLocalAmt multiplies by the rate when it is "0" and divides by it
	 * otherwise.
	 */
	protected String quotation;
	protected BigDecimal exchange;
	/**
	 * Conversion rule id passed to the push in transfer; it is expected to be set by initParams.
	 */
	protected String ruleId;
	protected DynamicObject[] needMatchSplitSchemes;
	protected String finHeadPriceTaxTotalLocalKey;
	protected String finHeadDueDate;
	protected Map<String, Set<String>> extendFields = new HashMap<>(2);
	protected boolean isMaterialSettle;

	/**
	 * Reads precisions, quotation and rate straight from the transfer info; the entity and field
	 * keys stay null until init calls initParams.
	 */
	public TransferAllService(DynamicObject transferInfo) {
		this.transferInfo = transferInfo;
		localCurrencyPrecison = transferInfo.getInt("basecurrency.amtprecision");
		currencyPrecison = transferInfo.getInt("fincurrency.amtprecision");
		quotation = transferInfo.getString("quotation");
		exchange = transferInfo.getBigDecimal("head_exchangerate");
	}

	/**
	 * initParams must run first because the split-scheme lookup uses finBillKey, which only
	 * initParams sets.
	 */
	public TransferAllService init() {
		initParams();
		needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBillKey, transferInfo.getLong("org.id"));
		return this;
	}

	/**
	 * Implementations must set at least finBillKey, ruleId, finDetailEntryKey and
	 * finDetailEntryUnLockKey, since transfer and the proration code read them.
	 */
	protected abstract void initParams();

	/**
	 * Steps run in a fixed order: lock, push, build clones, post-process, validate, then save,
	 * attachments, optional submit and source disposal; if any step in the try block throws, BOTP
	 * links are cleaned before rethrowing.
	 */
	public void transfer() {
		logger.info("TransferAllService.transfer() start");

		// 获取转出方信息
		DynamicObjectCollection transferFromInfos = transferInfo.getDynamicObjectCollection("entryentity");
		// Each entryentity row's id is a source bill id; the same list is locked, pushed and later
		// handed to postProcessTransferBill and disposeSrcBills.
		List<Long> transferFromIds = transferFromInfos.stream().map(info -> info.getLong("id")).collect(Collectors.toList());

		// 加锁
		ConcurrencyCtrlUtil.addCtrlInTX(finBillKey, "transferall", new HashSet<>(transferFromIds), false);

		// 下推
		PushResult pushResult = BOTPHelper.pushWithResult(finBillKey, finBillKey, ruleId, transferFromIds);
		List<DynamicObject> targetBills = pushResult.getTargetBills();
		ConvertOperationResult convertOperationResult = pushResult.getConvertResult();
		logger.info("转出方信息大小：" + transferFromInfos.size() + ",下推单据大小：" + targetBills.size());

		// 获取转付标签信息
		DynamicObjectCollection transferTagInfos = transferInfo.getDynamicObjectCollection("tagentry");

		// 构造单据PK ID与clone pk ID的映射，用于后续附件关联
		Map<Long, List<DynamicObject>> cloneMap = new HashMap<>();

		// 构建多行转付标签的单据行
		List<DynamicObject> TransferBills = buildTransferBills(targetBills, transferFromInfos, transferTagInfos, cloneMap);

		// 后置处理
		postProcessTransferBill(transferFromIds, TransferBills);

		// 校验
		validateTransferBills(TransferBills);

		// 单据保存&提交
		try {
			// One option object serves both save and submit, so both run with warnings and
			// interaction prompts suppressed.
			OperateOption option = OperateOption.create();
			option.setVariableValue("mutex_writeback","false");
			option.setVariableValue("ignorewarn", "true");
			option.setVariableValue("ignoreinteraction", "true");
			OperationResult operateResult = OperationServiceHelper.executeOperate("save", finBillKey, TransferBills.toArray(new DynamicObject[0]), option);
			// Stops here on a failed save, so the catch block removes the BOTP links and nothing
			// is submitted.
			OperationHelper.assertResult(operateResult);

			// 保存下游单据后，获取操作成功的列表，用于后续提交，以及BOTP附件关联
			List<Object> successPkIds = operateResult.getSuccessPkIds();

			// 附件还原
			saveAttachments(convertOperationResult, cloneMap, successPkIds);

			// 提交，根据配置决定是否提交
			if (!isTransferasSaved() && !ObjectUtils.isEmpty(successPkIds)) {
				// Only the keys reported as saved are submitted.
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", finBillKey, successPkIds.toArray(), option);
				OperationHelper.assertResult(submitResult);
			}

			// 源单处理
			disposeSrcBills(transferFromIds, TransferBills);
		} catch(Exception ex) {
			// 异常情况下，清理botp关联数据
			if (!ObjectUtils.isEmpty(TransferBills)) {
				Set<Long> srcBillIds = new HashSet<>(transferFromIds);
				// Ids that are null or zero are dropped, so only bills holding a real id are
				// unlinked from their sources.
				Set<Long> tarBillIds = TransferBills.stream().map(bill -> bill.getLong("id")).filter(id -> id != null && id != 0).collect(Collectors.toSet());
				BOTPHelper.cleanTransferBotpRelation(finBillKey, srcBillIds, tarBillIds);
			}

			logger.error("整单转付失败: " + ex.getMessage(), ex);
			// 向上抛出
			throw ex;
		}

		logger.info("TransferAllService.transfer() end");
	}

	/**
	 * Each pushed bill's attachment info is copied to every clone of that bill, but only to clones
	 * whose key is in the saved set.
	 */
	void saveAttachments(ConvertOperationResult convertOperationResult, Map<Long, List<DynamicObject>> cloneMap, List<Object> successPkIds) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(finBillKey);
		Set<Object> successPkSet = new HashSet<>(successPkIds);
		Map<Object, Map<String, List<AttachmentItemInfo>>> attachments = convertOperationResult.getBillAttachmentPanelInfos();

		// 附件保存
		for (Map.Entry<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentIndex : attachments.entrySet()) {
			// Attachment keys are the pushed bills' primary keys; parsing them as Long matches the
			// keys stored in cloneMap by cloneFunction.
			Long orientTargetBillPk = Long.parseLong(billAttachmentIndex.getKey().toString());
			Map<String, List<AttachmentItemInfo>> billAttachmentItemInfoList = billAttachmentIndex.getValue();
			if (billAttachmentItemInfoList != null && !billAttachmentItemInfoList.isEmpty()) {
				// A bill split into three tags has three clones here, so each of the three saved
				// bills receives the same attachments.
				cloneMap.get(orientTargetBillPk).stream().map(dynamicObject -> (Long)dynamicObject.getPkValue()).forEach(newId -> {
					// 仅处理保存成功的单据
					if (!successPkSet.contains(newId)) {
						return;
					}
					BOTPAttachmentHelper.persistAttachments(dataEntityType, newId, billAttachmentItemInfoList);
				});
			}
		}
	}

	/**
	 * Returns pushed bills × tag entries clones, ordered bill by bill, and fills cloneMap as a
	 * side effect.
	 */
	private List<DynamicObject> buildTransferBills(List<DynamicObject> pushBills, DynamicObjectCollection transferFromInfos, DynamicObjectCollection transferTagInfos, Map<Long, List<DynamicObject>> cloneMap) {
		// 下推的单据*标签分录数量
		List<DynamicObject> transferBills = new ArrayList<>(pushBills.size() * transferTagInfos.size());
		CloneUtils cloneUtil = new CloneUtils(false, true);
		Function<DynamicObject, DynamicObject> cloneFunction = orientBill -> {
			DynamicObject clone = (DynamicObject) cloneUtil.clone(orientBill);
			// Groups clones under the key of the pushed bill they came from, which saveAttachments
			// relies on.
			cloneMap.computeIfAbsent((Long) orientBill.getPkValue(), pk -> new ArrayList<>()).add(clone);

			return clone;
		};

		// 本次申请转付的总可转付金额
		BigDecimal transferTotalAmt = BigDecimal.ZERO;
		// The denominator for each pushed bill's share is the sum of the rows' cantransferamt, not
		// of the pushed bills' pricetaxtotal.
		for (DynamicObject transferFromInfo : transferFromInfos) {
			transferTotalAmt = transferTotalAmt.add(transferFromInfo.getBigDecimal("cantransferamt"));
		}

		// 按照源单下推结果生成单据
		// 首先遍历源单，对每一条源单进行标签内是否分摊
		int srcBillIndex = 0;
		int srcBillSize = pushBills.size();
		int transferTagIndex = 0;
		int transferTagSize = transferTagInfos.size();

		// Per tag position, the running total already given to earlier pushed bills; the last
		// pushed bill takes each tag's value minus this.
		Map<Integer, BigDecimal> remainTransferAllPriceTaxTotalMap = new HashMap<>(transferTagInfos.size());
		Map<Integer, BigDecimal> remainTransferAllAmountMap = new HashMap<>(transferTagInfos.size());

		for (DynamicObject pushBill : pushBills) {
			srcBillIndex++;

			// Reset for each pushed bill, so detail-entry carry-overs never cross from one bill to
			// the next.
			Map<Integer, BigDecimal> remainDetailEntryPriceTaxTotalMap = new HashMap<>(transferTagInfos.size());
			transferTagIndex = 0;

			// 表体需要尾差处理
			// 分摊比例根据含税总价进行分摊
			if (isNoEnd(srcBillIndex, srcBillSize)) {
				BigDecimal pushBillCanTransferAmt = pushBill.getBigDecimal("pricetaxtotal");
				// Example: pushed bills 60 and 40, total 100, gives 0.6 for the first bill. A zero
				// total throws ArithmeticException here when there is more than one pushed bill.
				BigDecimal transverseProportion = pushBillCanTransferAmt.divide(transferTotalAmt, 10, RoundingMode.HALF_UP);

				BigDecimal remainTransferBillTotalAmount = BigDecimal.ZERO;

				for (DynamicObject transferTagInfo : transferTagInfos) {
					transferTagIndex++;
					DynamicObject transferBill = cloneFunction.apply(pushBill);

					BigDecimal transferTagPriceTaxTotal = transferTagInfo.getBigDecimal("transpricetaxtotal");
					BigDecimal transferTagAmount = transferTagInfo.getBigDecimal("transamount");

					BigDecimal transferBillPriceTaxTotal;

					if (isNoEnd(transferTagIndex, transferTagSize)) {
						// With tags 70 and 30 and proportion 0.6, the first tag gets 42.00.
						transferBillPriceTaxTotal = transferTagPriceTaxTotal.multiply(transverseProportion).setScale(currencyPrecison, RoundingMode.HALF_UP);
						remainTransferBillTotalAmount = remainTransferBillTotalAmount.add(transferBillPriceTaxTotal);

					} else {
						// The last tag takes the rest of this bill's pricetaxtotal: 60 - 42 = 18,
						// so the clones sum to the pushed bill.
						transferBillPriceTaxTotal = pushBillCanTransferAmt.subtract(remainTransferBillTotalAmount);
					}

					// The non-tax amount has no remainder step across tags here; each tag's share
					// is rounded on its own.
					BigDecimal transferBillAmount = transferTagAmount.multiply(transverseProportion).setScale(currencyPrecison, RoundingMode.HALF_UP);

					// The first pushed bill seeds the per-tag totals; later non-last bills add to
					// them, so get never meets a missing key here.
					if (srcBillIndex == 1) {
						remainTransferAllPriceTaxTotalMap.put(transferTagIndex, transferBillPriceTaxTotal);
						remainTransferAllAmountMap.put(transferTagIndex, transferBillAmount);
					} else {
						remainTransferAllPriceTaxTotalMap.put(transferTagIndex, remainTransferAllPriceTaxTotalMap.get(transferTagIndex).add(transferBillPriceTaxTotal));
						remainTransferAllAmountMap.put(transferTagIndex, remainTransferAllAmountMap.get(transferTagIndex).add(transferBillAmount));
					}

					calculateAndFillDetailEntry(transferTagIndex, transferTagSize, remainDetailEntryPriceTaxTotalMap, transferBill, transferBillPriceTaxTotal, transferBillAmount);

					fillHead(transferBill, transferTagInfo, transferBillPriceTaxTotal, transferBillAmount);

					calculateAndFillPlanEntry(transferBill, transferBillPriceTaxTotal);

					transferBills.add(transferBill);
				}
			} else {
				for (DynamicObject transferTagInfo : transferTagInfos) {
					transferTagIndex++;
					DynamicObject transferBill = cloneFunction.apply(pushBill);

					BigDecimal transferTagPriceTaxTotal = transferTagInfo.getBigDecimal("transpricetaxtotal");
					BigDecimal transferTagAmount = transferTagInfo.getBigDecimal("transamount");

					// Continuing the example, the last pushed bill gets 70 - 42 = 28 and 30 - 18 =
					// 12, so each tag's totals are fully used.
					BigDecimal transferBillPriceTaxTotal = transferTagPriceTaxTotal.subtract(
							remainTransferAllPriceTaxTotalMap.get(transferTagIndex) == null ? BigDecimal.ZERO : remainTransferAllPriceTaxTotalMap.get(transferTagIndex));

					BigDecimal transferBillAmount = transferTagAmount.subtract(remainTransferAllAmountMap.get(transferTagIndex) == null ? BigDecimal.ZERO : remainTransferAllAmountMap.get(transferTagIndex));

					calculateAndFillDetailEntry(transferTagIndex, transferTagSize, remainDetailEntryPriceTaxTotalMap, transferBill, transferBillPriceTaxTotal, transferBillAmount);

					fillHead(transferBill, transferTagInfo, transferBillPriceTaxTotal, transferBillAmount);

					calculateAndFillPlanEntry(transferBill, transferBillPriceTaxTotal);

					transferBills.add(transferBill);
				}
			}
		}

		return transferBills;
	}

	/**
	 * Spreads one clone's totals over its detail entries by their unlocked amounts, tracking per
	 * entry what earlier tags of the same pushed bill already took.
	 */
	private void calculateAndFillDetailEntry(int transferTagIndex, int transferTagSize, Map<Integer, BigDecimal> remainDetailEntryPriceTaxTotalMap, DynamicObject transferBill, BigDecimal transferBillPriceTaxTotal, BigDecimal transferBillAmount) {
		// 源单 未锁定金额之和
		DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection(finDetailEntryKey);
		BigDecimal unLockTotalAmt = BigDecimal.ZERO;
		for (DynamicObject detailEntry : detailEntries) {
			unLockTotalAmt = unLockTotalAmt.add(detailEntry.getBigDecimal(finDetailEntryUnLockKey));
		}

		// For all tags but the last, each entry gets a proportional share and the last entry takes
		// the rounding remainder.
		if (isNoEnd(transferTagIndex, transferTagSize)) {

			BigDecimal remainDetailEntryTotalAmount = BigDecimal.ZERO;
			BigDecimal remainDetailEntryAmount = BigDecimal.ZERO;

			int detailEntryIndex = 0;
			int detailEntrySize = detailEntries.size();

			for (DynamicObject detailEntry : detailEntries) {
				detailEntryIndex++;

				BigDecimal unLockAmt = detailEntry.getBigDecimal(finDetailEntryUnLockKey);
				// A zero unlocked total throws ArithmeticException here when there are detail
				// entries.
				BigDecimal unLockProportion = unLockAmt.divide(unLockTotalAmt, 10, RoundingMode.HALF_UP);

				BigDecimal detailEntryPriceTaxTotal;
				BigDecimal detailEntryAmount;

				// Example: unlocked 45 and 15, clone total 42: the first entry gets 42 × 0.75 =
				// 31.50 and the last gets 42 - 31.50 = 10.50.
				if (isNoEnd(detailEntryIndex, detailEntrySize)) {
					detailEntryPriceTaxTotal = transferBillPriceTaxTotal.multiply(unLockProportion).setScale(currencyPrecison, RoundingMode.HALF_UP);
					detailEntryAmount = transferBillAmount.multiply(unLockProportion).setScale(currencyPrecison, RoundingMode.HALF_UP);
					remainDetailEntryTotalAmount = remainDetailEntryTotalAmount.add(detailEntryPriceTaxTotal);
					remainDetailEntryAmount = remainDetailEntryAmount.add(detailEntryAmount);
				} else {
					detailEntryPriceTaxTotal = transferBillPriceTaxTotal.subtract(remainDetailEntryTotalAmount);
					detailEntryAmount = transferBillAmount.subtract(remainDetailEntryAmount);
				}

				// The first tag seeds each entry's running total; later tags add to it for the
				// same entry position.
				if (transferTagIndex == 1) {
					remainDetailEntryPriceTaxTotalMap.put(detailEntryIndex, detailEntryPriceTaxTotal);
				} else {
					remainDetailEntryPriceTaxTotalMap.put(detailEntryIndex, remainDetailEntryPriceTaxTotalMap.get(detailEntryIndex).add(detailEntryPriceTaxTotal));
				}

				fillDetailEntry(detailEntry, detailEntryPriceTaxTotal, detailEntryAmount);
			}
		} else {
			BigDecimal remainDetailEntryAmount = BigDecimal.ZERO;
			int detailEntrySize = detailEntries.size();
			// For the last tag, each entry gets its unlocked amount minus what earlier tags took:
			// 45 - 31.50 = 13.50 and 15 - 10.50 = 4.50, together 18.
			for (int detailEntryIndex = 1; detailEntryIndex <= detailEntrySize; detailEntryIndex++) {
				DynamicObject detailEntry = detailEntries.get(detailEntryIndex - 1);
				BigDecimal unLockAmt = detailEntry.getBigDecimal(finDetailEntryUnLockKey);
				BigDecimal detailEntryPriceTaxTotal = unLockAmt.subtract(remainDetailEntryPriceTaxTotalMap.get(detailEntryIndex) == null ? BigDecimal.ZERO : remainDetailEntryPriceTaxTotalMap.get(detailEntryIndex));

				BigDecimal detailEntryAmount;
				if (isNoEnd(detailEntryIndex, detailEntrySize)) {
					BigDecimal unLockProportion = unLockAmt.divide(unLockTotalAmt, 10, RoundingMode.HALF_UP);

					// When the clone's pricetaxtotal equals its amount, each entry's amount is
					// copied from its pricetaxtotal instead of being prorated.
					if (transferBillPriceTaxTotal.compareTo(transferBillAmount) == 0) {
						detailEntryAmount = detailEntryPriceTaxTotal;
					} else {
						detailEntryAmount = transferBillAmount.multiply(unLockProportion).setScale(currencyPrecison, RoundingMode.HALF_UP);
					}

					remainDetailEntryAmount = remainDetailEntryAmount.add(detailEntryAmount);
				} else {
					// The last entry's amount takes the remainder of the clone's amount, so entry
					// amounts sum to it.
					detailEntryAmount = transferBillAmount.subtract(remainDetailEntryAmount);
				}

				fillDetailEntry(detailEntry, detailEntryPriceTaxTotal, detailEntryAmount);
			}
		}
	}

	private void calculateAndFillPlanEntry(DynamicObject transferBill, BigDecimal transferBillPriceTaxTotal) {
	}

	protected abstract void fillHead(DynamicObject transferBill, DynamicObject transferTagInfo, BigDecimal transferBillPriceTaxTotal, BigDecimal transferBillAmount);

	protected abstract void fillDetailEntry(DynamicObject detailEntry, BigDecimal detailEntryPriceTaxTotal, BigDecimal detailEntryAmount);

	protected abstract void fillPlanEntry(DynamicObject transferBill, DynamicObject plan, BigDecimal amt, BigDecimal localAmt, Date calculateDueDate);

	protected abstract void postProcessTransferBill(List<Long> transferFromIds, List<DynamicObject> TransferBillbills);

	protected abstract void disposeSrcBills(List<Long> transferFromIds, List<DynamicObject> TransferBillbills);

	/**
	 * Uses the exchange argument, not the field. Example at scale 2: 100 with rate 7 gives 700.00
	 * when quotation is "0", otherwise 100 / 7 = 14.29.
	 */
	protected BigDecimal getLocalAmt(BigDecimal srcAmt, BigDecimal exchange, int presion) {
		BigDecimal localAmt;
		if ("0".equals(quotation)) {
			localAmt = srcAmt.multiply(exchange).setScale(presion, RoundingMode.HALF_UP);
		} else {
			localAmt = srcAmt.divide(exchange, presion, RoundingMode.HALF_UP);
		}

		return localAmt;
	}

	/**
	 * Returns per-id bank account, bank, payment condition and settlement type for customers,
	 * suppliers or users. An empty list throws, and any other entity type yields an empty map.
	 */
	protected Map<Long, Map<String, Object>> getAsstactInfo(List<DynamicObject> asstacts) {
		if (asstacts.size() == 0) {
			throw new KDBizException("asstacts size is 0");
		}

		Map<Long, Map<String, Object>> asstactInfo = new HashMap<>(asstacts.size());
		// The entity type of the first element decides how all ids are loaded, so the list is
		// expected to hold one type only.
		String asstactType = asstacts.get(0).getDataEntityType().getName();

		Set<Long> asstactIds = asstacts.stream().map(asstact -> asstact.getLong("id")).collect(Collectors.toSet());
		if ("bd_customer".equals(asstactType) || "bd_supplier".equals(asstactType)) {
			Map<Object, DynamicObject> asstactDOs = BusinessDataServiceHelper.loadFromCache(asstactIds.toArray(), asstactType);
			asstactDOs.forEach((key, asstact) -> {
				Map<String, Object> infoMap = new HashMap<>(8);
				DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
				String accountOb = null;
				DynamicObject bebankOb = null;
				// The default bank row wins and ends the loop; if none is marked default, the
				// first row's account and bank remain.
				for (int i = 0; i < bankColls.size(); i++) {
					DynamicObject bankInfo = bankColls.get(i);
					if (bankInfo.getBoolean("isdefault_bank")) {
						accountOb = bankInfo.getString("bankaccount");
						bebankOb = bankInfo.getDynamicObject("bank");
						break;
					} else if (i == 0) {
						accountOb = bankInfo.getString("bankaccount");
						bebankOb = bankInfo.getDynamicObject("bank");
					}
				}
				infoMap.put("accountOb", accountOb);
				infoMap.put("bebankOb", bebankOb);
				// Only suppliers carry payment condition and related supplier fields; customers
				// get a null payment condition.
				if ("bd_supplier".equals(asstactType)) {
					infoMap.put("paycond", asstact.getDynamicObject("paycond"));
					infoMap.put("receivingsupplierid", asstact.getDynamicObject("receivingsupplierid"));//收款供应商ID
					infoMap.put("e_invoicesupplierid", asstact.getDynamicObject("invoicesupplierid")); //发票供应商ID
					infoMap.put("e_deliversupplierid", asstact.getDynamicObject("deliversupplierid")); //收货供应商ID
					infoMap.put("bizfunction", asstact.getString("bizfunction")); //业务职能

				} else {
					// 付款条件置空
					infoMap.put("paycond", null);
				}
				infoMap.put("settlementtypeid", asstact.getDynamicObject("settlementtypeid"));
				asstactInfo.put((Long) key, infoMap);
			});
		} else if ("bos_user".equals(asstactType)) {//当收付款人类型为职员时，收付款账户开户行与收付款账户信息取自收付款人

			// For users, account and bank come from er_payeer rows whose payer is one of the ids,
			// not from the user record.
			Map<Object, DynamicObject> asstactDOs = BusinessDataServiceHelper.loadFromCache("er_payeer", "id,payer,payerbank,payeraccount", new QFilter[]{new QFilter("payer", "in", asstactIds)}, "isdefault desc");
			// 相同的职员，默认的会排在前面
			Map<Long, DynamicObject> asstactMap = new HashMap<>(asstactDOs.size());
			asstactDOs.forEach((key, value) -> {
				DynamicObject object = asstactMap.putIfAbsent(value.getLong("payer.id"), value);
			});
			// Settlement type and payment condition are always null for users; the result is keyed
			// by payer id.
			asstactMap.forEach((key, value) -> {
				Map<String, Object> infoMap = new HashMap<>(4);
				String accountOb = value.getString("payeraccount");
				DynamicObject bebankOb = value.getDynamicObject("payerbank");
				infoMap.put("accountOb", accountOb);
				infoMap.put("bebankOb", bebankOb);
				// 付款条件置空
				infoMap.put("paycond", null);
				infoMap.put("settlementtypeid", null);
				asstactInfo.put(key, infoMap);
			});
		}

		return asstactInfo;
	}

	/**
	 * Runs the decimal scope check on every clone before save, so an out-of-range amount throws
	 * before anything is saved.
	 */
	private void validateTransferBills(List<DynamicObject> transferBills){
		// 进行精度校验
		DecimalScopeValidator decimalScopeValidator = new DecimalScopeValidator();
		for(DynamicObject bill : transferBills){
			decimalScopeValidator.validate(bill);
		}
	}

	/**
	 * True for every position but the last; callers use it to route the last bill, tag or entry to
	 * the remainder branch.
	 */
	private boolean isNoEnd(int index, int size) {
		return index != size;
	}

	/**
	 * 整单转付保存后配置项
	 */
	private boolean isTransferasSaved(){
		// Only the exact value "true" skips submit; a missing or other value leaves submit on.
		String isTransferasSaved=StdConfig.get("isTransferasSaved");
		return "true".equals(isTransferasSaved);
	}
}
