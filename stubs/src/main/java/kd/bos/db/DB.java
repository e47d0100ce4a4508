// Stand-in for the host platform: runs SQL against the in-memory store (tables and columns mapped through the metadata).
package kd.bos.db;

import java.util.List;

import kd.bos.standin.Sql;

public class DB {
    public static long genLongId(String tableName) {
        return kd.bos.standin.Store.get().newId();
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.execute(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Sql.execute(sql, paramsList.get(i));
        }
        return counts;
    }
}
