/*
 * Builds the default match chain: amount direction always, plus PayDimensionMatch only when it
 * applies to the scheme and the scheme matches only by, or first by, dimension.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.PayDimensionMatch;

public class DefaultMatcher extends AbstractSettleMatcher {
    @Override
    protected void addMatchHandlers() {
        matchHandlers.add(new AmtDirectionMatch());
        if (PayDimensionMatch.isApplicable(scheme)
                && (scheme.isOnlyByDim() || scheme.isPriorityByDim())) {
            matchHandlers.add(new PayDimensionMatch());
        }
    }
}
