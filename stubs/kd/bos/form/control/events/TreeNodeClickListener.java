/* Stand-in for the ERP platform: hears clicks on the nodes of a tree. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
