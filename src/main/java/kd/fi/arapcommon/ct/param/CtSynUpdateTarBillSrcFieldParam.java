/*
 * Parameter of the cross-tenant sync helpers that rewrite a target bill's source ids and add its
 * BOTP link rows. It names the source entity and entry, the target entity and entry, and the two
 * target entry fields holding the source bill id and entry id. ctSynUpdateTarBillSrcIdField works
 * on the outgoing collaboration entities (ctDataEntityList), ctSynBuildBotpRelation on saved
 * bills (datas).
 */
package kd.fi.arapcommon.ct.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;

/**
 * 跨租户同步-更新目标单源单字段参数
 */
public class CtSynUpdateTarBillSrcFieldParam {

    private List<CtDataEntity> ctDataEntityList;
    private List<DynamicObject> datas;
    private String srcEntityKey;
    private String srcEntityEntryKey;
    private String tarEntityKey;
    private String tarEntityEntryKey;
    // 目标单分录上的源单id字段
    private String tarEntrySrcIdKey;
    // 目标单分录上的源单分录id字段
    private String tarEntrySrcEntryIdKey;

    public List<CtDataEntity> getCtDataEntityList() {
        return ctDataEntityList;
    }

    public void setCtDataEntityList(List<CtDataEntity> ctDataEntityList) {
        this.ctDataEntityList = ctDataEntityList;
    }

    public List<DynamicObject> getDatas() {
        return datas;
    }

    public void setDatas(List<DynamicObject> datas) {
        this.datas = datas;
    }

    public String getSrcEntityKey() {
        return srcEntityKey;
    }

    public void setSrcEntityKey(String srcEntityKey) {
        this.srcEntityKey = srcEntityKey;
    }

    public String getSrcEntityEntryKey() {
        return srcEntityEntryKey;
    }

    public void setSrcEntityEntryKey(String srcEntityEntryKey) {
        this.srcEntityEntryKey = srcEntityEntryKey;
    }

    public String getTarEntityKey() {
        return tarEntityKey;
    }

    public void setTarEntityKey(String tarEntityKey) {
        this.tarEntityKey = tarEntityKey;
    }

    public String getTarEntityEntryKey() {
        return tarEntityEntryKey;
    }

    public void setTarEntityEntryKey(String tarEntityEntryKey) {
        this.tarEntityEntryKey = tarEntityEntryKey;
    }

    public String getTarEntrySrcIdKey() {
        return tarEntrySrcIdKey;
    }

    public void setTarEntrySrcIdKey(String tarEntrySrcIdKey) {
        this.tarEntrySrcIdKey = tarEntrySrcIdKey;
    }

    public String getTarEntrySrcEntryIdKey() {
        return tarEntrySrcEntryIdKey;
    }

    public void setTarEntrySrcEntryIdKey(String tarEntrySrcEntryIdKey) {
        this.tarEntrySrcEntryIdKey = tarEntrySrcEntryIdKey;
    }
}
