/*
 * Checks the amounts of bills in saved status at submit, with subclasses deciding which entries
 * and fields are compared. For each entry collection named by entryKeys, every row is checked
 * against the row rules, and at the same time the first target field of each sum rule is added up;
 * the header field is then compared with that running total. Header totals are checked last. A
 * failure in a row or entry sum rule stops all further checks on that bill, while sum and total
 * rules with the correct flag set overwrite the header field instead of reporting an error.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;

/**
 * 单据提交金额校验，仅校验已保存状态的单据
 */
public abstract class AbstractBillSubmitAmountValidator extends AbstractValidator {
    /**
     * Set once per validate call from all bills together and kept for subclasses and hooks to
     * read.
     */
    protected boolean isInDataBase = false;
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        DynamicObject[] dataEntities = Arrays.stream(datas).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        isInDataBase = ArApDataRepairHelper.isInBaseData(dataEntities);
        // The label lets a failure deep in the entry loops skip the remaining entries and the
        // total checks of that bill.
        l1:
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // 仅校验已保存的单据
            if (BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
                for (String entryKey : entryKeys()) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
                    // 校验金额 行
                    List<ValidateAndCorrectParam> entryParams = buildEntryValidateParam().get(entryKey);
                    // Subclass hook that may change the row rules for this bill before they are
                    // applied.
                    ValidateAndCorrectParamPostProcess(entryParams, data);
                    // 校验金额 行的合计是否与总计相等
                    List<ValidateAndCorrectParam> entrySumParams = buildEntrySumValidateParam().get(entryKey);

                    // Row checks and summing run in the same loop, so the sum only covers rows
                    // before the first row that fails.
                    for (DynamicObject entry : entries) {
                        boolean isSkip = validateEntry(data, entryParams, bill, entry);
                        // A failing row ends all checks on this bill, including the totals.
                        if (isSkip) continue l1;
                        // Adds this row's value into each sum rule's running total, which
                        // validateEntrySumAndTotal reads after the loop.
                        sumEntry(entrySumParams, entry);
                    }
                    // True only when a sum rule failed and could not be corrected.
                    boolean isSkip = validateEntrySumAndTotal(data, bill, entrySumParams);
                    if (isSkip) continue l1;
                }
                // 校验总计金额
                List<ValidateAndCorrectParam> totalValidateParams = buildTotalValidateParam();
                // Subclass hook that may change the total rules for this bill before they are
                // applied.
                ValidateAndCorrectParamPostTotalProcess(totalValidateParams, data);
                // Runs only when every entry collection passed, and only for saved bills.
                validateTotal(data, bill, totalValidateParams);
            }
        }
    }

    private boolean validateEntry(ExtendedDataEntity data, List<ValidateAndCorrectParam> entryParams, DynamicObject bill, DynamicObject entry) {
        for (ValidateAndCorrectParam param : entryParams) {
            ValidateStrategy validateStrategy = param.getValidateStrategy();
            // The field named by the source key is compared with the sum of the fields named by
            // the target keys on the same row.
            BigDecimal srcValue = entry.getBigDecimal(param.getSrcKey());
            BigDecimal tarValue = BigDecimal.ZERO;
            // With no target keys the target stays zero, so the strategy compares the source value
            // against zero.
            if (param.getTarKeys() != null)
                for (String tarKey : param.getTarKeys()) {
                    tarValue = tarValue.add(entry.getBigDecimal(tarKey));
                }
            // Row rules never correct values; the first failing rule reports one error for the row
            // and stops.
            if (!validateStrategy.validate(bill, srcValue, tarValue)) {
                addErrorMessage(data, entry, param.getValidateInfo());
                // Returning true tells validate to skip the rest of this bill.
                return true;
            }
        }
        return false;
    }

    private boolean validateTotal(ExtendedDataEntity data, DynamicObject bill, List<ValidateAndCorrectParam> totalValidateParams) {
        for (ValidateAndCorrectParam param : totalValidateParams) {
            ValidateStrategy validateStrategy = param.getValidateStrategy();
            // Works like validateEntry, but reads source and target fields from the bill header.
            BigDecimal srcValue = bill.getBigDecimal(param.getSrcKey());
            BigDecimal tarValue = BigDecimal.ZERO;
            if (param.getTarKeys() != null)
                for (String tarKey : param.getTarKeys()) {
                    tarValue = tarValue.add(bill.getBigDecimal(tarKey));
                }
            if (!validateStrategy.validate(bill, srcValue, tarValue)) {
                // With the correct flag the header field is set to the target sum and the next
                // rule is checked; without it the first failure reports and stops.
                if (param.isCorrectFlag()) {
                    bill.set(param.getSrcKey(), tarValue);
                } else {
                    addErrorMessage(data, param.getValidateInfo());
                    return true;
                }
            }
        }
        return false;
    }

    private boolean validateEntrySumAndTotal(ExtendedDataEntity data, DynamicObject bill, List<ValidateAndCorrectParam> entrySumParams) {
        for (ValidateAndCorrectParam param : entrySumParams) {
            ValidateStrategy validateStrategy = param.getValidateStrategy();
            BigDecimal srcValue = bill.getBigDecimal(param.getSrcKey());
            // Target is the running total built by sumEntry over this entry's rows.
            BigDecimal tarValue = param.getEntrySum();
            if (!validateStrategy.validate(bill, srcValue, tarValue)) {
                if (param.isCorrectFlag()) {
                    // Example: rows of 100 and 50 give a sum of 150; a header of 140 with the
                    // correct flag becomes 150, otherwise an error is added.
                    bill.set(param.getSrcKey(), tarValue);
                } else {
                    super.addErrorMessage(data, param.getValidateInfo());
                    return true;
                }
            }
        }
        return false;
    }


    private void sumEntry(List<ValidateAndCorrectParam> entrySumParams, DynamicObject entry) {
        for (ValidateAndCorrectParam param : entrySumParams) {
            // 先取目标第一个金额
            String[] tarKey = param.getTarKeys();
            // Only the first target key is summed, so a sum rule needs at least one target key.
            BigDecimal entryAmount = entry.getBigDecimal(tarKey[0]);
            param.setEntrySum(param.getEntrySum().add(entryAmount));
        }
    }

    private void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject row, String content) {
        String displayName = row.getDataEntityType().getDisplayName().getLocaleValue();
        // Prefixes the message with the entry's display name and the row's seq so the user can
        // find the row.
        String message = String.format(ResManager.loadKDString("%1$s第%2$s行,%3$s", "FinApBillSubmitAmountValidator_30", "fi-ap-opplugin"), displayName, row.get("seq"), content);
        super.addErrorMessage(dataEntity, message);
    }

    /**
     * Empty by default; subclasses override it to adjust row rules for each bill.
     */
    protected void ValidateAndCorrectParamPostProcess(List<ValidateAndCorrectParam> entryParams, ExtendedDataEntity data) {

    }

    /**
     * Empty by default; subclasses override it to adjust total rules for each bill.
     */
    protected void ValidateAndCorrectParamPostTotalProcess(List<ValidateAndCorrectParam> entryParams, ExtendedDataEntity data) {

    }

    /**
     * Entry collections are checked in the order of this list.
     */
    protected abstract List<String> entryKeys();

    /**
     * Row rules are looked up by entry key.
     */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam();

    /**
     * Sum rules are looked up by entry key; each rule carries its own running sum.
     */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam();

    /**
     * Header total rules, checked after all entry collections pass.
     */
    protected abstract List<ValidateAndCorrectParam> buildTotalValidateParam();
}
