/*
 * What a manual settlement bill provider is built from: the form's settlement org, relation and
 * counterparty, the main grid's field keys (the column order of the rows it gives, for both sides),
 * the settle entry parameter (1: detail rows, else plan rows) and the assisting side's own one for
 * the AR/AP relations, whether submitted bills settle too, whether the grids show whole bills, and
 * whether only pre-bills are shown. main tells which side the provider serves.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ManualProviderParam {

    private Object orgPk;
    private String settleRelation;
    private List<String> fields = new ArrayList<>(0);
    private int settleEntryParam;
    /**
     * Null when the form gave none: the assisting side then uses settleEntryParam.
     */
    private Integer asstSettleEntryParam;
    private DynamicObject asstact;
    private boolean submitSettle;
    private boolean totalDisplay;
    private boolean onlyShowPre;
    private boolean main;

    public Object getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Object orgPk) {
        this.orgPk = orgPk;
    }

    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public Integer getAsstSettleEntryParam() {
        return asstSettleEntryParam;
    }

    public void setAsstSettleEntryParam(int asstSettleEntryParam) {
        this.asstSettleEntryParam = asstSettleEntryParam;
    }

    public DynamicObject getAsstact() {
        return asstact;
    }

    public void setAsstact(DynamicObject asstact) {
        this.asstact = asstact;
    }

    public boolean isSubmitSettle() {
        return submitSettle;
    }

    public void setSubmitSettle(boolean submitSettle) {
        this.submitSettle = submitSettle;
    }

    public void setTotalDisplay(boolean totalDisplay) {
        this.totalDisplay = totalDisplay;
    }

    public boolean isOnlyShowPre() {
        return onlyShowPre;
    }

    public void setOnlyShowPre(boolean onlyShowPre) {
        this.onlyShowPre = onlyShowPre;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }
}
