/* Stand-in for the ERP platform: the embedded databases of a run, one per route, made from the module's schema file. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public final class Sql {
    public static final String SCHEMA = "/kd/fi/arapcommon/db/schema.sql";
    private static final Map<String, Connection> OPEN = new LinkedHashMap<>();
    private static int run;

    private Sql() {
    }

    /** Closes the databases of the last run; the next use makes new ones. */
    public static void reset() {
        for (Connection c : OPEN.values()) {
            try {
                c.close();
            } catch (SQLException e) {
                // a closed in-memory database is gone either way
            }
        }
        OPEN.clear();
        run++;
    }

    public static Connection connection(String route) {
        return OPEN.computeIfAbsent(route.toLowerCase(), r -> {
            try {
                // Each route here gets its own in-memory H2 database built from the schema file,
                // not a configured database as on the platform, so its data lasts only until reset
                // starts a new run.
                Connection c = DriverManager.getConnection("jdbc:h2:mem:run" + run + "_" + r + ";DB_CLOSE_DELAY=-1");
                try (InputStream in = Sql.class.getResourceAsStream(SCHEMA); Statement st = c.createStatement()) {
                    String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                    for (String stmt : text.split(";")) {
                        if (!stmt.trim().isEmpty()) {
                            st.execute(stmt);
                        }
                    }
                }
                return c;
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("cannot open database for route " + r + ": " + e.getMessage(), e);
            }
        });
    }

    /** Inserts rows given as column -> value maps into a table of a route. */
    public static void insert(String route, String table, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            List<String> cols = new ArrayList<>(row.keySet());
            StringBuilder q = new StringBuilder();
            for (int i = 0; i < cols.size(); i++) {
                q.append(i == 0 ? "?" : ",?");
            }
            String sql = "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + q + ")";
            try (PreparedStatement ps = connection(route).prepareStatement(sql)) {
                for (int i = 0; i < cols.size(); i++) {
                    Object v = row.get(cols.get(i));
                    ps.setObject(i + 1, v instanceof String && Convert.isDateText((String) v)
                        ? new java.sql.Timestamp(Convert.toDate(v).getTime()) : v);
                }
                ps.execute();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /** Every non-empty table of every database opened in this run: route -> table -> rows. */
    public static Map<String, Map<String, List<Map<String, Object>>>> dump() {
        Map<String, Map<String, List<Map<String, Object>>>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Connection> db : OPEN.entrySet()) {
            try (Statement st = db.getValue().createStatement();
                 ResultSet tables = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME")) {
                List<String> names = new ArrayList<>();
                while (tables.next()) {
                    names.add(tables.getString(1));
                }
                for (String t : names) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    try (Statement s2 = db.getValue().createStatement(); ResultSet rs = s2.executeQuery("SELECT * FROM " + t)) {
                        while (rs.next()) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                                row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                            }
                            rows.add(row);
                        }
                    }
                    if (!rows.isEmpty()) {
                        out.computeIfAbsent(db.getKey(), k -> new LinkedHashMap<>()).put(t, rows);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return out;
    }
}
