/* Stand-in for the ERP platform: builds the field tree of an entity for field pickers: the entity as root, a node per
 * field (entries with their fields under them), ids being the field paths. */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, Object filter) {
        TreeNode root = new TreeNode(null, type.getName(), type.getName());
        for (IDataEntityProperty p : type.getProperties()) {
            TreeNode node = new TreeNode(root.getId(), p.getName(), p.getName());
            if (p instanceof EntryProp) {
                for (IDataEntityProperty q : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    node.getChildren().add(new TreeNode(p.getName(), p.getName() + "." + q.getName(), q.getName()));
                }
            }
            root.getChildren().add(node);
        }
        return root;
    }
}
