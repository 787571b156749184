/* Stand-in for the ERP platform: conversion link lookups, answered from the links the host's conversion engine recorded. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Botp;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public class BFTrackerServiceHelper {
    /** The bills directly upstream of the given bills, by entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        return bills(entity, billIds, true);
    }

    /** The bills directly downstream of the given bills, by entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return bills(entity, billIds, false);
    }

    /** Per bill, its head as a node holding the rows its rows were pushed from, with theirs in turn (only the first level when onlyDirect). */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entity, Long[] billIds, boolean onlyDirect) {
        Map<Long, BFRowLinkUpNode> out = new LinkedHashMap<>();
        for (Long billId : ids(billIds)) {
            Row r = new Row(entity, null, billId, billId);
            out.put(billId, up(r, new HashSet<>(), onlyDirect ? 1 : Integer.MAX_VALUE));
        }
        return out;
    }

    /** The link-up trees of the given entry rows (all rows of the bills when entryIds is empty) of the given bills. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        List<BFRowLinkUpNode> out = new ArrayList<>();
        for (Row r : rows(entity, entryKey, billIds, entryIds)) {
            out.add(up(r, new HashSet<>(), Integer.MAX_VALUE));
        }
        return out;
    }

    /** The link-down trees of the given entry rows (all rows of the bills when entryIds is empty) of the given bills. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        List<BFRowLinkDownNode> out = new ArrayList<>();
        for (Row r : rows(entity, entryKey, billIds, entryIds)) {
            out.add(down(r, new HashSet<>()));
        }
        return out;
    }

    /** Removes the links from the given source bills to the given target bills. */
    public static void removeLinks(String srcEntity, Long[] srcBillIds, String tarEntity, Long[] tarBillIds) {
        Botp.removeLinks(srcEntity, ids(srcBillIds), tarEntity, ids(tarBillIds));
    }

    private static Map<String, HashSet<Long>> bills(String entity, Long[] billIds, boolean up) {
        Map<String, HashSet<Long>> out = new LinkedHashMap<>();
        for (Botp.Link l : Botp.links(entity, ids(billIds), up)) {
            out.computeIfAbsent(up ? l.sEntity : l.tEntity, k -> new HashSet<>()).add(id(up ? l.sBillId : l.tBillId));
        }
        return out;
    }

    private static Set<Long> ids(Long[] ids) {
        Set<Long> out = new LinkedHashSet<>();
        for (Long id : ids == null ? new Long[0] : ids) {
            if (id != null) {
                out.add(id);
            }
        }
        return out;
    }

    private static Long id(Object pk) {
        return (Long) Store.key(pk);
    }

    /** The asked rows: the bill heads when entryKey is the entity, else the stored bills' entry rows among entryIds. */
    private static List<Row> rows(String entity, String entryKey, Long[] billIds, Long[] entryIds) {
        String entry = entryKey == null || entryKey.equals(entity) ? null : entryKey;
        Set<Long> wanted = entryIds == null || entryIds.length == 0 ? null : ids(entryIds);
        List<Row> out = new ArrayList<>();
        for (Long billId : ids(billIds)) {
            DynamicObject bill = Store.get(entity, billId);
            if (entry == null) {
                if (wanted == null || wanted.contains(billId)) {
                    out.add(new Row(entity, null, billId, billId));
                }
            } else if (bill != null && bill.containsProperty(entry)) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    if (wanted == null || wanted.contains(id(row.getPkValue()))) {
                        out.add(new Row(entity, entry, billId, id(row.getPkValue())));
                    }
                }
            }
        }
        return out;
    }

    /** The rows linked to a row, upstream or downstream; a bill head stands for all its rows, a head-level link for the whole bill. */
    private static List<Row> next(Row r, boolean up) {
        List<Row> out = new ArrayList<>();
        for (Botp.Link l : Botp.links(r.entity, Collections.singleton(r.billId), up)) {
            String entry = up ? l.tEntry : l.sEntry;
            if (r.entry == null || entry == null || r.entry.equals(entry) && r.rowId.equals(id(up ? l.tRowId : l.sRowId))) {
                out.add(up ? new Row(l.sEntity, l.sEntry, id(l.sBillId), id(l.sRowId == null ? l.sBillId : l.sRowId))
                    : new Row(l.tEntity, l.tEntry, id(l.tBillId), id(l.tRowId == null ? l.tBillId : l.tRowId)));
            }
        }
        return out;
    }

    private static BFRowLinkUpNode up(Row r, Set<BFRowId> path, int depth) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(r.bfRowId());
        path.add(node.getRowId());
        for (Row s : depth > 0 ? next(r, true) : new ArrayList<Row>()) {
            if (!path.contains(s.bfRowId())) {
                node.getSNodes().put(s.bfRowId(), up(s, path, depth - 1));
            }
        }
        path.remove(node.getRowId());
        return node;
    }

    private static BFRowLinkDownNode down(Row r, Set<BFRowId> path) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(r.bfRowId());
        path.add(node.getRowId());
        for (Row t : next(r, false)) {
            if (!path.contains(t.bfRowId())) {
                node.getTNodes().put(t.bfRowId(), down(t, path));
            }
        }
        path.remove(node.getRowId());
        return node;
    }

    /** A row of an entity: an entry row, or the bill head (entry null, row id the bill id). */
    private static final class Row {
        final String entity;
        final String entry;
        final Long billId;
        final Long rowId;

        Row(String entity, String entry, Long billId, Long rowId) {
            this.entity = entity;
            this.entry = entry;
            this.billId = billId;
            this.rowId = rowId;
        }

        BFRowId bfRowId() {
            return new BFRowId(Botp.tableId(entity, entry), Botp.tableId(entity, null), billId, rowId);
        }
    }
}
