/* Stand-in for the ERP platform: raw SQL on an embedded H2 database, one per route; tables come from the module's schema file. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.Ids;
import host.Sql;
import host.algo.MemDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.splittingread.RW;

public class DB {
    public static long genLongId(String table) {
        return Ids.next();
    }

    public static long genGlobalLongId() {
        return Ids.next();
    }

    public static long[] genLongIds(String table, int count) {
        return genGlobalLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Ids.next();
        }
        return ids;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /** Runs one statement; true when it ran, an error is raised as a runtime exception. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = Sql.connection(route.getRouteKey()).prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> rh) {
        return query(route, sql, new Object[0], rh);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> rh) {
        try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
            return rh.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /** The rows as a data set; column names are given in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            int n = rs.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    r[i] = v instanceof Timestamp ? new Date(((Timestamp) v).getTime())
                        : v instanceof Integer || v instanceof Short ? Long.valueOf(((Number) v).longValue()) : v;
                }
                rows.add(r);
            }
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                Class<?> c = String.class;
                try {
                    c = Class.forName(rs.getMetaData().getColumnClassName(i + 1));
                } catch (ClassNotFoundException e) {
                    // unknown column classes are read as text
                }
                c = c == Timestamp.class ? Date.class : c == Integer.class || c == Short.class ? Long.class : c;
                fields[i] = new Field(rs.getMetaData().getColumnLabel(i + 1).toLowerCase(), MemDataSet.typeOf(c));
            }
            return new MemDataSet(new RowMeta(fields), rows);
        });
    }

    public static RW rw() {
        return new RW();
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = Sql.connection(route.getRouteKey()).prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
        }
    }
}
