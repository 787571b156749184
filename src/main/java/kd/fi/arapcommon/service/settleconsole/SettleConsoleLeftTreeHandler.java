/*
 * The left side of the settle console: the tree of counterparties with open bills under the current tab's settle
 * relation. The root node stands for all counterparties; under it each counterparty of the form's counterparty type
 * that has settleable bills of the settle org with an open amount on the main or assisting side, named with both sides'
 * open amounts ("name (main / assisting)"), in name order. The search keeps the counterparties whose name holds the
 * entered text and focuses the first of them; an empty text gives the whole tree back.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.util.StringUtils;

public class SettleConsoleLeftTreeHandler {

    /** The id of the root node, which stands for all counterparties. */
    static final String ROOT_ID = "root";

    private final IFormView view;
    private final SettleConsoleBasePlugin plugin;
    private final String entityName;
    private final String initEntityName;

    public SettleConsoleLeftTreeHandler(IFormView view, SettleConsoleBasePlugin plugin, String entityName, String initEntityName) {
        this.view = view;
        this.plugin = plugin;
        this.entityName = entityName;
        this.initEntityName = initEntityName;
    }

    /** Rebuilds the whole tree and focuses the root. */
    public void loadTreeView() {
        showNodes(counterpartyNodes(), null);
    }

    /** Shows the counterparties whose name holds the entered text. */
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        List<TreeNode> nodes = counterpartyNodes();
        if (StringUtils.isEmpty(text)) {
            showNodes(nodes, null);
            return;
        }
        List<TreeNode> found = new ArrayList<>();
        for (TreeNode node : nodes) {
            String name = node.getText().substring(0, node.getText().lastIndexOf(" ("));
            if (name.toLowerCase().contains(text.trim().toLowerCase())) {
                found.add(node);
            }
        }
        if (found.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有找到匹配的往来单位。", "SettleConsoleLeftTreeHandler_1", "fi-arapcommon", new Object[0]));
            return;
        }
        showNodes(found, found.get(0));
    }

    private void showNodes(List<TreeNode> children, TreeNode focus) {
        TreeView treeView = view.getControl("treeview");
        TreeNode root = new TreeNode(null, ROOT_ID, ResManager.loadKDString("全部", "SettleConsoleLeftTreeHandler_0", "fi-arapcommon", new Object[0]));
        root.setChildren(children);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.focusNode(focus == null ? root : focus);
    }

    /** One node per counterparty with an open amount on either side. */
    private List<TreeNode> counterpartyNodes() {
        JSONObject filter = new JSONObject();
        DynamicObject org = (DynamicObject) view.getModel().getValue("settleorg");
        filter.put("org", org == null ? null : org.getPkValue());
        filter.put("asstacttype", view.getModel().getValue("asstactype"));
        String[] entities = {view.getPageCache().get("mainEntity"), view.getPageCache().get("asstEntity")};
        Map<Long, BigDecimal[]> open = new LinkedHashMap<>();
        Map<Long, String> names = new LinkedHashMap<>();
        for (int side = 0; side < 2; side++) {
            String field = SettleConsoleRightHandler.accountField(entities[side]);
            if (field == null) {
                continue;
            }
            DynamicObject[] bills = SettleConsoleRightHandler.loadOpenBills(entities[side], filter);
            for (DynamicObject bill : bills) {
                long act = SettleConsoleRightHandler.accountId(bill.get(field));
                BigDecimal[] amounts = open.computeIfAbsent(act, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                amounts[side] = amounts[side].add(SettleConsoleRightHandler.openAmount(entities[side], bill));
            }
            names.putAll(SettleConsoleRightHandler.counterpartyNames(bills, SettleConsoleRightHandler.billFields(entities[side])));
        }
        List<TreeNode> nodes = new ArrayList<>(open.size());
        for (Map.Entry<Long, BigDecimal[]> e : open.entrySet()) {
            String name = names.get(e.getKey()) == null ? String.valueOf(e.getKey()) : names.get(e.getKey());
            nodes.add(new TreeNode(ROOT_ID, String.valueOf(e.getKey()),
                    name + " (" + e.getValue()[0].stripTrailingZeros().toPlainString() + " / " + e.getValue()[1].stripTrailingZeros().toPlainString() + ")"));
        }
        nodes.sort(Comparator.comparing(TreeNode::getText));
        return nodes;
    }
}
