/*
 * Builds the scheme-strategy match chain: amount direction, the counterparty (AsstactMatch, by the
 * scheme's master-id map; not for the partner relations, whose two sides are a supplier and a
 * customer), then a configurable field-by-field
 * comparison, then PayDimensionMatch when the scheme allows it and asks to match only or first by
 * dimension. The field comparison reads value rows that the scheme already holds per entry id.
 * Those maps are expected to hold a row for every main and associated entry the comparison is
 * given.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.AsstactMatch;
import kd.fi.arapcommon.service.settle.match.base.ISettleMatch;
import kd.fi.arapcommon.service.settle.match.base.PayDimensionMatch;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 方案策略
 */
public class SchemeMatcher extends AbstractSettleMatcher {
    private static final List<String> PARTNER_RELATIONS = Arrays.asList(SettleRelationEnum.ARAPSETTLE.getValue(),
            SettleRelationEnum.APARSETTLE.getValue(), SettleRelationEnum.PAYRECSETTLE.getValue(), SettleRelationEnum.RECPAYSETTLE.getValue());

    @Override
    protected void addMatchHandlers() {
        matchHandlers.add(new AmtDirectionMatch());
        if (!PARTNER_RELATIONS.contains(scheme.getSettleRelation())) {
            matchHandlers.add(new AsstactMatch());
        }
        matchHandlers.add((ISettleMatch) (main, asst, scheme) -> {
            // Starts true, so a scheme with no field pairs accepts every pair. The first field
            // that differs ends the loop with false.
            boolean match = true;
            if (scheme.getMatchFieldMap() != null) {
                Map<Long, Map<String, Object>> mainFieldValueMap = scheme.getMainFieldValueMap();
                Map<Long, Map<String, Object>> asstFieldvalueMap = scheme.getAsstFieldValueMap();
                List<Map<String, Object>> fieldEntrys = scheme.getMatchFieldMap();
                for (Map<String, Object> entry : fieldEntrys) {
                    String mainField = (String) entry.get("mainfield");
                    String asstField = (String) entry.get("asstfield");
                    // Each configured pair names the main field, the associated field, and whether
                    // two empty values count as equal.
                    boolean isNullMatch = (boolean) entry.get("isnullmatch");

                    Object mainValue = mainFieldValueMap.get(main.getEntryId()).get(mainField);
                    Object asstValue = asstFieldvalueMap.get(asst.getEntryId()).get(asstField);

                    // Both sides empty passes only when the pair is flagged isnullmatch. One side
                    // empty but not null, such as "" against "A", falls through to the string
                    // comparison and fails.
                    if (ObjectUtils.isEmpty(mainValue) && ObjectUtils.isEmpty(asstValue)) {
                        if (!isNullMatch) {
                            match = false;
                            break;
                        }
                    } else {
                        if (mainValue == null || asstValue == null) {
                            match = false;
                            break;
                        } else if (mainValue instanceof BigDecimal && asstValue instanceof BigDecimal) {
                            BigDecimal mainAmount = (BigDecimal) mainValue;
                            BigDecimal asstAmount = (BigDecimal) asstValue;
                            // compareTo ignores scale, so 1.0 and 1.00 count as equal here.
                            if (mainAmount.compareTo(asstAmount) != 0) {
                                match = false;
                                break;
                            }
                        } else if (mainValue instanceof Date && asstValue instanceof Date) {
                            Date mainDate = (Date) mainValue;
                            Date asstDate = (Date) asstValue;
                            // Dates match when they fall on the same calendar day, whatever the
                            // time of day.
                            if (DateUtils.getDiffDaysIgnoreTime(mainDate, asstDate) != 0) {
                                match = false;
                                break;
                            }
                        } else {
                            // Mixed or other types are compared by toString, so BigDecimal 1.00
                            // against the string "1" does not match.
                            if (!mainValue.toString().equals(asstValue.toString())) {
                                match = false;
                                break;
                            }
                        }
                    }
                }
            }
            return match;
        });
        if (PayDimensionMatch.isApplicable(scheme)
                && (scheme.isOnlyByDim() || scheme.isPriorityByDim())) {
            matchHandlers.add(new PayDimensionMatch());
        }
    }
}
