/* Stand-in for the ERP platform: the old print component; prints one bill of a form with a template (see host.Prints). */
package kd.bos.servicehelper;

import java.util.Collections;

import host.Calls;
import host.Prints;

public class PrintServiceHelper {
    public static byte[] createSinglePdf(String pageId, String formId, String templateFormId, Object pkId) {
        Calls.record("print", "template", templateFormId, "pks", Collections.singletonList(pkId));
        return Prints.render(templateFormId, formId, Collections.singletonList(pkId));
    }
}
