/*
 * Turns the oqlFilter text of QueryEntityDataApiController into QFilter[]. Accepted: conditions
 * "field op value" joined with and/or (and binds tighter) and grouped with parentheses. A field
 * is a property path such as billno or org.number. Operators: = != <> > >= < <=, like and not
 * like (with a quoted pattern), in and not in (a parenthesised list of values), is null and is not
 * null. Values are quoted strings ('AP001', a doubled quote inside stands for one quote), integers
 * (Long, or BigDecimal when too long), decimals (BigDecimal) and true/false. Keywords ignore case.
 * Blank text gives an empty array; conditions joined by a top-level and become separate array
 * elements, anything with a top-level or one element. Any other text is refused with a
 * KDBizException naming the position, which the controller returns as BIZ_ERROR.
 */
package kd.fi.arapcommon.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * OQL条件解析
 */
public class OqlFilterParser {

    /** 括号最大嵌套层数 */
    private static final int MAX_DEPTH = 20;

    /**
     * A field is one or more identifier segments joined by single dots. The tokenizer lets words
     * hold any run of dots, so "a..b" or "org." reach this pattern and are refused here.
     */
    private static final Pattern FIELD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    /**
     * A field spelled like any of these words, in any case, is refused. "and = 1" therefore fails
     * as an invalid field name instead of being read as a condition.
     */
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "like", "is", "null", "true", "false");

    private enum Kind { WORD, STRING, NUMBER, OP, LPAREN, RPAREN, COMMA }

    private static class Token {
        final Kind kind;
        final String text;
        /**
         * Zero-based index of the token's first character in the input; error messages add one to
         * it.
         */
        final int position;

        Token(Kind kind, String text, int position) {
            this.kind = kind;
            this.text = text;
            this.position = position;
        }

        boolean isKeyword(String word) {
            return kind == Kind.WORD && word.equalsIgnoreCase(text);
        }
    }

    private final List<Token> tokens;
    private final int length;
    /**
     * Index of the next unconsumed token. Every accept or expect advances it by one.
     */
    private int pos;
    /**
     * Current parenthesis nesting, checked against MAX_DEPTH so that deeply nested input cannot
     * recurse without limit.
     */
    private int depth;

    private OqlFilterParser(List<Token> tokens, int length) {
        this.tokens = tokens;
        this.length = length;
    }

    public static QFilter[] parse(String oqlFilter) {
        if (oqlFilter == null || oqlFilter.trim().isEmpty()) {
            return new QFilter[0];
        }
        OqlFilterParser parser = new OqlFilterParser(tokenize(oqlFilter), oqlFilter.length());
        List<QFilter> filters = parser.parseOr();
        // Tokens left after a complete expression are refused. For "a = 1 )", parseOr stops before
        // the ')' and this throws "unexpected ')'".
        if (parser.pos < parser.tokens.size()) {
            throw parser.error("unexpected '" + parser.tokens.get(parser.pos).text + "'");
        }
        return filters.toArray(new QFilter[0]);
    }

    /** or-expression: the and-conjuncts when no or follows, otherwise one filter */
    private List<QFilter> parseOr() {
        List<QFilter> conjuncts = parseAnd();
        // Without a top-level or, the and-conjuncts are returned as separate elements: "a=1 and
        // b=2" yields two filters.
        if (!peekKeyword("or")) {
            return conjuncts;
        }
        // With an or, each and-group is joined into one filter and or-ed onto the first. "a=1 and
        // b=2 or c=3" becomes (a and b) or c, returned as one element.
        QFilter result = join(conjuncts);
        while (acceptKeyword("or")) {
            result.or(join(parseAnd()));
        }
        return Collections.singletonList(result);
    }

    private List<QFilter> parseAnd() {
        List<QFilter> conjuncts = new ArrayList<>();
        // At least one primary is always added, so join never receives an empty list.
        conjuncts.add(parsePrimary());
        while (acceptKeyword("and")) {
            conjuncts.add(parsePrimary());
        }
        return conjuncts;
    }

    private QFilter parsePrimary() {
        if (accept(Kind.LPAREN) != null) {
            // The check comes before recursing, so the 21st nested '(' fails. The exception
            // abandons the parse, so depth is never restored on that path.
            if (++depth > MAX_DEPTH) {
                throw error("too many nested parentheses");
            }
            // The inner list is joined into one filter, so "(a=1 and b=2)" at top level gives one
            // array element, not two.
            QFilter filter = join(parseOr());
            expect(Kind.RPAREN, "')'");
            depth--;
            return filter;
        }
        return parseCondition();
    }

    private QFilter parseCondition() {
        Token field = expect(Kind.WORD, "field name");
        if (!FIELD.matcher(field.text).matches() || KEYWORDS.contains(field.text.toLowerCase(Locale.ROOT))) {
            throw error(field, "invalid field name '" + field.text + "'");
        }
        String property = field.text;
        Token op = accept(Kind.OP);
        if (op != null) {
            // "<>" is normalized so QFilter sees only "!=". The other comparison operators pass
            // through as typed.
            String cp = "<>".equals(op.text) ? "!=" : op.text;
            return new QFilter(property, cp, parseValue());
        }
        // The order of checks matters. A comparison operator is tried first, then "is [not] null",
        // then an optional not before like or in. Thus "a not = 1" ends with "expected like or
        // in".
        if (acceptKeyword("is")) {
            boolean not = acceptKeyword("not");
            expectKeyword("null");
            return new QFilter(property, not ? "is not null" : "is null", null);
        }
        boolean not = acceptKeyword("not");
        if (acceptKeyword("like")) {
            // The pattern must be a quoted string, so "a like 5" is refused.
            Token pattern = expect(Kind.STRING, "quoted pattern");
            return new QFilter(property, not ? "not like" : "like", pattern.text);
        }
        if (acceptKeyword("in")) {
            return new QFilter(property, not ? "not in" : "in", parseList());
        }
        throw error(not ? "expected like or in" : "expected operator");
    }

    private List<Object> parseList() {
        expect(Kind.LPAREN, "'('");
        List<Object> values = new ArrayList<>();
        // One value is required, so "in ()" fails with "expected value". The values may mix types.
        values.add(parseValue());
        while (accept(Kind.COMMA) != null) {
            values.add(parseValue());
        }
        expect(Kind.RPAREN, "')'");
        return values;
    }

    private Object parseValue() {
        // At end of input token is null and the error reports the end position.
        Token token = pos < tokens.size() ? tokens.get(pos) : null;
        if (token != null) {
            if (token.kind == Kind.STRING) {
                pos++;
                return token.text;
            }
            if (token.kind == Kind.NUMBER) {
                pos++;
                return toNumber(token.text);
            }
            if (token.isKeyword("true") || token.isKeyword("false")) {
                pos++;
                return Boolean.valueOf(token.text.toLowerCase(Locale.ROOT));
            }
        }
        throw error("expected value");
    }

    private static Object toNumber(String text) {
        // "12" becomes Long 12. "99999999999999999999" overflows Long.parseLong and falls through
        // to BigDecimal. Any text with a dot, such as "1.5", goes straight to BigDecimal.
        if (text.indexOf('.') < 0) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                // 超出long范围按BigDecimal处理
            }
        }
        return new BigDecimal(text);
    }

    /** a.and(b).and(c)...: nests are applied in order, so the first filter carries the rest */
    private static QFilter join(List<QFilter> filters) {
        // The first filter is extended in place and returned, so callers must not reuse it as a
        // standalone condition.
        QFilter first = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            first.and(filters.get(i));
        }
        return first;
    }

    private boolean peekKeyword(String word) {
        return pos < tokens.size() && tokens.get(pos).isKeyword(word);
    }

    private boolean acceptKeyword(String word) {
        if (peekKeyword(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectKeyword(String word) {
        if (!acceptKeyword(word)) {
            throw error("expected " + word);
        }
    }

    private Token accept(Kind kind) {
        if (pos < tokens.size() && tokens.get(pos).kind == kind) {
            return tokens.get(pos++);
        }
        return null;
    }

    private Token expect(Kind kind, String what) {
        Token token = accept(kind);
        if (token == null) {
            throw error("expected " + what);
        }
        return token;
    }

    private KDBizException error(String detail) {
        // Errors point at the current token or, past the last token, at the text length. For "a ="
        // the position is 3 + 1 = 4, with "expected value at end".
        return pos < tokens.size() ? error(tokens.get(pos), detail) : error(length, detail + " at end");
    }

    private static KDBizException error(Token token, String detail) {
        return error(token.position, detail);
    }

    private static KDBizException error(int position, String detail) {
        return new KDBizException(String.format(ResManager.loadKDString("oqlFilter格式错误（位置%1$s）：%2$s", "OqlFilterParser_0", "fi-arapcommon"),
                position + 1, detail));
    }

    private static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(new Token(c == '(' ? Kind.LPAREN : c == ')' ? Kind.RPAREN : Kind.COMMA, String.valueOf(c), i));
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                int start = i++;
                while (true) {
                    if (i >= n) {
                        throw error(start, "unterminated string");
                    }
                    char s = text.charAt(i++);
                    if (s == c) {
                        if (i < n && text.charAt(i) == c) {
                            value.append(c);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        value.append(s);
                    }
                }
                tokens.add(new Token(Kind.STRING, value.toString(), start));
            } else if (Character.isDigit(c) || (c == '-' || c == '+') && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                int start = i++;
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                String number = text.substring(start, i);
                // The scan accepts any digits and dots, so this check refuses "1.2.3" and "1.",
                // and refuses a number run straight into a word such as "12ab". The message shows
                // one character past the run.
                if (!number.matches("[+-]?\\d+(\\.\\d+)?") || i < n && isWordChar(text.charAt(i))) {
                    throw error(start, "invalid number '" + text.substring(start, Math.min(n, i + 1)) + "'");
                }
                tokens.add(new Token(Kind.NUMBER, number, start));
            } else if (isWordChar(c)) {
                int start = i;
                while (i < n && (isWordChar(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, text.substring(start, i), start));
            } else if ("=<>!".indexOf(c) >= 0) {
                int start = i;
                // At the last character no two-character operator fits, and the empty string leads
                // to the one-character case.
                String op = i + 1 < n ? text.substring(i, i + 2) : "";
                if (">=".equals(op) || "<=".equals(op) || "!=".equals(op) || "<>".equals(op)) {
                    i += 2;
                } else if (c != '!') {
                    op = String.valueOf(c);
                    i++;
                } else {
                    // '!' is valid only as part of "!=".
                    throw error(start, "invalid operator '!'");
                }
                tokens.add(new Token(Kind.OP, op, start));
            } else {
                throw error(i, "invalid character '" + c + "'");
            }
        }
        return tokens;
    }

    private static boolean isWordChar(char c) {
        // Only ASCII letters, digits and underscore count. Other letters outside quotes end as
        // invalid characters.
        return c == '_' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9';
    }
}
