// Stand-in for the host platform: the expressions data sets take in filter and select: fields
// (dotted names too), numbers, 'text', true/false/null, + - * /, comparisons (= == != <> > >= < <=),
// and/or/not, parentheses and "case when ... then ... [else ...] end".
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)[lL]?|('(?:[^']|'')*')|([A-Za-z_][\\w.]*)|(>=|<=|<>|!=|==|[-+*/()=<>,]))");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private interface Node {
        Object eval(Map<String, Object> row);
    }

    private final Node root;

    public Expr(String text) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group().trim());
            at = m.end();
        }
        if (!text.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("can't read expression: " + text);
        }
        root = or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("can't read expression: " + text);
        }
    }

    public Object eval(Map<String, Object> row) {
        return root.eval(row);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String token) {
        if (peek().equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("expected " + token + " in " + String.join(" ", tokens));
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left;
            Node r = and();
            left = row -> truth(l.eval(row)) || truth(r.eval(row));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node l = left;
            Node r = not();
            left = row -> truth(l.eval(row)) && truth(r.eval(row));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node inner = not();
            return row -> !truth(inner.eval(row));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = sum();
        String op = peek();
        if (List.of("=", "==", "!=", "<>", ">", ">=", "<", "<=").contains(op)) {
            pos++;
            Node right = sum();
            return row -> compare(left.eval(row), op, right.eval(row));
        }
        return left;
    }

    private Node sum() {
        Node left = product();
        while (peek().equals("+") || peek().equals("-")) {
            String op = tokens.get(pos++);
            Node l = left;
            Node r = product();
            left = row -> arithmetic(l.eval(row), op, r.eval(row));
        }
        return left;
    }

    private Node product() {
        Node left = atom();
        while (peek().equals("*") || peek().equals("/")) {
            String op = tokens.get(pos++);
            Node l = left;
            Node r = atom();
            left = row -> arithmetic(l.eval(row), op, r.eval(row));
        }
        return left;
    }

    private Node atom() {
        String token = peek();
        pos++;
        if (token.equals("(")) {
            Node inner = or();
            expect(")");
            return inner;
        }
        if (token.equals("-")) {
            Node inner = atom();
            return row -> arithmetic(BigDecimal.ZERO, "-", inner.eval(row));
        }
        if (token.equalsIgnoreCase("case")) {
            List<Node[]> branches = new ArrayList<>();
            while (accept("when")) {
                Node condition = or();
                expect("then");
                branches.add(new Node[]{condition, or()});
            }
            Node otherwise = accept("else") ? or() : row -> null;
            expect("end");
            return row -> {
                for (Node[] branch : branches) {
                    if (truth(branch[0].eval(row))) {
                        return branch[1].eval(row);
                    }
                }
                return otherwise.eval(row);
            };
        }
        if (token.matches("\\d+(\\.\\d+)?[lL]?")) {
            String digits = token.replaceAll("[lL]$", "");
            Object value = digits.contains(".") ? new BigDecimal(digits) : (Object) Long.valueOf(digits);
            return row -> value;
        }
        if (token.startsWith("'")) {
            String value = token.substring(1, token.length() - 1).replace("''", "'");
            return row -> value;
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            Boolean value = Boolean.valueOf(token.toLowerCase());
            return row -> value;
        }
        if (token.equalsIgnoreCase("null")) {
            return row -> null;
        }
        if (token.matches("[A-Za-z_][\\w.]*")) {
            return row -> row.get(token);
        }
        throw new IllegalArgumentException("unexpected " + token + " in " + String.join(" ", tokens));
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && !"0".equals(v.toString()) && !"".equals(v.toString());
    }

    private static BigDecimal number(Object v) {
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO)
                : new BigDecimal(v.toString());
    }

    private static Object arithmetic(Object a, String op, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean compare(Object a, String op, Object b) {
        int order;
        if (a instanceof Number || b instanceof Number) {
            try {
                order = number(a).compareTo(number(b));
            } catch (NumberFormatException e) {
                order = String.valueOf(a).compareTo(String.valueOf(b));
            }
        } else if (a == null || b == null) {
            order = a == b ? 0 : a == null ? -1 : 1;
        } else if (a instanceof Comparable && a.getClass() == b.getClass()) {
            order = ((Comparable) a).compareTo(b);
        } else {
            order = a.toString().compareTo(b.toString());
        }
        switch (op) {
            case "=":
            case "==":
                return order == 0;
            case "!=":
            case "<>":
                return order != 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            default:
                return order <= 0;
        }
    }

    /** A select item's expression and the name its value gets: "expr as name", "expr name", or a field. */
    public static String[] exprAndAlias(String item) {
        Matcher as = Pattern.compile("(?is)(.*\\S)\\s+as\\s+([A-Za-z_]\\w*)").matcher(item.trim());
        if (as.matches()) {
            return new String[]{as.group(1), as.group(2)};
        }
        Matcher last = Pattern.compile("(?s)(.*\\S)\\s+([A-Za-z_]\\w*)").matcher(item.trim());
        if (last.matches() && !last.group(1).matches("(?s).*[-+*/=<>(,]") && !last.group(1).matches("(?is).*\\b(case|when|then|else|and|or|not)")) {
            try {
                new Expr(last.group(1));
                return new String[]{last.group(1), last.group(2)};
            } catch (IllegalArgumentException e) {
                return new String[]{item.trim(), item.trim()};
            }
        }
        return new String[]{item.trim(), item.trim()};
    }

    /** The parts of a list split at its top-level commas. */
    public static List<String> splitList(String list) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char c : list.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (!part.toString().trim().isEmpty()) {
            parts.add(part.toString().trim());
        }
        return parts;
    }
}
