/*
 * Runs the remove-menu-item scenario and checks the menu tree that remains. The result is an array
 * whose first element is the tree: only "a" survives at the top, with only "a1" under it.
 */
package kd.fi.arapcommon.formplugin.menu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import host.Scenarios;

public class RemoveMenuItemTest {
    @Test
    public void removesTheGivenMenusAtEveryLevel() {
        JSONArray tree = Scenarios.run("remove-menu-item.json").getJSONArray("result").getJSONArray(0);
        assertEquals(1, tree.size());
        assertEquals("a", tree.getJSONObject(0).getString("id"));
        JSONArray children = tree.getJSONObject(0).getJSONArray("children");
        assertEquals(1, children.size());
        assertEquals("a1", children.getJSONObject(0).getString("id"));
    }
}
