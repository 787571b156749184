/* Stand-in for the ERP platform: an entry shown as cards; behaves as an entry grid. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
