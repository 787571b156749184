/* Stand-in for the ERP platform: a step of a supply-chain report query on its rows as a DataSetX. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {
    DataSetX doTransform(DataSetX srcData);
}
