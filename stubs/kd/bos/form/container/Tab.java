/* Stand-in for the ERP platform: a tab container whose items are its pages; records the active page. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> selectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    public void activeTab(String tabKey) {
        getStates().put("activeTab", tabKey);
    }

    /** Host side: the user selects a page. */
    public void fireTabSelect(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(selectListeners)) {
            l.tabSelected(e);
        }
    }

    /** The active page: the one last selected, else the first page of the layout. */
    public String getCurrentTab() {
        Object active = getStates().get("activeTab");
        if (active == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return (String) active;
    }
}
