/* Stand-in for the ERP platform: the SDK, an extension point called after a bill form imports data. */
package kd.sdk.fi.ap.extpoint.importext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;

public interface IAfterImportDataExt {
    void afterImportData(ImportDataEventArgs e, IDataModel model);
}
