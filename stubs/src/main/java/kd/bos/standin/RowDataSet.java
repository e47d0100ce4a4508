// Stand-in for the host platform: a data set over rows held in memory.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Implements the platform's data set over a list of row maps held in memory. Every filter, select,
 * sort, group, join, union or top builds its whole result at once as a new RowDataSet, evaluating
 * expressions with Expr. The one cursor is shared by next and by the iterator, so rows that have
 * been read stay read. Copy starts a fresh cursor over the same rows.
 */
public class RowDataSet implements DataSet {
    private final List<String> fields;
    private final List<Map<String, Object>> rows;
    private int cursor;

    public RowDataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = new ArrayList<>(fields);
        this.rows = rows;
    }

    /** "field alias" or "field as alias": the name a field has in this data set. */
    static String[] nameAndAlias(String field) {
        String[] words = field.trim().split("\\s+");
        return new String[]{words[0], words[words.length - 1]};
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return row(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return RowDataSet.this.hasNext();
            }

            public Row next() {
                return RowDataSet.this.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public RowMeta getRowMeta() {
        return () -> fields.toArray(new String[0]);
    }

    @Override
    public DataSet copy() {
        return new RowDataSet(fields, new ArrayList<>(rows));
    }

    @Override
    public DataSet distinct() {
        return new RowDataSet(fields, new ArrayList<>(new LinkedHashSet<>(rows)));
    }

    @Override
    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = new ArrayList<>(rows);
        RowDataSet that = (RowDataSet) other;
        for (Map<String, Object> row : that.rows) {
            Map<String, Object> aligned = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                aligned.put(fields.get(i), row.get(that.fields.get(i)));
            }
            all.add(aligned);
        }
        return new RowDataSet(fields, all);
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        List<String[]> aggregates = new ArrayList<>();
        return new GroupbyDataSet() {
            public GroupbyDataSet sum(String field) {
                aggregates.add(new String[]{"sum", field});
                return this;
            }

            public GroupbyDataSet max(String field) {
                aggregates.add(new String[]{"max", field});
                return this;
            }

            public DataSet finish() {
                Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
                for (Map<String, Object> row : rows) {
                    List<Object> key = new ArrayList<>();
                    for (String k : keys) {
                        key.add(row.get(k));
                    }
                    Map<String, Object> group = groups.computeIfAbsent(key, x -> {
                        Map<String, Object> g = new LinkedHashMap<>();
                        for (String k : keys) {
                            g.put(k, row.get(k));
                        }
                        return g;
                    });
                    for (String[] agg : aggregates) {
                        group.put(agg[1], aggregate(agg[0], group.get(agg[1]), row.get(agg[1]), !group.containsKey(agg[1])));
                    }
                }
                List<String> names = new ArrayList<>(Arrays.asList(keys));
                aggregates.forEach(a -> names.add(a[1]));
                return new RowDataSet(names, new ArrayList<>(groups.values()));
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(String kind, Object acc, Object value, boolean first) {
        if ("sum".equals(kind)) {
            BigDecimal sum = first || acc == null ? BigDecimal.ZERO : new BigDecimal(acc.toString());
            return value == null ? sum : sum.add(new BigDecimal(value.toString()));
        }
        if (first || acc == null) {
            return value;
        }
        if (value == null) {
            return acc;
        }
        if (acc instanceof Number && value instanceof Number) {
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(acc.toString())) > 0 ? value : acc;
        }
        return ((Comparable) value).compareTo(acc) > 0 ? value : acc;
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, true);
    }

    @Override
    public JoinDataSet join(DataSet right, kd.bos.algo.JoinType type) {
        return join(right, type == kd.bos.algo.JoinType.LEFT);
    }

    @Override
    public DataSet filter(String expression) {
        Expr expr = new Expr(expression);
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object v = expr.eval(row);
            if (Boolean.TRUE.equals(v)) {
                kept.add(row);
            }
        }
        return new RowDataSet(fields, kept);
    }

    @Override
    public DataSet select(String list) {
        return select(Expr.splitList(list).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] items) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String item : items) {
            String[] exprAndAlias = Expr.exprAndAlias(item);
            exprs.add(new Expr(exprAndAlias[0]));
            names.add(exprAndAlias[1]);
        }
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                out.put(names.get(i), exprs.get(i).eval(row));
            }
            selected.add(out);
        }
        return new RowDataSet(names, selected);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] keys) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        java.util.Comparator<Map<String, Object>> order = null;
        for (String key : keys) {
            String[] words = key.trim().split("\\s+");
            java.util.Comparator<Map<String, Object>> next = java.util.Comparator.comparing(
                    r -> r.get(words[0]) instanceof Number ? (Comparable) new BigDecimal(r.get(words[0]).toString()) : (Comparable) r.get(words[0]),
                    java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            sorted.sort(order);
        }
        return new RowDataSet(fields, sorted);
    }

    @Override
    public DataSet top(int count) {
        return new RowDataSet(fields, new ArrayList<>(rows.subList(0, Math.min(count, rows.size()))));
    }

    private JoinDataSet join(DataSet right, boolean keepUnmatched) {
        RowDataSet that = (RowDataSet) right;
        List<String[]> keys = new ArrayList<>();
        List<String[]> selected = new ArrayList<>();
        return new JoinDataSet() {
            public JoinDataSet on(String leftField, String rightField) {
                keys.add(new String[]{leftField, rightField});
                return this;
            }

            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                selected.add(leftFields);
                selected.add(rightFields);
                return this;
            }

            public JoinDataSet select(String[] expressions) {
                selected.add(fields.toArray(new String[0]));
                selected.add(that.fields.toArray(new String[0]));
                selected.add(expressions);
                return this;
            }

            public DataSet finish() {
                List<Map<String, Object>> joined = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (String f : selected.get(0)) {
                    names.add(nameAndAlias(f)[1]);
                }
                for (String f : selected.get(1)) {
                    names.add(nameAndAlias(f)[1]);
                }
                for (Map<String, Object> l : rows) {
                    boolean matched = false;
                    for (Map<String, Object> r : that.rows) {
                        if (keys.stream().allMatch(k -> same(l.get(k[0]), r.get(k[1])))) {
                            matched = true;
                            Map<String, Object> row = new LinkedHashMap<>();
                            for (String f : selected.get(0)) {
                                row.put(nameAndAlias(f)[1], l.get(nameAndAlias(f)[0]));
                            }
                            for (String f : selected.get(1)) {
                                row.put(nameAndAlias(f)[1], r.get(nameAndAlias(f)[0]));
                            }
                            joined.add(row);
                        }
                    }
                    if (!matched && keepUnmatched) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (String f : selected.get(0)) {
                            row.put(nameAndAlias(f)[1], l.get(nameAndAlias(f)[0]));
                        }
                        for (String f : selected.get(1)) {
                            row.put(nameAndAlias(f)[1], null);
                        }
                        joined.add(row);
                    }
                }
                RowDataSet result = new RowDataSet(names, joined);
                return selected.size() > 2 ? result.select(selected.get(2)) : result;
            }
        };
    }

    /** Key equality: numbers by value, anything else by equals. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    static Row row(Map<String, Object> values) {
        return new Row() {
            public Object get(String field) {
                return values.get(field);
            }

            public String getString(String field) {
                Object v = values.get(field);
                return v == null ? null : v.toString();
            }

            public Long getLong(String field) {
                Object v = values.get(field);
                return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
            }

            public Integer getInteger(String field) {
                Object v = values.get(field);
                return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
            }

            public BigDecimal getBigDecimal(String field) {
                Object v = values.get(field);
                return v == null ? null : new BigDecimal(v.toString());
            }

            /** A boolean field without a value reads false, as a stored one does. */
            public Boolean getBoolean(String field) {
                Object v = values.get(field);
                return v == null ? Boolean.FALSE : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
            }

            public Date getDate(String field) {
                return (Date) values.get(field);
            }
        };
    }
}
