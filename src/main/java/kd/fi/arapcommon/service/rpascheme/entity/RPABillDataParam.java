/*
 * Holds the options for loading bills in an RPA scheme: the organisation, settle model, filter
 * text, date source, time order, dimension match rules, entity name, whether to load partners,
 * match fields and pay dimension ids. Start with New() and chain the setters, since each one
 * returns the same instance. Fields not set keep the Java defaults: 0 for the numbers, false for
 * the flag and null for the strings and collections.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class RPABillDataParam {
	private long orgId;
	private int settleModel;
	private String filterCondition;
	private String dateSrc;
	private String timeOrder;
	private List<DimensionMatchInfo> dimensionMatchInfos;
	private String entityName;
	private boolean loadPartner;
	private Set<String> matchFields;
	private Collection<Long> payDimensionIds;

	/**
	 * Static factory that does the same as the constructor; it gives the start of a setter chain
	 * with every field at its default.
	 */
	public static RPABillDataParam New() {
		return new RPABillDataParam();
	}

	public long getOrgId() {
		return orgId;
	}

	public RPABillDataParam setOrgId(long orgId) {
		this.orgId = orgId;
		return this;
	}

	public int getSettleModel() {
		return settleModel;
	}

	public RPABillDataParam setSettleModel(int settleModel) {
		this.settleModel = settleModel;
		return this;
	}

	public String getFilterCondition() {
		return filterCondition;
	}

	public RPABillDataParam setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
		return this;
	}

	public String getDateSrc() {
		return dateSrc;
	}

	public RPABillDataParam setDateSrc(String dateSrc) {
		this.dateSrc = dateSrc;
		return this;
	}

	public String getTimeOrder() {
		return timeOrder;
	}

	public RPABillDataParam setTimeOrder(String timeOrder) {
		this.timeOrder = timeOrder;
		return this;
	}

	public List<DimensionMatchInfo> getDimensionMatchInfos() {
		return dimensionMatchInfos;
	}

	/**
	 * Keeps the caller's list reference without copying it, so later changes to that list are seen
	 * through the getter.
	 */
	public RPABillDataParam setDimensionMatchInfos(List<DimensionMatchInfo> dimensionMatchInfos) {
		this.dimensionMatchInfos = dimensionMatchInfos;
		return this;
	}

	public String getEntityName() {
		return entityName;
	}

	public RPABillDataParam setEntityName(String entityName) {
		this.entityName = entityName;
		return this;
	}
	
	public boolean isLoadPartner() {
		return loadPartner;
	}
	
	public RPABillDataParam setLoadPartner(boolean loadPartner) {
		this.loadPartner = loadPartner;
		return this;
	}
	
	public Set<String> getMatchFields() {
		return matchFields;
	}

	public RPABillDataParam setMatchFields(Set<String> matchFields) {
		this.matchFields = matchFields;
		return this;
	}

	public Collection<Long> getPayDimensionIds() {
		return payDimensionIds;
	}

	/**
	 * Keeps the given collection by reference, in the same way as the other collection setters.
	 */
	public RPABillDataParam setPayDimensionIds(Collection<Long> payDimensionIds) {
		this.payDimensionIds = payDimensionIds;
		return this;
}
}
