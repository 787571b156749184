/* Stand-in for the ERP platform: the receivables extension point that checks, before a push picks its rows, whether the
 * selected source bills already have a target bill of the kind pushed to. */
package kd.sdk.fi.ar.extpoint.plugin;

import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public interface IConvertVerify {
    void verifyHasSameTarBill(BeforeBuildRowConditionEventArgs e, String srcEntityName, String tarEntityName);
}
