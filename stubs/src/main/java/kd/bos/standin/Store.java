// Stand-in for the host platform: the in-memory data store, filled from a seed JSON file.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Store {
    private static Store current = new Store();
    private final Map<String, Map<Long, DynamicObject>> data = new LinkedHashMap<>();
    /** Seed permissions: user, app, entity, item and the orgs they hold for (none listed: all orgs). */
    private final List<JSONObject> permissions = new ArrayList<>();
    /** Org function number (such as "10", accounting) to the orgs that have it. */
    private final Map<String, List<Long>> orgFunctions = new LinkedHashMap<>();
    private long nextId = 1_000_000L;
    private String instanceId = "local";
    /** Mutexes held, by "entity|operation|id", to the user holding each. */
    private final Map<String, Long> mutexes = new java.util.concurrent.ConcurrentHashMap<>();

    /** A copy of every stored object, for a transaction to go back to. */
    public synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        data.forEach((entity, rows) -> {
            Map<Long, DynamicObject> objects = new LinkedHashMap<>();
            rows.forEach((id, obj) -> objects.put(id, copy(obj)));
            copy.put(entity, objects);
        });
        return copy;
    }

    /** Puts back the objects of a snapshot. */
    public synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        data.clear();
        data.putAll(snapshot);
    }

    public static Store get() {
        return current;
    }

    /** Starts an empty store and fills it from the seed text. */
    public static Store seed(String json) {
        current = new Store();
        JSONObject seed = JSONObject.parseObject(json);
        JSONObject context = seed.getJSONObject("context");
        if (context != null) {
            RequestContext.get().setUser(context.getLongValue("user"));
            RequestContext.get().setOrg(context.getLongValue("org"));
            if (context.getString("instance") != null) {
                current.instanceId = context.getString("instance");
            }
        }
        JSONArray permissions = seed.getJSONArray("permissions");
        if (permissions != null) {
            permissions.forEach(p -> current.permissions.add((JSONObject) p));
        }
        JSONObject functions = seed.getJSONObject("orgfunctions");
        if (functions != null) {
            functions.forEach((f, orgs) -> current.orgFunctions.put(f, ((JSONArray) orgs).toJavaList(Long.class)));
        }
        JSONObject data = seed.getJSONObject("data");
        if (data != null) {
            data.forEach((entity, rows) -> {
                for (Object row : (JSONArray) rows) {
                    current.put(fromJson(Meta.type(entity), (JSONObject) row));
                }
            });
        }
        return current;
    }

    /** An object of the type from JSON: entries from arrays, references as ids, dates from text. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject row) {
        DynamicObject obj = new DynamicObject(type);
        row.forEach((field, value) -> {
            if (type.entry(field) != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.entry(field));
                for (Object entryRow : (JSONArray) value) {
                    DynamicObject entryObject = fromJson(type.entry(field), (JSONObject) entryRow);
                    if (entryObject.values().get("seq") == null) {
                        entryObject.set("seq", rows.size() + 1);
                    }
                    rows.add(entryObject);
                }
                obj.set(field, rows);
            } else {
                obj.set(field, fromJson(field, type, value));
            }
        });
        return obj;
    }

    private static Object fromJson(String field, DynamicObjectType type, Object value) {
        if (value instanceof Number && !(value instanceof BigDecimal) && ("id".equals(field) || type.refEntity(field) != null)) {
            return ((Number) value).longValue();
        }
        if (type.decimals().contains(field) || type.booleans().contains(field)) {
            return type.convert(field, value);
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return parseDate((String) value);
        }
        return value;
    }

    public static java.util.Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public String instanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public Map<String, Long> mutexes() {
        return mutexes;
    }

    public synchronized long newId() {
        return nextId++;
    }

    /** Stores a copy of the object (and of its entry rows), giving ids to those that have none. */
    public synchronized DynamicObject put(DynamicObject obj) {
        if (obj.getPkValue() == null || obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getPkValue() == null || row.getLong("id") == 0L) {
                        row.set("id", newId());
                    }
                }
            }
        }
        data.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(obj.getLong("id"), copy(obj));
        return obj;
    }

    /** The stored objects of an entity, as they are held (read only). */
    public synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(data.getOrDefault(entity, new LinkedHashMap<>()).values());
    }

    /** A copy of the stored object, or null. */
    public synchronized DynamicObject loadSingle(String entity, Object pk) {
        if (pk == null || "".equals(pk)) {
            return null;
        }
        DynamicObject obj = data.getOrDefault(entity, new LinkedHashMap<>()).get(Long.parseLong(pk.toString()));
        if (obj == null) {
            return null;
        }
        DynamicObject copy = copy(obj);
        copy.setFromDatabase(true);
        return copy;
    }

    public synchronized boolean remove(String entity, Object pk) {
        return data.getOrDefault(entity, new LinkedHashMap<>()).remove(Long.parseLong(pk.toString())) != null;
    }

    /** A deep copy; references are kept as ids. */
    static DynamicObject copy(DynamicObject obj) {
        return copy(obj, true);
    }

    /** A deep copy; references are kept as ids; without keepIds the object and its rows have no ids. */
    static DynamicObject copy(DynamicObject obj, boolean keepIds) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.values().forEach((field, v) -> {
            if (!keepIds && "id".equals(field)) {
                return;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(obj.getDataEntityType().entry(field));
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, keepIds));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            copy.set(field, v);
        });
        return copy;
    }

    /**
     * The orgs where the user holds the permission item on the entity in the app (a null app,
     * entity or item: any); null when it holds it for all orgs.
     */
    public List<Long> permittedOrgs(long userId, String app, String entity, String item) {
        List<Long> orgs = null;
        for (JSONObject p : permissions) {
            if (p.getLongValue("user") == userId && (app == null || app.equals(p.getString("app")))
                    && (entity == null || entity.equals(p.getString("entity"))) && (item == null || item.equals(p.getString("item")))) {
                JSONArray listed = p.getJSONArray("orgs");
                if (listed == null) {
                    return null;
                }
                orgs = orgs == null ? new ArrayList<>() : orgs;
                orgs.addAll(listed.toJavaList(Long.class));
            }
        }
        return orgs == null ? new ArrayList<>() : orgs;
    }

    public List<Long> orgsWithFunction(String function) {
        return orgFunctions.getOrDefault(function, new ArrayList<>());
    }
}
