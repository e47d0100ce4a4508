// Stand-in for the host platform: runs the SQL statements the plug-ins give against the in-memory
// store. A table is an entity or one of its entries (the "alias" in the metadata); a column is a
// field with "f" before it ("fid" is the object's id, and on an entry table "fentryid" the row's),
// and a reference column ends in "id". Statements: INSERT INTO t (c, ...) VALUES (...), DELETE FROM
// t WHERE ..., UPDATE t SET c = v, ... WHERE ...; conditions are "c = v" and "c in (...)" joined by
// AND, values are ? parameters or literals.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Runs SQL by matching the text against three regular expressions and changing the objects that
 * Store holds, so no database sits behind it. Anything other than INSERT, DELETE or UPDATE in
 * these shapes throws IllegalArgumentException, whereas a database would run any valid statement.
 * WHERE clauses are read only as "c = v" or "c in (...)" parts joined by AND. Entry rows are
 * reached through their owning object, which is loaded, changed and put back whole.
 */
public class Sql {
    private static final Pattern INSERT = Pattern.compile("(?is)\\s*insert\\s+into\\s+(\\w+)\\s*\\((.*?)\\)\\s*values\\s*\\((.*)\\)\\s*");
    private static final Pattern DELETE = Pattern.compile("(?is)\\s*delete\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*))?");
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.*?)(?:\\s+where\\s+(.*))?");

    /** Runs one statement; returns the rows it touched. */
    public static int execute(String sql, Object[] params) {
        Params values = new Params(params);
        Matcher m = INSERT.matcher(sql);
        if (m.matches()) {
            return insert(table(m.group(1)), split(m.group(2)), split(m.group(3)), values);
        }
        m = DELETE.matcher(sql);
        if (m.matches()) {
            return delete(table(m.group(1)), where(m.group(2), values));
        }
        m = UPDATE.matcher(sql);
        if (m.matches()) {
            List<String[]> sets = new ArrayList<>();
            for (String assignment : split(m.group(2))) {
                String[] pair = assignment.split("=", 2);
                sets.add(new String[]{pair[0].trim(), pair[1].trim()});
            }
            List<Object> setValues = new ArrayList<>();
            sets.forEach(s -> setValues.add(values.value(s[1])));
            return update(table(m.group(1)), sets, setValues, where(m.group(3), values));
        }
        throw new IllegalArgumentException("unsupported SQL: " + sql);
    }

    private static String[] table(String alias) {
        String[] table = Meta.table(alias);
        if (table == null) {
            throw new IllegalArgumentException("no entity has the table " + alias);
        }
        return table;
    }

    /** The ? parameters, taken in order. */
    private static class Params {
        private final Object[] params;
        private int next;

        Params(Object[] params) {
            this.params = params == null ? new Object[0] : params;
        }

        Object value(String text) {
            text = text.trim();
            if ("?".equals(text)) {
                Object value = params[next++];
                return value instanceof kd.bos.db.SqlParameter ? ((kd.bos.db.SqlParameter) value).getValue() : value;
            }
            if (text.matches("'.*'")) {
                return text.substring(1, text.length() - 1);
            }
            if ("null".equalsIgnoreCase(text)) {
                return null;
            }
            Object literal = Query.literal(text);
            return literal != null ? literal : text;
        }
    }

    private static List<String> split(String list) {
        List<String> parts = new ArrayList<>();
        for (String part : list.split(",")) {
            parts.add(part.trim());
        }
        return parts;
    }

    /** The conditions of a WHERE clause, on columns. */
    private static List<Object[]> where(String clause, Params values) {
        List<Object[]> conditions = new ArrayList<>();
        if (clause == null) {
            return conditions;
        }
        for (String part : clause.trim().split("(?i)\\s+and\\s+")) {
            Matcher in = Pattern.compile("(?is)\\s*(\\w+)\\s+in\\s*\\((.*)\\)\\s*").matcher(part);
            if (in.matches()) {
                List<Object> list = new ArrayList<>();
                for (String v : split(in.group(2))) {
                    list.add(values.value(v));
                }
                conditions.add(new Object[]{in.group(1), "in", list});
                continue;
            }
            String[] pair = part.split("=", 2);
            conditions.add(new Object[]{pair[0].trim(), "=", values.value(pair[1])});
        }
        return conditions;
    }

    /** The field a column stands for in a type: "f" dropped; "...id" a reference field. */
    private static String field(DynamicObjectType type, String column) {
        String name = column.toLowerCase(Locale.ROOT);
        name = name.startsWith("f") ? name.substring(1) : name;
        if (name.endsWith("id") && type.refEntity(name.substring(0, name.length() - 2)) != null) {
            return name.substring(0, name.length() - 2);
        }
        return name;
    }

    /** One row a statement can touch: an object, or one of its entry rows. */
    private static class Target {
        final DynamicObject head;
        final DynamicObject row;

        Target(DynamicObject head, DynamicObject row) {
            this.head = head;
            this.row = row;
        }

        Object column(DynamicObjectType type, String column, boolean entry) {
            String name = column.toLowerCase(Locale.ROOT);
            if ("fid".equals(name)) {
                return head.getPkValue();
            }
            if (entry && "fentryid".equals(name)) {
                return row.getPkValue();
            }
            return Query.walk(row, new String[]{field(type, column)}, 0);
        }
    }

    private static List<Target> targets(String[] table, List<Object[]> conditions) {
        DynamicObjectType type = Meta.type(table[0]);
        DynamicObjectType rowType = table[1] == null ? type : type.entryType(table[1]);
        List<Target> targets = new ArrayList<>();
        for (DynamicObject stored : Store.get().all(table[0])) {
            DynamicObject head = Store.get().loadSingle(table[0], stored.getPkValue());
            List<DynamicObject> rows = new ArrayList<>();
            if (table[1] == null) {
                rows.add(head);
            } else {
                rows.addAll(head.getDynamicObjectCollection(table[1]));
            }
            for (DynamicObject row : rows) {
                Target target = new Target(head, row);
                boolean pass = true;
                for (Object[] c : conditions) {
                    Object actual = target.column(rowType, (String) c[0], table[1] != null);
                    pass &= new QFilter("v", (String) c[1], c[2]).test(p -> actual);
                }
                if (pass) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    private static int insert(String[] table, List<String> columns, List<String> texts, Params values) {
        DynamicObjectType type = Meta.type(table[0]);
        DynamicObjectType rowType = table[1] == null ? type : type.entryType(table[1]);
        DynamicObject row = new DynamicObject(rowType);
        Object parentId = null;
        for (int i = 0; i < columns.size(); i++) {
            Object value = values.value(texts.get(i));
            String column = columns.get(i).toLowerCase(Locale.ROOT);
            // On an entry table, fid names the owning object and is not stored in the row. The new
            // row is appended to that object's entry and the whole object is put back. A database
            // would insert the row on its own.
            if (table[1] != null && "fid".equals(column)) {
                parentId = value;
            } else if ("fid".equals(column) || "fentryid".equals(column)) {
                row.set("id", value == null ? null : Long.valueOf(value.toString()));
            } else {
                String field = field(rowType, column);
                row.set(field, rowType.convert(field, value));
            }
        }
        if (table[1] == null) {
            Store.get().put(row);
            return 1;
        }
        DynamicObject head = Store.get().loadSingle(table[0], parentId);
        if (head == null) {
            return 0;
        }
        head.getDynamicObjectCollection(table[1]).add(row);
        Store.get().put(head);
        return 1;
    }

    private static int delete(String[] table, List<Object[]> conditions) {
        List<Target> targets = targets(table, conditions);
        for (Target target : targets) {
            if (table[1] == null) {
                Store.get().remove(table[0], target.head.getPkValue());
            } else {
                DynamicObject head = Store.get().loadSingle(table[0], target.head.getPkValue());
                DynamicObjectCollection rows = head.getDynamicObjectCollection(table[1]);
                for (Iterator<DynamicObject> it = rows.iterator(); it.hasNext(); ) {
                    if (it.next().getPkValue().equals(target.row.getPkValue())) {
                        it.remove();
                    }
                }
                Store.get().put(head);
            }
        }
        return targets.size();
    }

    private static int update(String[] table, List<String[]> sets, List<Object> setValues, List<Object[]> conditions) {
        DynamicObjectType type = Meta.type(table[0]);
        DynamicObjectType rowType = table[1] == null ? type : type.entryType(table[1]);
        List<Target> targets = targets(table, conditions);
        for (Target target : targets) {
            DynamicObject head = Store.get().loadSingle(table[0], target.head.getPkValue());
            DynamicObject row = head;
            if (table[1] != null) {
                row = head.getDynamicObjectCollection(table[1]).stream()
                        .filter(r -> r.getPkValue().equals(target.row.getPkValue())).findFirst().orElse(null);
            }
            for (int i = 0; i < sets.size(); i++) {
                String field = field(rowType, sets.get(i)[0]);
                row.set(field, rowType.convert(field, setValues.get(i)));
            }
            Store.get().put(head);
        }
        return targets.size();
    }
}
