// Stand-in for the host platform: plain queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.RowDataSet;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Query.query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.query(entity, selectFields, filters, orderBy);
    }

    /** The selected fields of the rows passing the filters, as a data set. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : query(entity, selectFields, filters, orderBy)) {
            rows.add(new LinkedHashMap<>(obj.values()));
        }
        return new RowDataSet(Query.aliases(selectFields), rows);
    }

    /** The ids of the objects passing the filters, at most top of them (-1: all). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        // orderBy is not applied here: ids come in the order Query.load yields, and top cuts that
        // order.
        for (DynamicObject obj : Query.load(entity, filters)) {
            if (top < 0 || ids.size() < top) {
                ids.add(obj.getPkValue());
            }
        }
        return ids;
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().loadSingle(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
