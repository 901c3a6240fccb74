// Stand-in helper for the Kingdee platform's query/algo layer: evaluates the field expressions the module passes
// (paths, 'text', a * b, and case when <a = b / a is not null, joined by and> then x else y end, each [as alias]).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Expr {

    private interface Node {
        Object eval(Function<String, Object> resolver);
    }

    private static final List<String> KEYWORDS = Arrays.asList(
            "and", "is", "not", "null", "case", "when", "then", "else", "end", "as");

    private final String text;
    private final List<String[]> tokens; // {kind, text}; kinds: str, id, op, kw
    private final List<String> identifiers = new ArrayList<>();
    private final Node root;
    private final String alias;
    private int pos;

    private Expr(String text) {
        this.text = text.trim();
        this.tokens = tokenize(text);
        this.root = product();
        if (peek("kw", "as")) {
            pos++;
            alias = next()[1];
        } else {
            alias = null;
        }
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Cannot parse expression: " + text);
        }
    }

    /** Parses "expression [as alias]". */
    public static Expr parse(String text) {
        return new Expr(text);
    }

    /** The column name: the alias, else the text. */
    public String getName() {
        return alias != null ? alias : text;
    }

    /** Every path the expression reads. */
    public List<String> getIdentifiers() {
        return identifiers;
    }

    public Object eval(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    private static List<String[]> tokenize(String s) {
        List<String[]> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = s.indexOf('\'', i + 1);
                if (j < 0) {
                    throw new IllegalArgumentException("Unclosed quote: " + s);
                }
                tokens.add(new String[] {"str", s.substring(i + 1, j)});
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                String word = s.substring(i, j);
                String kw = word.toLowerCase();
                tokens.add(KEYWORDS.contains(kw) ? new String[] {"kw", kw} : new String[] {"id", word});
                i = j;
            } else if (c == '*' || c == '=') {
                tokens.add(new String[] {"op", String.valueOf(c)});
                i++;
            } else {
                throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
            }
        }
        return tokens;
    }

    private String[] next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of expression: " + text);
        }
        return tokens.get(pos++);
    }

    private boolean peek(String kind, String word) {
        return pos < tokens.size() && kind.equals(tokens.get(pos)[0]) && word.equals(tokens.get(pos)[1]);
    }

    private void expect(String kw) {
        if (!peek("kw", kw)) {
            throw new IllegalArgumentException("Expected '" + kw + "' in expression: " + text);
        }
        pos++;
    }

    /** a * b * ...: null when a factor is null. */
    private Node product() {
        Node left = primary();
        while (peek("op", "*")) {
            pos++;
            final Node l = left;
            final Node r = primary();
            left = res -> {
                Object a = l.eval(res);
                Object b = r.eval(res);
                return a == null || b == null ? null : DynamicProperty.toDecimal(a).multiply(DynamicProperty.toDecimal(b));
            };
        }
        return left;
    }

    /** c and c and ...; each c is "x = y" or "x is not null". */
    private Node condition() {
        Node left = comparison();
        while (peek("kw", "and")) {
            pos++;
            final Node l = left;
            final Node r = comparison();
            left = res -> (Boolean) l.eval(res) && (Boolean) r.eval(res);
        }
        return left;
    }

    private Node comparison() {
        final Node left = product();
        if (peek("kw", "is")) {
            pos++;
            expect("not");
            expect("null");
            return res -> {
                Object v = left.eval(res);
                return v != null && !"".equals(v);
            };
        }
        if (!peek("op", "=")) {
            throw new IllegalArgumentException("Expected '=' or 'is not null' in expression: " + text);
        }
        pos++;
        final Node right = product();
        return res -> {
            Object a = left.eval(res);
            Object b = right.eval(res);
            return a != null && b != null && QFilter.same(a, b);
        };
    }

    private Node primary() {
        String[] t = next();
        if ("str".equals(t[0])) {
            final String s = t[1];
            return res -> s;
        }
        if ("id".equals(t[0])) {
            final String path = t[1];
            identifiers.add(path);
            return res -> res.apply(path);
        }
        if (!"case".equals(t[1])) {
            throw new IllegalArgumentException("Unexpected '" + t[1] + "' in expression: " + text);
        }
        expect("when");
        final Node cond = condition();
        expect("then");
        final Node then = product();
        expect("else");
        final Node otherwise = product();
        expect("end");
        return res -> (Boolean) cond.eval(res) ? then.eval(res) : otherwise.eval(res);
    }
}
