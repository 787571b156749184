/*
 * Builds the chain for this scheme type: amount direction always, and PayDimensionMatch only when
 * it is applicable and the scheme is set to match only or first by dimension.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.PayDimensionMatch;

public class RPASchemeMatcher extends AbstractSettleMatcher {
    @Override
    protected void addMatchHandlers() {
        matchHandlers.add(new AmtDirectionMatch());
        if (PayDimensionMatch.isApplicable(scheme)
                && (scheme.isOnlyByDim() || scheme.isPriorityByDim())) {
            matchHandlers.add(new PayDimensionMatch());
        }
    }
}
