/* Stand-in for the ERP platform: the data model of an open form: the form's object and its entries. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    void deleteEntryData(String entry);

    void deleteEntryRows(String entry, int[] rows);

    int[] batchCreateNewEntryRow(String entry, TableValueSetter values);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    int getEntryRowCount(String entry);

    /** Adds an empty row at the end of an entry and gives its index. */
    int createNewEntryRow(String entry);
}
