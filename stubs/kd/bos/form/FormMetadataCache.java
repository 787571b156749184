/* Stand-in for the ERP platform: form metadata by form id. A form's entity is the one settings.forms."<form>".entity
 * names, else the entity of the same name. */
package kd.bos.form;

import host.Settings;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        Object entity = Settings.get("forms", formId, "entity");
        return new FormConfig(entity == null ? formId : String.valueOf(entity));
    }
}
