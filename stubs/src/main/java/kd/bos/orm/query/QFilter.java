// Stand-in for the host platform: a query condition, evaluated for real on the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    /** Compare types by name. */
    public static final String equals = "=";
    public static final String in = "in";

    private final String property;
    private String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * Conditions written as text, "property op value" joined by "and"/"or" (left to right), where
     * each ? takes the next parameter.
     */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
        QFilter filter = null;
        int param = 0;
        for (String part : parts) {
            String join = part.trim().toLowerCase().startsWith("or ") ? "or" : "and";
            String text = filter == null ? part : part.trim().substring(join.length());
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\\s*(\\S+?)\\s*(>=|<=|<>|!=|=|>|<|\\snot in\\s|\\sin\\s|\\slike\\s)\\s*(.+?)\\s*").matcher(text);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter: " + expression);
            }
            String v = m.group(3);
            Object value = "?".equals(v) ? params[param++] : v.matches("'.*'") ? v.substring(1, v.length() - 1) : v;
            QFilter next = new QFilter(m.group(1), m.group(2), value);
            filter = filter == null ? next : "or".equals(join) ? filter.or(next) : filter.and(next);
        }
        return filter;
    }

    /** A filter from its serialized form: here the expression text that {@link #of} reads. */
    public static QFilter fromSerializedString(String text) {
        return of(text);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Changes the compare type in place. */
    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** Every property this filter and its nested ones name. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (Object[] nest : nests) {
            list.addAll(((QFilter) nest[1]).properties());
        }
        return list;
    }

    /** Evaluates the filter, left to right through its and/or nests, on values read by property. */
    public boolean test(Function<String, Object> values) {
        // An all-digit property is compared as its own text, not read: in 1 = 1, "1" and the
        // number 1 become equal BigDecimals, so the filter always passes.
        boolean result = compare(property.matches("-?\\d+") ? property : values.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=": return equal(actual, value);
            case "!=":
            case "<>": return !equal(actual, value);
            case ">": return actual != null && order(actual, value) > 0;
            case ">=": return actual != null && order(actual, value) >= 0;
            case "<": return actual != null && order(actual, value) < 0;
            case "<=": return actual != null && order(actual, value) <= 0;
            case "in": return values().stream().anyMatch(v -> equal(actual, v));
            case "not in": return values().stream().noneMatch(v -> equal(actual, v));
            case "like": return like(actual);
            case "not like": return !like(actual);
            // Empty text counts as null for these two tests.
            case "is null": return actual == null || "".equals(actual);
            case "is not null": return actual != null && !"".equals(actual);
            default: throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private boolean like(Object actual) {
        if (actual == null) {
            return false;
        }
        String regex = String.valueOf(value).replace(".", "\\.").replace("%", ".*").replace("_", ".");
        return actual.toString().matches(regex);
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(Collectors.toList());
        }
        // A single value acts as a one-element list; null gives an empty one, so in matches
        // nothing and not in matches everything.
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            // Booleans become "1" or "0", so true equals both "1" and the number 1.
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static boolean equal(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            // A null matches "", null and a zero of scale 0, so a filter = 0 also passes an unset
            // field, while 0.00 does not.
            return x == y || "".equals(x) || "".equals(y) || BigDecimal.ZERO.equals(x) || BigDecimal.ZERO.equals(y);
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            try {
                return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return x.toString().equals(y.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (x instanceof Long && y instanceof Long) {
            return ((Long) x).compareTo((Long) y);
        }
        // With no number on either side, text compares by characters: "10" < "9", while "10"
        // against the number 9 goes through BigDecimal and is greater.
        return ((Comparable) x.toString()).compareTo(y.toString());
    }

    @Override
    public String toString() {
        String self = property + " " + cp + (cp.contains("null") ? "" : " " + (value instanceof Collection || value instanceof Object[]
                ? "(" + values().stream().map(String::valueOf).collect(Collectors.joining(",")) + ")" : value));
        StringBuilder text = new StringBuilder(self);
        for (Object[] nest : nests) {
            text.insert(0, "(").append(") ").append(((String) nest[0]).toUpperCase()).append(" (").append(nest[1]).append(")");
        }
        return text.toString();
    }
}
