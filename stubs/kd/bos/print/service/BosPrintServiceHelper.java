/* Stand-in for the ERP platform: the new print component. Print templates are the store's bos_printtemplate objects
 * (id, number, form: the entity they print). execPrint renders each task's bills (see host.Prints) into one file per
 * task, kept in memory for the run and read back by getFileInputStream; a path never printed has no file. */
package kd.bos.print.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import host.Calls;
import host.Prints;
import host.Settings;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.QueryServiceHelper;

public class BosPrintServiceHelper {
    public static String getTplIdByNum(String number) {
        DynamicObject tpl = QueryServiceHelper.queryOne("bos_printtemplate", "id", new QFilter[] {new QFilter("number", "=", number)});
        return tpl == null ? null : tpl.getString("id");
    }

    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach();
        Map<String, byte[]> files = Settings.state("printFiles", java.util.LinkedHashMap::new);
        for (PrintTask task : work.getTaskList()) {
            DynamicObject tpl = QueryServiceHelper.queryOne("bos_printtemplate", "id,number,form", new QFilter[] {new QFilter("id", "=", task.getTplId())});
            if (tpl == null) {
                continue;
            }
            String path = "print/" + work.getPageId() + "/" + (files.size() + 1) + ".pdf";
            files.put(path, Prints.render(tpl.getString("number"), tpl.getString("form"), task.getPkIds()));
            attach.getAttachDetail().add(new PrtAttach.AttachDetail(path));
            Calls.record("print", "template", tpl.getString("number"), "pks", task.getPkIds(), "file", path, "lang", work.getPrintLang());
        }
        return attach;
    }

    public static InputStream getFileInputStream(String path) {
        Map<String, byte[]> files = Settings.state("printFiles", java.util.LinkedHashMap::new);
        if (!files.containsKey(path)) {
            throw new IllegalStateException("no printed file " + path);
        }
        return new ByteArrayInputStream(files.get(path));
    }
}
