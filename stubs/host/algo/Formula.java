/* Stand-in for the ERP platform: formulas over named values, in the expression language of Expr; a variable is a
 * (dotted) name that is not a keyword. */
package host.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class Formula {
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList(
        "and", "or", "not", "in", "is", "null", "true", "false", "case", "when", "then", "else", "end", "as"));
    private static final Pattern NAME = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.$]*");

    private Formula() {
    }

    public static List<String> variables(String text) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = NAME.matcher(text);
        while (m.find()) {
            String s = m.group();
            if (!s.startsWith("'") && !KEYWORDS.contains(s.toLowerCase())) {
                out.add(s);
            }
        }
        return new ArrayList<>(out);
    }

    public static Object eval(String text, Map<String, Object> values) {
        List<String> names = variables(text);
        Field[] fields = new Field[names.size()];
        Object[] row = new Object[names.size()];
        for (int i = 0; i < fields.length; i++) {
            Object v = values.get(names.get(i));
            fields[i] = new Field(names.get(i), v == null ? DataType.AnyType : MemDataSet.typeOf(v.getClass()));
            row[i] = v;
        }
        return Expr.parse(text, new RowMeta(fields)).eval(row);
    }
}
