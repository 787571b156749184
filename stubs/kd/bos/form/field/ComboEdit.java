/* Stand-in for the ERP platform: the edit control of a combo field; the choices set on it are kept in its state
 * "comboItems" (value -> caption). */
package kd.bos.form.field;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        Map<String, String> choices = new LinkedHashMap<>();
        for (ComboItem item : items) {
            choices.put(item.getValue(), item.getCaption() == null ? null : item.getCaption().getLocaleValue());
        }
        getStates().put("comboItems", choices);
    }
}
