/*
 * A form plugin checks receivable or payable journals against their source bills and repairs the
 * differences it finds. The user picks the app, the orgs, a current period, a date range, a source
 * bill type and, optionally, a counterparty. Clicking btnok runs CheckJournalService and fills the
 * "entry" grid with one row per problem found. The toolbar repair items read those rows, delete
 * the flagged journals and rebuild journals from the source bills in batches of 3000, each batch
 * in its own new transaction. Every field change clears the grid, so the rows always belong to the
 * current filter.
 */
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.journal.convert.JournalConverter;
import kd.fi.arapcommon.journal.enums.BillCheckEnum;
import kd.fi.arapcommon.model.ErrCheckModel;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.ErrCheckVo;

/**
 * 检查分录界面插件
 */
public class JournalCheckEdit extends AbstractFormPlugin {

	/**
	 * Set from the app field by selAndDoJournals and setSourceBill, and read by setSourceBill to
	 * keep only BillCheckEnum items whose isAr matches. Each form holds its own value.
	 */
	private boolean isAr = false;

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
		this.addItemClickListeners("advcontoolbarap");
		// The listener is attached at registration, so the org picker is filtered from the first
		// time it opens.
		filterOrgSelect();
	}

	/**
	 * 组织F7仅显示启用期间不晚于当前期间且期间类型相同的组织
	 */
	protected void filterOrgSelect() {
		BasedataEdit orgF7 = this.getControl("org");
		// Runs each time the org picker opens, so it reads the app and period from the model at
		// that moment. If the period has no end date, no filter is set. Otherwise app "ar" queries
		// ar_init for orgs whose start period ends on or before the current period's end and whose
		// period type is the same, and the list is limited to those org ids.
		orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject entity = getModel().getDataEntity();
			String app = entity.getString("app");
			Long perId = entity.getLong("curperiod.periodtype.id");
			Date endDate = entity.getDate("curperiod.enddate");
			if (!ObjectUtils.isEmpty(endDate)) {
				DynamicObjectCollection inits = QueryServiceHelper.query(app + "_init", "org",
						new QFilter[] { new QFilter("startperiod.enddate", "<=", endDate).and("periodtype.id", "=", perId) });
				Set<Long> curPerOrgIds = inits.stream().map(init -> init.getLong("org")).collect(Collectors.toSet());
				QFilter filter = new QFilter("id", "in", curPerOrgIds);
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
				listFilterParameter.setFilter(filter);
			}
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("btnok".equals(key)) {
			selAndDoJournals();
		}
	}

	protected void selAndDoJournals() {
		IDataModel model = getModel();
		DynamicObject checkBill = model.getDataEntity();
		String app = checkBill.getString("app");
		isAr = "ar".equals(app);
		// Old results are cleared first, so a failed validation below also leaves the grid empty.
		model.deleteEntryData("entry");
		DynamicObjectCollection orgs = checkBill.getDynamicObjectCollection("org");
		Date startDate = checkBill.getDate("startdate");
		Date stopDate = checkBill.getDate("stopdate");
		String formBill = checkBill.getString("formbill");
		if (orgs == null || orgs.size() <= 0 || startDate == null || stopDate == null || StringUtils.isEmpty(formBill)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请检查必录字段", "JournalCheckEdit_2", "fi-arapcommon", new Object[0]));
		} else {
			Set<Long> orgIds = new HashSet<>(8);
			for (DynamicObject org : orgs) {
				// org is a multi-select base-data field, and each of its rows holds the chosen org
				// under fbasedataid.
				DynamicObject orgBill = org.getDynamicObject("fbasedataid");
				Long orgId = orgBill.getLong("id");
				orgIds.add(orgId);
			}

			startDate = DateUtils.getDataFormat(startDate, true);
			stopDate = DateUtils.getDataFormat(stopDate, false);
			String asstactType = checkBill.getString("asstacttype");
			DynamicObject asstactObj = checkBill.getDynamicObject("asstact");
			Long[] asstactIds = null;
			Long[] asstactMasterIds = null;
			// A counterparty needs its type, because the type is the entity that
			// resolveAsstactMasterIds queries. The service gets both the chosen id and its master
			// id. With no counterparty, both arrays stay null, and an empty type is passed as
			// null.
			if (asstactObj != null && StringUtils.isNotEmpty(asstactType)) {
				// 同时按往来户ID及其主数据ID查询
				long asstactId = asstactObj.getLong("id");
				asstactIds = new Long[] { asstactId };
				asstactMasterIds = resolveAsstactMasterIds(asstactType, asstactId);
			} else if (asstactObj != null && StringUtils.isEmpty(asstactType)) {
				this.getView().showErrorNotification(ResManager.loadKDString("指定往来户时必须同时指定往来类型",
						"JournalCheckEdit_8", "fi-arapcommon", new Object[0]));
				return;
			}

			try {
				CheckJournalService checkService = new CheckJournalService(orgIds.toArray(new Long[0]), startDate,
						stopDate, app, asstactIds, asstactMasterIds,
						StringUtils.isNotEmpty(asstactType) ? asstactType : null);
				List<JournalCheckResult> results = checkService.check(app);
				Set<ErrCheckVo> errorEntry = convertResultsToErrVo(results);
				// The value "all" is the extra combo item added by setSourceBill and keeps every
				// result. Any other value keeps only the rows whose source bill type equals it.
				if (!"all".equals(formBill)) {
					errorEntry = errorEntry.stream().filter((vo) -> vo.getSourcebill().equals(formBill)).collect(Collectors.toSet());
				}

				if (errorEntry.size() > 0) {
					this.batchCreateEntry(errorEntry);
				}
			} catch (Exception e) {
				// Any exception from the check or from filling the grid is shown with its message,
				// and no completion notice follows.
				this.getView().showErrorNotification(ResManager.loadKDString("未知异常发生，请联系相关人员排查。",
						"JournalCheckEdit_0", "fi-arapcommon", new Object[0]) + " " + e.getMessage());
				return;
			}

			this.getView().showSuccessNotification(
					ResManager.loadKDString("执行完成", "JournalCheckEdit_1", "fi-arapcommon", new Object[0]));
		}
	}

	/**
	 * Maps the service's error type names to the checkitem codes stored in the grid.
	 * doJournalByItem branches on these same codes, so the two must stay in step. An unknown type
	 * passes through unchanged and matches no repair branch. Results go into a set, so results
	 * that ErrCheckVo's equals treats as equal are collapsed.
	 */
	protected Set<ErrCheckVo> convertResultsToErrVo(List<JournalCheckResult> results) {
		Set<ErrCheckVo> errVoSet = new HashSet<>(64);
		for (JournalCheckResult result : results) {
			ErrCheckVo errVo = new ErrCheckVo();
			String errorType = result.getErrorType();
			String checkItem;
			switch (errorType) {
			case "NoJournal":
				checkItem = "journalbill";
				break;
			case "RepetitiveJournals":
				checkItem = "doublejournal";
				break;
			case "NoSourceBill":
				checkItem = "notbilljournal";
				break;
			case "DateInconsistency":
				checkItem = "dateinconsistency";
				break;
			case "AmtInconsistency":
				checkItem = "amtinconsistency";
				break;
			default:
				checkItem = errorType;
			}

			errVo.setCheckitem(checkItem);
			errVo.setBillno(result.getBillNo());
			errVo.setSourcebill(result.getBillType());
			errVo.setBilldate(result.getBillDate());
			errVo.setJournalbizdate(result.getJournalBizDate());
			errVo.setBillamt(result.getBillAmt());
			errVo.setJournalamt(result.getJournalAmt());
			errVo.setBillid(result.getBillId());
			errVo.setJournalid(result.getJournalId());
			errVoSet.add(errVo);
		}

		return errVoSet;
	}

	@Deprecated
	protected void setErrJournals(String key, Date startDate, Date stopDate, Set<Long> orgIds) {
	}

	/**
	 * Rows are positional, so the order of the addField calls must match the order of the values
	 * appended to each row below.
	 */
	protected void batchCreateEntry(Set<ErrCheckVo> errorSet) {
		TableValueSetter valueSetter = new TableValueSetter(new String[0]);
		valueSetter.addField(ErrCheckModel.ENTRY_BILLNO, new Object[0]);
		valueSetter.addField(ErrCheckModel.ENTRY_BILLID, new Object[0]);
		valueSetter.addField(ErrCheckModel.ENTRY_JOURNALID, new Object[0]);
		valueSetter.addField(ErrCheckModel.ENTRY_SOURCEBILL, new Object[0]);
		valueSetter.addField(ErrCheckModel.ENTRY_CHECKITEM, new Object[0]);
		valueSetter.addField(ErrCheckModel.ENTRY_BILLDATE, new Object[0]);
		valueSetter.addField(ErrCheckModel.ENTRY_JOURNALBIZDATE, new Object[0]);
		valueSetter.addField(ErrCheckModel.ENTRY_BILLAMT, new Object[0]);
		valueSetter.addField(ErrCheckModel.ENTRY_JOURNALAMT, new Object[0]);
		int fieldsSize = valueSetter.getFields().size();
		for (ErrCheckVo erorVo : errorSet) {
			List<Object> rowObj = new ArrayList<>(fieldsSize);
			rowObj.add(erorVo.getBillno());
			rowObj.add(Long.valueOf(erorVo.getBillid()));
			rowObj.add(Long.valueOf(erorVo.getJournalid()));
			rowObj.add(erorVo.getSourcebill());
			rowObj.add(erorVo.getCheckitem());
			rowObj.add(erorVo.getBilldate());
			rowObj.add(erorVo.getJournalbizdate());
			rowObj.add(erorVo.getBillamt());
			rowObj.add(erorVo.getJournalamt());
			valueSetter.addRow(rowObj.toArray());
		}

		AbstractFormDataModel formDataModel = (AbstractFormDataModel) this.getModel();
		// Creates all rows in one batch call instead of adding them one at a time.
		formDataModel.batchCreateNewEntryRow("entry", valueSetter);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		IDataModel model = this.getModel();
		// Any app other than "ar" is treated as payables, so its journals are in ap_journal.
		String journalEntity = "ar".equals(model.getValue("app").toString()) ? "ar_journal" : "ap_journal";
		DynamicObjectCollection entryColls = model.getEntryEntity("entry");
		EntryGrid entryGrid = this.getControl("entry");
		// Repairs are refused when any selected org that has finished init has a current period
		// ending after the form's period. This keeps the repair from rewriting data for a period
		// the org has already moved past.
		boolean isRepair = this.checkCurperiod();
		if (entryColls != null && entryColls.size() != 0) {
			if (!isRepair) {
				this.getView().showErrorNotification(ResManager.loadKDString("仅修复结算组织当前期间及之后的数据，请修改过滤条件。",
						"JournalCheckEdit_4", "fi-arapcommon", new Object[0]));
				return;
			}

			// repairjournal handles every grid row and then clears the grid. repjournalchose
			// handles only the selected rows and removes only those. Both delete the flagged
			// journals before rebuilding journals from the bill ids, grouped by source bill.
			switch (key) {
			case "repairjournal":
				if (entryColls != null && entryColls.size() > 0) {
					Set<Long> deleJornalSet = new HashSet<>(16);
					Map<String, List<Long>> rebuildJournalMap = new HashMap<>(8);
					for (DynamicObject entry : entryColls) {
						this.doJournalByItem(deleJornalSet, rebuildJournalMap, entry);
					}

					if (deleJornalSet.size() > 0) {
						// This delete runs before, and apart from, the new transactions that
						// doJournals opens.
						DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(journalEntity),
								deleJornalSet.toArray());
					}

					this.addJournalByBill(rebuildJournalMap);
					this.getModel().deleteEntryData("entry");
				}
				break;
			case "repjournalchose":
				int[] selectRows = entryGrid.getSelectRows();
				if (selectRows != null && selectRows.length > 0) {
					Set<Long> deleJornalSet = new HashSet<>(16);
					Map<String, List<Long>> rebuildJournalMap = new HashMap<>(8);
					for (int currtRow : selectRows) {
						DynamicObject entry = entryColls.get(currtRow);
						this.doJournalByItem(deleJornalSet, rebuildJournalMap, entry);
					}

					if (deleJornalSet.size() > 0) {
						DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(journalEntity),
								deleJornalSet.toArray());
					}

					this.addJournalByBill(rebuildJournalMap);
					// Repaired rows are removed, so the same rows cannot be repaired a second
					// time.
					this.getModel().deleteEntryRows("entry", selectRows);
				}
				break;
			default:
				break;
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("暂无修复数据。", "JournalCheckEdit_3",
					"fi-arapcommon", new Object[0]));
		}

	}

	/**
	 * Starts true and turns false at the first init record whose current period ends after the
	 * form's period end. It stays true when no init record matches or when either date is null.
	 */
	protected boolean checkCurperiod() {
		boolean isReapir = true;
		DynamicObject checkBill = this.getModel().getDataEntity();
		DynamicObjectCollection orgs = checkBill.getDynamicObjectCollection("org");
		Date checkCurDate = checkBill.getDate("curperiod.enddate");
		Set<Long> orgIds = new HashSet<>(8);
		for (DynamicObject org : orgs) {
			DynamicObject orgBill = org.getDynamicObject("fbasedataid");
			Long orgId = orgBill.getLong("id");
			orgIds.add(orgId);
		}

		DynamicObject[] inits = BusinessDataServiceHelper.load(checkBill.getString("app") + "_init", "org,curperiod",
				new QFilter[] {
						(new QFilter("org.id", "in", orgIds)).and("isfinishinit", "=", Boolean.TRUE) });
		for (DynamicObject init : inits) {
			Date curDate = init.getDate("curperiod.enddate");
			if (curDate != null && checkCurDate != null && curDate.compareTo(checkCurDate) > 0) {
				isReapir = false;
				break;
			}
		}

		return isReapir;
	}

	/**
	 * Each source entity key is handled in chunks of at most 3000 bill ids, and each chunk gets
	 * its own doJournals call and transaction. For example, 7000 ids give chunks of 3000, 3000 and
	 * 1000, so a failure in the third chunk leaves the first two committed.
	 */
	protected void addJournalByBill(Map<String, List<Long>> rebuildJournalMap) {
		for (Map.Entry<String, List<Long>> billGroup : rebuildJournalMap.entrySet()) {
			String sourceEntityKey = billGroup.getKey();
			List<Long> sourcebillIds = billGroup.getValue();
			List<List<Long>> splitList = this.split(sourcebillIds, 3000);

			for (int i = 0; i < splitList.size(); ++i) {
				this.doJournals(splitList.get(i), sourceEntityKey);
			}
		}

	}

	/**
	 * Inside a new transaction, converts the bills to journals first, then deletes the journals
	 * those bills already have, then saves the new ones. Any exception marks the transaction for
	 * rollback and is rethrown as a KDBizException with a generic message. The finally block
	 * closes the transaction and adds any failure from closing to the thrown exception as
	 * suppressed.
	 */
	protected void doJournals(List<Long> sourcebillIds, String sourceEntityKey) {
		JournalService journalService = new JournalService();
		JournalConverter journalConverter = journalService.getConverter(sourceEntityKey);
		DynamicObject[] bills = BusinessDataServiceHelper.load(sourcebillIds.toArray(new Long[0]),
				MetadataServiceHelper.getDataEntityType(sourceEntityKey));
		TXHandle tx = TX.requiresNew();
		Throwable primaryException = null;

		try {
			try {
				List<DynamicObject> journals = journalConverter.convert(bills);
				journalService.deleteJournals(sourceEntityKey, sourcebillIds.toArray(new Long[0]));
				// The converter can return journals of more than one entity type, so each type is
				// saved in its own call.
				Map<String, List<DynamicObject>> groupByJournals = journals.stream()
						.collect(Collectors.groupingBy((journal) -> journal.getDataEntityType().getName()));
				for (List<DynamicObject> eachTypeJournals : groupByJournals.values()) {
					SaveServiceHelper.save(eachTypeJournals.toArray(new DynamicObject[0]));
				}
			} catch (Exception e1) {
				tx.markRollback();
				throw new KDBizException(ResManager.loadKDString("未知异常，联系相关人员排查。", "JournalCheckEdit_5",
						"fi-arapcommon", new Object[0]));
			}
		} catch (Throwable e1) {
			primaryException = e1;
			throw e1;
		} finally {
			if (tx != null) {
				if (primaryException != null) {
					try {
						tx.close();
					} catch (Throwable closeException) {
						primaryException.addSuppressed(closeException);
					}
				} else {
					tx.close();
				}
			}

		}
	}

	/**
	 * Cuts the list into consecutive chunks of count elements, with the last chunk holding the
	 * rest. For example, 7 items with count 3 give pre=2 and last=1, which yields indexes 0-2, 3-5
	 * and 6. If the list fits in one chunk, the same list object is returned inside the result,
	 * not a copy. A null list or a count below 1 returns null.
	 */
	public <T> List<List<T>> split(List<T> resList, int count) {
		if (resList != null && count >= 1) {
			List<List<T>> ret = new ArrayList<>();
			int size = resList.size();
			if (size <= count) {
				ret.add(resList);
			} else {
				int pre = size / count;
				int last = size % count;
				List<T> itemList;
				int j;
				for (int i = 0; i < pre; ++i) {
					itemList = new ArrayList<>(10);

					for (j = 0; j < count; ++j) {
						itemList.add(resList.get(i * count + j));
					}

					ret.add(itemList);
				}

				if (last > 0) {
					itemList = new ArrayList<>(10);

					for (j = 0; j < last; ++j) {
						itemList.add(resList.get(pre * count + j));
					}

					ret.add(itemList);
				}
			}

			return ret;
		} else {
			return null;
		}
	}

	/**
	 * Decides the repair for one grid row. doublejournal and notbilljournal only delete the
	 * journal, journalbill only queues the bill for rebuild, and dateinconsistency and
	 * amtinconsistency do both. Bill ids are grouped by sourcebill so addJournalByBill can load
	 * them per entity type. If several rows name the same bill, its id appears more than once in
	 * the list.
	 */
	protected void doJournalByItem(Set<Long> deleJornalSet, Map<String, List<Long>> rebuildJournalMap,
			DynamicObject entry) {
		String checkItem = entry.getString("checkitem");
		if ("doublejournal".equals(checkItem) || "notbilljournal".equals(checkItem)) {
			deleJornalSet.add(entry.getLong("journalid"));
		}

		List<Long> billSet;
		if ("journalbill".equals(checkItem)) {
			String sourceBillKey = entry.getString("sourcebill");
			Long billId = entry.getLong("billid");
			billSet = rebuildJournalMap.get(sourceBillKey);
			if (billSet == null) {
				billSet = new ArrayList<>(16);
				billSet.add(billId);
				rebuildJournalMap.put(sourceBillKey, billSet);
			} else {
				billSet.add(billId);
				rebuildJournalMap.put(sourceBillKey, billSet);
			}
		}

		if ("dateinconsistency".equals(checkItem) || "amtinconsistency".equals(checkItem)) {
			deleJornalSet.add(entry.getLong("journalid"));
			String sourceBillKey = entry.getString("sourcebill");
			Long billId = entry.getLong("billid");
			billSet = rebuildJournalMap.get(sourceBillKey);
			if (billSet == null) {
				billSet = new ArrayList<>(16);
				billSet.add(billId);
				rebuildJournalMap.put(sourceBillKey, billSet);
			} else {
				billSet.add(billId);
				rebuildJournalMap.put(sourceBillKey, billSet);
			}
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.setSourceBill();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<Long> orgIds = (List) formShowParameter.getCustomParam("org");
		if (orgIds != null && orgIds.size() > 0) {
			IDataModel model = this.getModel();
			String appId = formShowParameter.getAppId();
			// Any appId other than "ar" uses ap_init.
			String initEntity = "ar".equals(appId) ? "ar_init" : "ap_init";
			DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity, "org,curperiod",
					new QFilter[] {(new QFilter("org.id", "in", orgIds))
							.and("isfinishinit", "=", Boolean.TRUE) });
			Set<Long> curIds = new HashSet<>(8);
			List<DynamicObject> orgs = new ArrayList<>(8);
			for (DynamicObject init : inits) {
				curIds.add(init.getLong("curperiod.id"));
				orgs.add(init.getDynamicObject("org"));
			}

			// The orgs must share exactly one current period. If none is found, or more than one,
			// no field is set and only a tip is shown. For example, two orgs in the same period
			// give one id in curIds, so both orgs are filled in.
			if (EmptyUtils.isEmpty(curIds) || curIds.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("所选组织需在同一期间。", "JournalCheckEdit_6", "fi-arapcommon", new Object[0]));
			} else {
				// The collection takes its type from the first org loaded.
				DynamicObjectCollection orgColls = new DynamicObjectCollection(
						orgs.get(0).getDynamicObjectType(), null, orgs);
				model.setValue("org", orgColls);
				model.setValue("curperiod", curIds.toArray()[0]);
				if (StringUtils.isNotEmpty(appId)) {
					model.setValue("app", appId);
					// The combo is rebuilt here because the first call at the top ran before app
					// was set.
					this.setSourceBill();
				}

				this.dateArround();
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		// Any field change clears the result grid, whichever field it is.
		model.deleteEntryData("entry");
		switch (key) {
		case "app":
			model.setValue("formbill", null);
			this.setSourceBill();
			break;
		case "curperiod":
			// Orgs were chosen against the old period and the dates must lie inside the new one,
			// so both are cleared. dateArround then sets the new date bounds.
			model.setValue("org", null);
			model.setValue("startdate", null);
			model.setValue("stopdate", null);
			this.dateArround();
			break;
		case "asstacttype":
			// A counterparty belongs to one type, so changing the type clears the chosen
			// counterparty.
			model.setValue("asstact", null);
			break;
		default:
			break;
		}

	}

	/**
	 * 根据往来类型和往来户ID解析主数据ID，若无主数据则回退为原ID。
	 * 
	 * @return 可用于查询的往来户ID集合
	 */
	protected Long[] resolveAsstactMasterIds(String asstactType, long asstactId) {
		// asstactType is used directly as the name of the entity to query.
		DynamicObjectCollection asstacts = QueryServiceHelper.query(asstactType, "masterid",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(asstactId)) });
		if (asstacts != null && !asstacts.isEmpty()) {
			long masterId = asstacts.get(0).getLong("masterid");
			// A zero masterid, or no matching row, falls back to the original id, so the result
			// always holds exactly one id.
			return new Long[] { masterId != 0L ? masterId : asstactId };
		}
		return new Long[] { asstactId };
	}

	/**
	 * Limits both date pickers to the begin and end dates of the current period.
	 */
	protected void dateArround() {
		DynamicObject entity = this.getModel().getDataEntity();
		Date beginDate = entity.getDate("curperiod.begindate");
		Date endDate = entity.getDate("curperiod.enddate");
		DateEdit startEdit = this.getControl("startdate");
		startEdit.setMinDate(beginDate);
		startEdit.setMaxDate(endDate);
		DateEdit stopEdit = this.getControl("stopdate");
		stopEdit.setMinDate(beginDate);
		stopEdit.setMaxDate(endDate);
	}

	/**
	 * Rebuilds the formbill combo from the BillCheckEnum entries for the current app, and always
	 * adds a final "all" item.
	 */
	protected void setSourceBill() {
		IDataModel model = this.getModel();
		String app = (String) model.getValue("app");
		isAr = "ar".equals(app);
		ComboEdit formBillEdit = this.getControl("formbill");
		List<ComboItem> items = new ArrayList<>();
		BillCheckEnum[] billCheckEnums = BillCheckEnum.values();
		for (BillCheckEnum billCheckEnum : billCheckEnums) {
			if (billCheckEnum.isAr() == isAr) {
				items.add(new ComboItem(new LocaleString(billCheckEnum.getName()), billCheckEnum.getValue()));
			}
		}

		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("所有", "JournalCheckEdit_7", "fi-arapcommon", new Object[0])), "all"));
		formBillEdit.setComboItems(items);
	}
}
