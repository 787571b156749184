/* Stand-in for the ERP platform: the bill list control of a list page: the listed entity and the selected rows. */
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(((IListView) view).getBillFormId());
    }
}
