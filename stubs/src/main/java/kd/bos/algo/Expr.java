// Stand-in helper for the Kingdee platform's query/algo layer: evaluates the small field expressions the module passes
// (paths, numbers, 'text', + - * /, comparisons, is [not] null, and/or/not, case when ... then ... else ... end [as alias]).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Expr {

    private interface Node {
        Object eval(Function<String, Object> resolver);
    }

    private final String text;
    private final Node root;
    private final String alias;
    private final String identifier;
    private final List<String> identifiers = new ArrayList<>();

    private Expr(String text, Node root, String alias, String identifier) {
        this.text = text;
        this.root = root;
        this.alias = alias;
        this.identifier = identifier;
    }

    /** Parses "expression [as alias]". */
    public static Expr parse(String text) {
        Parser p = new Parser(tokenize(text));
        Node node = p.expr();
        String alias = null;
        if (p.peekKw("as")) {
            p.pos++;
            alias = p.next()[1];
        }
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Cannot parse expression: " + text);
        }
        String ident = p.tokens.size() == 1 || p.tokens.size() == 3 && alias != null
                ? ("id".equals(p.tokens.get(0)[0]) ? p.tokens.get(0)[1] : null) : null;
        Expr expr = new Expr(text.trim(), node, alias, ident);
        for (String[] t : p.tokens) {
            if ("id".equals(t[0]) && (alias == null || t != p.tokens.get(p.tokens.size() - 1))) {
                expr.identifiers.add(t[1]);
            }
        }
        return expr;
    }

    /** The column name: the alias, else the text. */
    public String getName() {
        return alias != null ? alias : (identifier != null ? identifier : text);
    }

    public String getAlias() {
        return alias;
    }

    /** The path when the expression is a bare identifier, else null. */
    public String getIdentifier() {
        return identifier;
    }

    /** Every path the expression reads. */
    public List<String> getIdentifiers() {
        return identifiers;
    }

    public Object eval(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    /** Splits a select list at the commas outside parentheses and quotes; trims the items. */
    public static List<String> splitList(String list) {
        List<String> items = new ArrayList<>();
        if (list == null) {
            return items;
        }
        int depth = 0;
        boolean quoted = false;
        StringBuilder sb = new StringBuilder();
        for (char c : list.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                add(items, sb);
                continue;
            }
            sb.append(c);
        }
        add(items, sb);
        return items;
    }

    private static void add(List<String> items, StringBuilder sb) {
        String s = sb.toString().trim();
        if (!s.isEmpty()) {
            items.add(s);
        }
        sb.setLength(0);
    }

    // token: {kind, text}; kinds: num, str, id, op, kw
    private static final List<String> KEYWORDS = java.util.Arrays.asList(
            "and", "or", "not", "is", "null", "case", "when", "then", "else", "end", "as", "true", "false");

    private static List<String[]> tokenize(String s) {
        List<String[]> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new String[] {"num", s.substring(i, j)});
                i = j;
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
                tokens.add(new String[] {KEYWORDS.contains(word.toLowerCase()) ? "kw" : "id",
                        KEYWORDS.contains(word.toLowerCase()) ? word.toLowerCase() : word});
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if ("!=".equals(two) || "<>".equals(two) || ">=".equals(two) || "<=".equals(two)) {
                    tokens.add(new String[] {"op", two});
                    i += 2;
                } else if ("+-*/=<>()".indexOf(c) >= 0) {
                    tokens.add(new String[] {"op", String.valueOf(c)});
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
                }
            }
        }
        return tokens;
    }

    private static final class Parser {
        private final List<String[]> tokens;
        private int pos;

        Parser(List<String[]> tokens) {
            this.tokens = tokens;
        }

        String[] next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Unexpected end of expression");
            }
            return tokens.get(pos++);
        }

        boolean peekKw(String kw) {
            return pos < tokens.size() && "kw".equals(tokens.get(pos)[0]) && kw.equals(tokens.get(pos)[1]);
        }

        boolean peekOp(String op) {
            return pos < tokens.size() && "op".equals(tokens.get(pos)[0]) && op.equals(tokens.get(pos)[1]);
        }

        void expectKw(String kw) {
            if (!peekKw(kw)) {
                throw new IllegalArgumentException("Expected '" + kw + "'");
            }
            pos++;
        }

        Node expr() {
            Node left = and();
            while (peekKw("or")) {
                pos++;
                final Node l = left;
                final Node r = and();
                left = res -> truth(l.eval(res)) || truth(r.eval(res));
            }
            return left;
        }

        Node and() {
            Node left = not();
            while (peekKw("and")) {
                pos++;
                final Node l = left;
                final Node r = not();
                left = res -> truth(l.eval(res)) && truth(r.eval(res));
            }
            return left;
        }

        Node not() {
            if (peekKw("not")) {
                pos++;
                final Node n = not();
                return res -> !truth(n.eval(res));
            }
            return cmp();
        }

        Node cmp() {
            final Node left = add();
            if (peekKw("is")) {
                pos++;
                final boolean negate = peekKw("not");
                if (negate) {
                    pos++;
                }
                expectKw("null");
                return res -> {
                    Object v = left.eval(res);
                    boolean isNull = v == null || "".equals(v);
                    return negate != isNull;
                };
            }
            if (pos < tokens.size() && "op".equals(tokens.get(pos)[0])) {
                final String op = tokens.get(pos)[1];
                if ("=".equals(op) || "!=".equals(op) || "<>".equals(op) || ">".equals(op) || ">=".equals(op)
                        || "<".equals(op) || "<=".equals(op)) {
                    pos++;
                    final Node right = add();
                    return res -> compare(op, left.eval(res), right.eval(res));
                }
            }
            return left;
        }

        Node add() {
            Node left = mul();
            while (peekOp("+") || peekOp("-")) {
                final String op = next()[1];
                final Node l = left;
                final Node r = mul();
                left = res -> arith(op, l.eval(res), r.eval(res));
            }
            return left;
        }

        Node mul() {
            Node left = unary();
            while (peekOp("*") || peekOp("/")) {
                final String op = next()[1];
                final Node l = left;
                final Node r = unary();
                left = res -> arith(op, l.eval(res), r.eval(res));
            }
            return left;
        }

        Node unary() {
            if (peekOp("-")) {
                pos++;
                final Node n = unary();
                return res -> arith("-", BigDecimal.ZERO, n.eval(res));
            }
            return primary();
        }

        Node primary() {
            String[] t = next();
            switch (t[0]) {
                case "num": {
                    final BigDecimal n = new BigDecimal(t[1]);
                    return res -> n;
                }
                case "str": {
                    final String s = t[1];
                    return res -> s;
                }
                case "id": {
                    final String path = t[1];
                    return res -> res.apply(path);
                }
                case "op":
                    if ("(".equals(t[1])) {
                        Node n = expr();
                        if (!peekOp(")")) {
                            throw new IllegalArgumentException("Expected ')'");
                        }
                        pos++;
                        return n;
                    }
                    break;
                case "kw":
                    if ("null".equals(t[1])) {
                        return res -> null;
                    }
                    if ("true".equals(t[1]) || "false".equals(t[1])) {
                        final Boolean b = Boolean.valueOf(t[1]);
                        return res -> b;
                    }
                    if ("case".equals(t[1])) {
                        return caseWhen();
                    }
                    break;
                default:
                    break;
            }
            throw new IllegalArgumentException("Unexpected '" + t[1] + "' in expression");
        }

        Node caseWhen() {
            final List<Node[]> branches = new ArrayList<>();
            while (peekKw("when")) {
                pos++;
                Node cond = expr();
                expectKw("then");
                branches.add(new Node[] {cond, expr()});
            }
            Node otherwise = null;
            if (peekKw("else")) {
                pos++;
                otherwise = expr();
            }
            expectKw("end");
            final Node elseNode = otherwise;
            return res -> {
                for (Node[] b : branches) {
                    if (truth(b[0].eval(res))) {
                        return b[1].eval(res);
                    }
                }
                return elseNode == null ? null : elseNode.eval(res);
            };
        }
    }

    private static boolean truth(Object v) {
        return v != null && DynamicProperty.toBoolean(v);
    }

    private static Object compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            return Boolean.FALSE;
        }
        switch (op) {
            case "=":
                return QFilter.same(a, b);
            case "!=":
            case "<>":
                return !QFilter.same(a, b);
            case ">":
                return QFilter.compareValues(a, b) > 0;
            case ">=":
                return QFilter.compareValues(a, b) >= 0;
            case "<":
                return QFilter.compareValues(a, b) < 0;
            default:
                return QFilter.compareValues(a, b) <= 0;
        }
    }

    private static Object arith(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = DynamicProperty.toDecimal(a);
        BigDecimal y = DynamicProperty.toDecimal(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
        }
    }
}
