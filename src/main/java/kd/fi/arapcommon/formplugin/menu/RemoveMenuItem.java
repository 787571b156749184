/*
 * Strips menu nodes from a tree of workbench menu nodes wherever a node id matches the id of any
 * given MenuItem. Matching nodes are removed at each level before the surviving nodes' child lists
 * are processed the same way, and a null list ends the recursion.
 */
package kd.fi.arapcommon.formplugin.menu;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeMenuNode;

/**
 * 工作台按钮隐藏工具类
 **/
public class RemoveMenuItem {

    /**
     * 移除视图按钮
     *
     * @param orientMenus     原始视图按钮数据
     * @param removeMenuItems 要移除的对象数据
     */
    public static void remove(List<TreeMenuNode> orientMenus, List<MenuItem> removeMenuItems) {
        if (Objects.isNull(orientMenus) || Objects.isNull(removeMenuItems)) {
            return;
        }
        Set<String> removedMenuIds = removeMenuItems.stream()
                .map(MenuItem::getMenuId)
                .collect(Collectors.toSet());
        orientMenus.removeIf(node -> removedMenuIds.contains(node.getId()));
        // Only the surviving nodes are visited, so the children of a removed node are never
        // checked. The id set is rebuilt at every level.
        orientMenus.forEach(treeMenuNode -> remove(treeMenuNode.getChildren(), removeMenuItems));
    }

}
