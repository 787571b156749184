/*
 * Validates a batch of AR/AP initialization records against the prepaid-field check, but only when
 * both CtBotpHelper.isCt() and CtBotpHelper.isGroupTenant() are true. It collects the distinct org
 * ids of the batch, picks the checker class registered for the current entity key, builds it by
 * reflection with those org ids, and runs it once. The error rows it returns are grouped by the
 * org of each row's current-tenant bill row. Every record whose org has error rows then gets one
 * message holding all of them.
 */
package kd.fi.arapcommon.ct.validator;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.ct.helper.check.CtApPrepaidFieldChecker;
import kd.fi.arapcommon.ct.helper.check.CtArPrepaidFieldChecker;
import kd.fi.arapcommon.ct.helper.check.CtFieldCheckerErrorRow;
import kd.fi.arapcommon.ct.helper.check.CtPrepaidFieldChecker;

public class CtTerminateInitializationValidator extends AbstractValidator {

    private static final Map<String ,Class<? extends CtPrepaidFieldChecker>> entityMap = new HashMap<>(2);
    static {
        entityMap.put("ar_init", CtArPrepaidFieldChecker.class);
        entityMap.put("ap_init", CtApPrepaidFieldChecker.class);
    }

    @Override
    public void validate() {
        /*
           只有集团租户才进行校验
        */
        if (!CtBotpHelper.isCt()) {
            return;
        }

        if (!CtBotpHelper.isGroupTenant()) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A Set removes duplicate orgs, so three records in orgs 1, 1 and 2 hand the checker {1,
        // 2} and it runs once for the whole batch.
        Set<Long> orgIds = Arrays.stream(dataEntities).map(getOrg()).collect(Collectors.toSet());
        CtPrepaidFieldChecker ctPrepaidFieldChecker;
        try {
            ctPrepaidFieldChecker = entityMap.get(this.entityKey).getConstructor(Set.class).newInstance(orgIds);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Reflection failures are wrapped unchecked, because validate() declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
        List<CtFieldCheckerErrorRow> check = ctPrepaidFieldChecker.check();

        // Error rows are keyed by the Long org id of their current-tenant bill row, so they can be
        // matched with the org ids that getOrg() reads from the records.
        Map<Long, List<CtFieldCheckerErrorRow>> orgMap = check.stream().collect(Collectors.groupingBy(ctFieldCheckerErrorRow -> {
            DynamicObject currentTenantBillRow = ctFieldCheckerErrorRow.getCurrentTenantBillRow();
            return currentTenantBillRow.getLong("org");
        }));

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            Long orgId = getOrg().apply(extendedDataEntity);
            // Matching is by org only, so two records in org 1 both get the same full list of org
            // 1 errors.
            List<CtFieldCheckerErrorRow> errorRows = orgMap.get(orgId);
            if(ObjectUtils.isEmpty(errorRows)){
                continue;
            }
            // All messages for the org are joined with CRLF into a single error on the record.
            addErrorMessage(extendedDataEntity, errorRows.stream().map(CtFieldCheckerErrorRow::getErrorMessage).collect(Collectors.joining(
                    "\r\n")));
        }
    }


    /**
     * Reads the primary key of the record's "org" object and casts it to Long. This needs "org" to
     * be set and its key to be a Long.
     */
    private static Function<ExtendedDataEntity, Long> getOrg() {
        return extendedDataEntity -> (Long) extendedDataEntity.getDataEntity().getDynamicObject("org").getPkValue();
    }
}
