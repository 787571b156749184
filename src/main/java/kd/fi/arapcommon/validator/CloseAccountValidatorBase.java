/*
 * Validates a period close for each organisation record. The organisation must have finished
 * initialisation, and the close date, given through setCloseDate before validate runs, must not be
 * earlier than the record's current date. Records that pass both checks get CloseAccountHelper's
 * list of blocking entries bound to them, errors are added for those entries, and the records are
 * saved in one batch.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.CloseAccountHelper;

public class CloseAccountValidatorBase extends AbstractValidator {
	/**
	 * Must be set before validate runs, because validate calls before on it directly.
	 */
	protected Date closeDate;

	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	public void validate() {
		ExtendedDataEntity[] datas = this.getDataEntities();
		// An empty batch returns early, which also keeps the save below from reading datas[0].
		if (datas.length <= 0) {
			return;
		}

		List<DynamicObject> dataSaves = new ArrayList<>();
		for (int i = 0; i < datas.length; ++i) {
			DynamicObject closeAccountsInfo = datas[i].getDataEntity();
			DynamicObject org = closeAccountsInfo.getDynamicObject("org");
			boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
			if (!isFinishInit) {
				String message = String.format(ResManager.loadKDString("组织“%s”未结束初始化，无法进行关账操作。",
						"CloseAccountValidatorBase_0", "fi-arapcommon", new Object[0]), org.getString("name"));
				this.addErrorMessage(datas[i], message);
			} else {
				Date currentDate = closeAccountsInfo.getDate("currentdate");
				// A close date equal to the current date passes; only an earlier one is rejected.
				if (this.closeDate.before(currentDate)) {
					String message = String.format(ResManager.loadKDString("组织“%s”关账日期不能小于该组织当前日期。",
							"CloseAccountValidatorBase_1", "fi-arapcommon", new Object[0]), org.getString("name"));
					this.addErrorMessage(datas[i], message);
				} else {
					List<Map<String, Object>> allValidateInfos = CloseAccountHelper.getAllValidateInfos(true,
							(Long) org.getPkValue(), this.closeDate, currentDate);
					if (!allValidateInfos.isEmpty()) {
						CloseAccountHelper.bindFailedInfoToEntityEntry(closeAccountsInfo, allValidateInfos);
						// Each sim_original_bill entry adds its own notice, while any other entity
						// only raises this flag, so the general message and the joined details are
						// added once per record.
						boolean isNotExistSimBill = false;
						for (Map<String, Object> info : allValidateInfos) {
							String entityNum = (String) info.get("entityKey");
							if ("sim_original_bill".equals(entityNum)) {
								String message = String.format(
										ResManager.loadKDString(
												"关账日期之前，组织“%s”存在已开票未确认应收的开票申请单，请关注应收是否入账。",
												"CloseAccountValidatorBase_3", "fi-arapcommon", new Object[0]),
										closeAccountsInfo.getDynamicObject("org").getLocaleString("name")
										);
								this.addErrorMessage(datas[i], message);
							} else {
								isNotExistSimBill = true;
							}
						}
						
						if (isNotExistSimBill) {
							String message = String.format(ResManager.loadKDString(
									"关账日期之前，组织“%s”存在未审批的单据或已审批但现销未结算的单据，无法关账。",
									"CloseAccountValidatorBase_2", "fi-arapcommon", new Object[0]),
									closeAccountsInfo.getDynamicObject("org").getLocaleString("name"));
							this.addErrorMessage(datas[i], message);	
							this.addErrorMessage(datas[i], kd.fi.arapcommon.validator.CloseAccountValidatorBase.collectCloseErrorMessage(allValidateInfos));
						}
					}

					// Records that reach this point are saved even when errors were added, so
					// their bound failure entries are stored; records that failed the first two
					// checks are not saved.
					dataSaves.add(closeAccountsInfo);
				}
			}
		}

		// All collected records are saved in one call under the first entity's type.
		SaveServiceHelper.save(datas[0].getDataEntity().getDataEntityType(), dataSaves.toArray());
	}
	
	public static String collectCloseErrorMessage(List<Map<String, Object>> allValidateInfos) {
        // Null maps and non-string message values are skipped and the rest are joined with no
        // separator, so messages "a" and "b" give "ab".
        String detailMessages = allValidateInfos.stream().filter((stringObjectMap) -> {
            return stringObjectMap != null;
        }).map((stringObjectMap) -> {
            return stringObjectMap.get("message");
        }).filter((s) -> {
            return s instanceof String;
        }).map(Object::toString).collect(Collectors.joining());
        return detailMessages;
    }
}
