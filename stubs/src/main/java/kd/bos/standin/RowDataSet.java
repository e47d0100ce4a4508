// Stand-in for the host platform: a data set over rows held in memory.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class RowDataSet implements DataSet {
    private final Iterator<Map<String, Object>> rows;

    public RowDataSet(List<Map<String, Object>> rows) {
        this.rows = new ArrayList<>(rows).iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> values = rows.next();
        return new Row() {
            @Override
            public Object get(String field) {
                return values.get(field);
            }

            @Override
            public String getString(String field) {
                Object v = values.get(field);
                return v == null ? null : v.toString();
            }
        };
    }
}
