/*
 * What a form with filter schemes does when FilterSchemeHandler runs a scheme operation: reset its
 * filters for a new scheme, give its current query state as JSON to save, reset them after a delete.
 */
package kd.fi.arapcommon.filterscheme;

public interface IFilterSchemeCallBack {

    void onAdd();

    String onSave();

    void onDelete();
}
