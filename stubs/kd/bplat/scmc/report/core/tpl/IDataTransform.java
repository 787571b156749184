/* Stand-in for the ERP platform: a step of a supply-chain report query on its result as a DataSet. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {
    DataSet doTransform(DataSet srcData);
}
