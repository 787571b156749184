/* Stand-in for the ERP platform: the grid of an entry; passes row clicks and hyperlink clicks to its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** Host side: the user selects rows of the grid. */
    public void selectRows(int... rows) {
        getStates().put("selectRows", rows);
    }

    public int[] getSelectRows() {
        int[] rows = (int[]) getStates().get("selectRows");
        return rows == null ? new int[0] : rows;
    }

    /** Host side: the user clicks a row. */
    public void fireRowClick(int row) {
        getStates().put("focusRow", row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** Host side: the user clicks the hyperlink of a field on a row. */
    public void fireHyperLinkClick(String field, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
    }

    /** Selects the given rows and focuses one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        getStates().put("focusRow", focusRow);
    }
}
