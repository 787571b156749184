/* Stand-in for the ERP platform: the small expression language of data set select, filter, addField,
 * groupBy and orderBy: field names (dots allowed), number/'string'/true/false/null literals, + - * /
 * (BigDecimal; + joins texts), = == != <> < > <= >=, and/or/not, [not] in (...), is [not] null,
 * case [x] when ... then ... [else ...] end, parentheses, and "as alias" or a bare alias in lists.
 * Null in a comparison or arithmetic gives null, and null is not true. */
package host.algo;

import host.Convert;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

final class Expr {
    interface Ev {
        Object eval(Object[] row);
    }

    final Ev ev;
    final DataType type;
    /** The field name for a plain field reference or an alias, else null. */
    final String name;
    final boolean desc;
    private final boolean literal;

    private Expr(Ev ev, DataType type, String name, boolean desc, boolean literal) {
        this.ev = ev;
        this.type = type;
        this.name = name;
        this.desc = desc;
        this.literal = literal;
    }

    Object eval(Object[] row) {
        return ev.eval(row);
    }

    static Expr parse(String text, RowMeta meta) {
        P p = new P(text, meta);
        Expr e = p.or();
        p.end();
        return e;
    }

    /** A comma list of expressions, each named by its alias, its field or its text. */
    static List<Expr> items(String text, RowMeta meta) {
        P p = new P(text, meta);
        List<Expr> out = new ArrayList<>();
        do {
            int start = p.i;
            Expr e = p.or();
            String name = e.name != null ? e.name : p.text(start);
            if (p.word("as") || p.cur().k == 'i') {
                name = p.ident();
            }
            out.add(new Expr(e.ev, e.type, name, false, false));
        } while (p.op(","));
        p.end();
        return out;
    }

    /** An expression followed by an optional asc or desc. */
    static Expr order(String text, RowMeta meta) {
        P p = new P(text, meta);
        Expr e = p.or();
        boolean desc = p.word("desc");
        if (!desc) {
            p.word("asc");
        }
        p.end();
        return new Expr(e.ev, e.type, e.name, desc, false);
    }

    private static Expr of(Ev ev, DataType type) {
        return new Expr(ev, type, null, false, false);
    }

    private static Expr constant(Object v) {
        DataType t = v == null ? DataType.AnyType : MemDataSet.typeOf(v.getClass());
        return new Expr(r -> v, t, null, false, true);
    }

    private static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(Convert.toBool(v));
    }

    private static final class Tok {
        final char k; // n number, s string, i identifier, o operator, e end
        final String s;
        final Object v;
        final int a;
        final int b;

        Tok(char k, String s, Object v, int a, int b) {
            this.k = k;
            this.s = s;
            this.v = v;
            this.a = a;
            this.b = b;
        }
    }

    private static final class P {
        final String text;
        final RowMeta meta;
        final Map<String, Integer> index;
        final List<Tok> toks = new ArrayList<>();
        int i;

        P(String text, RowMeta meta) {
            this.text = text;
            this.meta = meta;
            this.index = MemDataSet.indexOf(meta);
            lex();
        }

        private void lex() {
            int n = text.length();
            int j = 0;
            while (j < n) {
                char c = text.charAt(j);
                int a = j;
                if (Character.isWhitespace(c)) {
                    j++;
                } else if (Character.isDigit(c) || (c == '.' && j + 1 < n && Character.isDigit(text.charAt(j + 1)))) {
                    while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                        j++;
                    }
                    String s = text.substring(a, j);
                    Object v;
                    if (s.contains(".")) {
                        v = new BigDecimal(s);
                    } else {
                        java.math.BigInteger d = new java.math.BigInteger(s);
                        v = d.bitLength() < 32 ? (Object) d.intValue() : d.bitLength() < 64 ? (Object) d.longValue() : new BigDecimal(d);
                    }
                    toks.add(new Tok('n', s, v, a, j));
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    j++;
                    while (true) {
                        if (j >= n) {
                            throw error("unclosed string");
                        }
                        char d = text.charAt(j++);
                        if (d == '\'') {
                            if (j < n && text.charAt(j) == '\'') {
                                j++;
                            } else {
                                break;
                            }
                        }
                        sb.append(d);
                    }
                    toks.add(new Tok('s', sb.toString(), sb.toString(), a, j));
                } else if (Character.isLetter(c) || c == '_') {
                    while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_.$".indexOf(text.charAt(j)) >= 0)) {
                        j++;
                    }
                    toks.add(new Tok('i', text.substring(a, j), null, a, j));
                } else {
                    String two = j + 1 < n ? text.substring(j, j + 2) : "";
                    String s = "==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)
                            ? two : "=<>+-*/(),".indexOf(c) >= 0 ? String.valueOf(c) : null;
                    if (s == null) {
                        throw error("unexpected '" + c + "'");
                    }
                    j += s.length();
                    toks.add(new Tok('o', s, null, a, j));
                }
            }
            toks.add(new Tok('e', "", null, n, n));
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " in expression: " + text);
        }

        Tok cur() {
            return toks.get(i);
        }

        boolean op(String s) {
            if (cur().k == 'o' && cur().s.equals(s)) {
                i++;
                return true;
            }
            return false;
        }

        boolean word(String w) {
            if (cur().k == 'i' && cur().s.equalsIgnoreCase(w)) {
                i++;
                return true;
            }
            return false;
        }

        void expectOp(String s) {
            if (!op(s)) {
                throw error("expected '" + s + "'");
            }
        }

        void expectWord(String w) {
            if (!word(w)) {
                throw error("expected " + w);
            }
        }

        String ident() {
            if (cur().k != 'i') {
                throw error("expected a name");
            }
            return toks.get(i++).s;
        }

        void end() {
            if (cur().k != 'e') {
                throw error("unexpected '" + cur().s + "'");
            }
        }

        String text(int start) {
            return text.substring(toks.get(start).a, toks.get(i - 1).b).trim();
        }

        Expr or() {
            Expr l = and();
            while (word("or")) {
                Expr a = l;
                Expr b = and();
                l = of(r -> {
                    Object x = a.eval(r);
                    Object y = b.eval(r);
                    return isTrue(x) || isTrue(y) ? Boolean.TRUE : x == null || y == null ? null : Boolean.FALSE;
                }, DataType.BooleanType);
            }
            return l;
        }

        Expr and() {
            Expr l = not();
            while (word("and")) {
                Expr a = l;
                Expr b = not();
                l = of(r -> {
                    Object x = a.eval(r);
                    Object y = b.eval(r);
                    if ((x != null && !isTrue(x)) || (y != null && !isTrue(y))) {
                        return Boolean.FALSE;
                    }
                    return x == null || y == null ? null : Boolean.TRUE;
                }, DataType.BooleanType);
            }
            return l;
        }

        Expr not() {
            if (word("not")) {
                Expr a = not();
                return of(r -> {
                    Object x = a.eval(r);
                    return x == null ? null : !isTrue(x);
                }, DataType.BooleanType);
            }
            return cmp();
        }

        Expr cmp() {
            Expr l = add();
            if (word("is")) {
                boolean neg = word("not");
                expectWord("null");
                return of(r -> (l.eval(r) == null) != neg, DataType.BooleanType);
            }
            boolean neg = false;
            if (cur().k == 'i' && cur().s.equalsIgnoreCase("not") && toks.get(i + 1).s.equalsIgnoreCase("in")) {
                i++;
                neg = true;
            }
            if (word("in")) {
                expectOp("(");
                List<Expr> list = new ArrayList<>();
                do {
                    list.add(or());
                } while (op(","));
                expectOp(")");
                boolean negated = neg;
                return of(r -> {
                    Object v = l.eval(r);
                    if (v == null) {
                        return null;
                    }
                    for (Expr e : list) {
                        Object w = e.eval(r);
                        if (w != null && Convert.compare(v, w) == 0) {
                            return !negated;
                        }
                    }
                    return negated;
                }, DataType.BooleanType);
            }
            Tok t = cur();
            if (t.k == 'o' && Arrays.asList("=", "==", "!=", "<>", "<", ">", "<=", ">=").contains(t.s)) {
                i++;
                String o = t.s;
                Expr b = add();
                return of(r -> {
                    Object x = l.eval(r);
                    Object y = b.eval(r);
                    if (x == null || y == null) {
                        return null;
                    }
                    int c = Convert.compare(x, y);
                    switch (o) {
                        case "<": return c < 0;
                        case ">": return c > 0;
                        case "<=": return c <= 0;
                        case ">=": return c >= 0;
                        case "!=":
                        case "<>": return c != 0;
                        default: return c == 0;
                    }
                }, DataType.BooleanType);
            }
            return l;
        }

        Expr add() {
            Expr l = mul();
            while (cur().k == 'o' && (cur().s.equals("+") || cur().s.equals("-"))) {
                l = arith(toks.get(i++).s.charAt(0), l, mul());
            }
            return l;
        }

        Expr mul() {
            Expr l = unary();
            while (cur().k == 'o' && (cur().s.equals("*") || cur().s.equals("/"))) {
                l = arith(toks.get(i++).s.charAt(0), l, unary());
            }
            return l;
        }

        Expr arith(char o, Expr a, Expr b) {
            boolean text = o == '+' && (a.type == DataType.StringType || b.type == DataType.StringType);
            return of(r -> {
                Object x = a.eval(r);
                Object y = b.eval(r);
                if (x == null || y == null) {
                    return null;
                }
                if (o == '+' && (x instanceof String || y instanceof String)) {
                    return Convert.toStr(x) + Convert.toStr(y);
                }
                BigDecimal p = Convert.toDecimal(x);
                BigDecimal q = Convert.toDecimal(y);
                switch (o) {
                    case '+': return p.add(q);
                    case '-': return p.subtract(q);
                    case '*': return p.multiply(q);
                    default: return p.divide(q, MathContext.DECIMAL128);
                }
            }, text ? DataType.StringType : DataType.BigDecimalType);
        }

        Expr unary() {
            if (op("-")) {
                Expr e = unary();
                if (e.literal && e.eval(null) instanceof Number) {
                    Object v = e.eval(null);
                    return constant(v instanceof Integer ? (Object) (-(Integer) v) : v instanceof Long
                            ? (Object) (-(Long) v) : Convert.toDecimal(v).negate());
                }
                return arith('-', constant(0), e);
            }
            return primary();
        }

        Expr primary() {
            Tok t = cur();
            if (t.k == 'n' || t.k == 's') {
                i++;
                return constant(t.v);
            }
            if (op("(")) {
                Expr e = or();
                expectOp(")");
                return e;
            }
            if (t.k != 'i') {
                throw error("unexpected '" + t.s + "'");
            }
            if (word("null")) {
                return constant(null);
            }
            if (word("true") || word("false")) {
                return constant(Boolean.valueOf(t.s.toLowerCase()));
            }
            if (word("case")) {
                return caseExpr();
            }
            i++;
            if (cur().k == 'o' && cur().s.equals("(")) {
                throw error("unsupported function " + t.s);
            }
            Integer at = MemDataSet.find(index, t.s);
            if (at == null) {
                throw error("unknown field " + t.s);
            }
            int k = at;
            return new Expr(r -> r[k], meta.getField(k).getDataType(), meta.getFieldName(k), false, false);
        }

        Expr caseExpr() {
            Expr subject = cur().k == 'i' && cur().s.equalsIgnoreCase("when") ? null : or();
            List<Expr> whens = new ArrayList<>();
            List<Expr> thens = new ArrayList<>();
            while (word("when")) {
                whens.add(or());
                expectWord("then");
                thens.add(or());
            }
            if (whens.isEmpty()) {
                throw error("case without when");
            }
            Expr other = word("else") ? or() : constant(null);
            expectWord("end");
            DataType type = other.type;
            for (Expr e : thens) {
                if (e.type != DataType.AnyType) {
                    type = e.type;
                    break;
                }
            }
            return of(r -> {
                Object s = subject == null ? null : subject.eval(r);
                for (int w = 0; w < whens.size(); w++) {
                    Object c = whens.get(w).eval(r);
                    boolean hit = subject == null ? isTrue(c) : s != null && c != null && Convert.compare(s, c) == 0;
                    if (hit) {
                        return thens.get(w).eval(r);
                    }
                }
                return other.eval(r);
            }, type);
        }
    }
}
