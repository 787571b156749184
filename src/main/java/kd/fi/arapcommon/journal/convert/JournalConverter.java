/*
 * Turns source bills of one type into the journal objects they give; the journals are new and
 * not yet saved.
 */
package kd.fi.arapcommon.journal.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface JournalConverter {

    List<DynamicObject> convert(DynamicObject[] sourceBills);
}
