/* Stand-in for the ERP platform: a conversion plug-in of a cross-tenant sync rule, run in the source tenant once the
 * payload for the target tenant is built, before it is sent. */
package kd.bos.entity.ctbotp.plugin.convert;

import kd.bos.entity.ctbotp.plugin.convert.args.CtAfterConvertEventArgs;

public interface ICtConvertPlugIn {
    default void ctAfterConvert(CtAfterConvertEventArgs e) {
    }
}
