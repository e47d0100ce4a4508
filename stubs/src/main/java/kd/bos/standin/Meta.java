// Stand-in for the host platform: reads the forms' metadata file (metadata.json on the class path).
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class Meta {
    private static final JSONObject ENTITIES = read();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private static JSONObject read() {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata.json")) {
            return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata.json can't be read", e);
        }
    }

    private static JSONObject entity(String id) {
        JSONObject entity = ENTITIES.getJSONObject(id);
        return entity == null ? new JSONObject() : entity;
    }

    /** Whether the metadata names the entity. */
    public static boolean known(String id) {
        return ENTITIES.containsKey(id);
    }

    /** The type of an entity; one the metadata doesn't name has plain fields only. */
    public static synchronized DynamicObjectType type(String id) {
        return TYPES.computeIfAbsent(id, k -> {
            MainEntityType type = entity(k).getBooleanValue("form") ? new MainEntityType(k) : new BillEntityType(k);
            type.setAlias(entity(k).getString("alias"));
            return build(type, entity(k));
        });
    }

    private static DynamicObjectType build(DynamicObjectType type, JSONObject meta) {
        JSONObject refs = meta.getJSONObject("refs");
        if (refs != null) {
            refs.forEach((field, ref) -> type.refs().put(field, (String) ref));
        }
        if (meta.getJSONArray("fields") != null) {
            type.fields().addAll(meta.getJSONArray("fields").toJavaList(String.class));
        }
        if (meta.getJSONObject("defaults") != null) {
            type.defaults().putAll(meta.getJSONObject("defaults"));
        }
        if (meta.getJSONObject("mulrefs") != null) {
            meta.getJSONObject("mulrefs").forEach((field, entity) -> type.addMulref(field, (String) entity));
        }
        if (meta.getJSONArray("texts") != null) {
            type.texts().addAll(meta.getJSONArray("texts").toJavaList(String.class));
        }
        if (meta.getJSONArray("booleans") != null) {
            type.booleans().addAll(meta.getJSONArray("booleans").toJavaList(String.class));
        }
        if (meta.getJSONArray("decimals") != null) {
            type.decimals().addAll(meta.getJSONArray("decimals").toJavaList(String.class));
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((field, entry) -> type.entries().put(field, build(new EntryType(field), (JSONObject) entry)));
        }
        return type;
    }

    private static List<String> list(String id, String key) {
        return entity(id).getJSONArray(key) == null ? new ArrayList<>() : entity(id).getJSONArray(key).toJavaList(String.class);
    }

    public static List<String> plugins(String formId) {
        return list(formId, "plugins");
    }

    /** The plug-ins of the entity's list. */
    public static List<String> listPlugins(String billFormId) {
        return list(billFormId, "listplugins");
    }

    /** The common filter columns of the entity's list, by field name. */
    public static List<String> filters(String billFormId) {
        return list(billFormId, "filters");
    }

    /** The columns of the entity's list, by field key. */
    public static List<String> listColumns(String billFormId) {
        return list(billFormId, "listcolumns");
    }

    /** The entity's main org field, which the list's default main-org filter limits. */
    public static String mainOrg(String billFormId) {
        return entity(billFormId).getString("mainorg");
    }

    /** The own class registered for a service called through DispatchServiceHelper. */
    public static String service(String cloudId, String appId, String serviceName) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        String className = entity("services").getString(key);
        if (className == null) {
            throw new IllegalArgumentException("no service registered for " + key);
        }
        return className;
    }

    /**
     * The entity (and entry, or null for the header) a database table alias stands for, from the
     * "alias" of the entities and entries in the metadata; null when none has it.
     */
    public static String[] table(String alias) {
        for (String id : ENTITIES.keySet()) {
            JSONObject entity = ENTITIES.getJSONObject(id);
            if (alias.equalsIgnoreCase(entity.getString("alias"))) {
                return new String[]{id, null};
            }
            String entry = entryWithAlias(entity.getJSONObject("entries"), alias);
            if (entry != null) {
                return new String[]{id, entry};
            }
        }
        return null;
    }

    private static String entryWithAlias(JSONObject entries, String alias) {
        if (entries == null) {
            return null;
        }
        for (String name : entries.keySet()) {
            if (alias.equalsIgnoreCase(entries.getJSONObject(name).getString("alias"))) {
                return name;
            }
            String inner = entryWithAlias(entries.getJSONObject(name).getJSONObject("entries"), alias);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * The standard operation an operation key of the entity runs and the entry it works on
     * ("operations": {"newsubentry": "newentry:subentryentity"}, or "set:FIELD:FROM:TO"); null for a standard key.
     */
    public static String[] operation(String id, String key) {
        JSONObject operations = entity(id).getJSONObject("operations");
        String bound = operations == null ? null : operations.getString(key);
        return bound == null ? null : bound.split(":");
    }

    /** The operation a toolbar item runs ("items": {"importx": "importx"}), or null. */
    public static String item(String id, String itemKey) {
        JSONObject items = entity(id).getJSONObject("items");
        return items == null ? null : items.getString(itemKey);
    }

    /** The kinds of a form's controls that are not fields or entries: button, label, progressbar, custom. */
    public static Map<String, String> controls(String id) {
        Map<String, String> controls = new HashMap<>();
        JSONObject declared = entity(id).getJSONObject("controls");
        if (declared != null) {
            declared.forEach((k, v) -> controls.put(k, (String) v));
        }
        return controls;
    }

    /** The class the voucher service calls back for the bill's vouchers. */
    public static String writeBack(String billFormId) {
        return entity(billFormId).getString("writeback");
    }

    /** Whether a new object's main org starts as the current org. */
    public static boolean mainOrgDefault(String id) {
        return entity(id).getBooleanValue("mainorgdefault");
    }

    /** The app a form belongs to, given to its show parameter when the runner opens it. */
    public static String app(String formId) {
        return entity(formId).getString("app");
    }
}
