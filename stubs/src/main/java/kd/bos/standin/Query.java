// Stand-in for the host platform: the query engine over the in-memory store. Dotted paths walk
// references through the metadata; naming an entry's field gives one row per entry row.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Query {

    /** One row of a query: a stored object and, where an entry is named, one of its entry rows. */
    static class Row {
        final DynamicObject head;
        final String entryName;
        final DynamicObject entry;

        Row(DynamicObject head, String entryName, DynamicObject entry) {
            this.head = head;
            this.entryName = entryName;
            this.entry = entry;
        }

        Object value(String path) {
            Object literal = literal(path.trim());
            if (literal != null) {
                return literal;
            }
            String[] segments = path.trim().split("\\.");
            DynamicObject cur = head;
            int start = 0;
            if (entryName != null && segments[0].equals(entryName)) {
                cur = entry;
                start = 1;
            }
            return walk(cur, segments, start);
        }
    }

    /** A literal in a select list: a number or quoted text; null when the path is a field. */
    static Object literal(String path) {
        if (path.matches("-?\\d+")) {
            return Long.valueOf(path);
        }
        if (path.matches("-?\\d*\\.\\d+")) {
            return new java.math.BigDecimal(path);
        }
        return path.matches("'.*'") ? path.substring(1, path.length() - 1) : null;
    }

    /** The names the selected fields have in a result: their aliases, or their paths. */
    public static List<String> aliases(String selectFields) {
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            names.add(words[words.length - 1]);
        }
        return names;
    }

    static Object walk(DynamicObject cur, String[] segments, int start) {
        for (int i = start; cur != null && i < segments.length; i++) {
            String field = segments[i];
            Object v = "id".equals(field) ? cur.getPkValue() : cur.values().get(field);
            if (i == segments.length - 1) {
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            String ref = cur.getDataEntityType().refEntity(field);
            cur = v instanceof DynamicObject ? (DynamicObject) v : ref == null ? null : Store.get().loadSingle(ref, v);
        }
        return null;
    }

    /** The rows of an entity that pass every filter. */
    static List<Row> rows(String entity, List<String> paths, QFilter[] filters) {
        DynamicObjectType type = Meta.type(entity);
        Set<String> named = new LinkedHashSet<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    named.addAll(f.properties());
                }
            }
        }
        String entryName = named.stream().map(p -> p.trim().split("\\.")[0])
                .filter(p -> type.entry(p) != null).findFirst().orElse(null);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject head : Store.get().all(entity)) {
            List<Row> candidates = new ArrayList<>();
            DynamicObjectCollection entries = entryName == null ? null : (DynamicObjectCollection) head.values().get(entryName);
            if (entries == null || entries.isEmpty()) {
                candidates.add(new Row(head, entryName, null));
            } else {
                entries.forEach(e -> candidates.add(new Row(head, entryName, e)));
            }
            for (Row row : candidates) {
                boolean pass = true;
                for (QFilter f : filters == null ? new QFilter[0] : filters) {
                    pass &= f == null || f.test(row::value);
                }
                if (pass) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Selects "path [as] alias" fields, in the order given by "field [asc|desc], ...". */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            fields.add(new String[]{words[0], words[words.length - 1]});
        }
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        List<Row> rows = rows(entity, paths, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Row> order = null;
            for (String key : orderBy.split(",")) {
                String[] words = key.trim().split("\\s+");
                String path = fields.stream().filter(f -> f[1].equals(words[0])).map(f -> f[0]).findFirst().orElse(words[0]);
                Comparator<Row> next = Comparator.comparing(r -> (Comparable) comparable(r.value(path)),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        DynamicObjectType resultType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Row row : rows) {
            DynamicObject obj = new DynamicObject(resultType);
            fields.forEach(f -> obj.set(f[1], row.value(f[0])));
            result.add(obj);
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    private static Comparable comparable(Object v) {
        return v instanceof Number ? new java.math.BigDecimal(v.toString()) : (Comparable) v;
    }

    /** Copies of the stored objects of which some row passes the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        rows(entity, new ArrayList<>(), filters).forEach(r -> ids.add(r.head.getPkValue()));
        List<DynamicObject> list = new ArrayList<>();
        ids.forEach(id -> list.add(Store.get().loadSingle(entity, id)));
        return list;
    }
}
