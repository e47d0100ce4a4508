// Stand-in for the host platform: loads whole data entities from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().loadSingle(entity, pk);
    }

    /**
     * The field list is ignored and the whole stored object comes back, while the platform loads
     * only the named fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    /** References of the objects are read from the store when they are read, so there is nothing to fill in ahead. */
    public static void loadRefence(DynamicObject[] objs, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /** The stored objects of the type with these ids (those that exist). */
    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        java.util.List<DynamicObject> list = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().loadSingle(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The objects passing the filters, by id. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        Query.load(entity, filters).forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Query.load(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The objects passing the filters, in the order given. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        java.util.Set<Object> ids = new java.util.LinkedHashSet<>();
        kd.bos.servicehelper.QueryServiceHelper.query(entity, orderBy == null ? "id" : "id," + orderBy.replaceAll("\\s+(?i)(asc|desc)", ""),
                filters, orderBy).forEach(row -> ids.add(row.getPkValue()));
        return ids.stream().map(id -> Store.get().loadSingle(entity, id)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    /** The first object passing the filters (the whole object: the field list only names what is read). */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = Query.load(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }
}
