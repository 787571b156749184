/*
 * The value one detail row holds in one split dimension field.
 */
package kd.fi.arapcommon.service.plan.split.entity;

public class DimensionValue {

    private final String dimensionKey;

    private final Object dimensionValue;

    public DimensionValue(String dimensionKey, Object dimensionValue) {
        this.dimensionKey = dimensionKey;
        this.dimensionValue = dimensionValue;
    }

    public String getDimensionKey() {
        return dimensionKey;
    }

    public Object getDimensionValue() {
        return dimensionValue;
    }
}
