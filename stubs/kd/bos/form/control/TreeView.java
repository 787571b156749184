/* Stand-in for the ERP platform: a tree shown on a form. Its nodes and the focused node are kept in its states (nodes:
 * the root nodes with their children); a click on a node goes to the node click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        getStates().put("nodes", nodes);
        getStates().remove("focusNode");
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        getStates().put("nodes", nodes);
    }

    public void focusNode(TreeNode node) {
        getStates().put("focusNode", node.getId());
    }

    /** Host side: the user clicks the node of the given id. */
    public void fireNodeClick(String nodeId) {
        getStates().put("focusNode", nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }
}
