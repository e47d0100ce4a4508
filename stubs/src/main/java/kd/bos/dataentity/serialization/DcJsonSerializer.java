// Stand-in for the host platform: writes a data entity as JSON (references by id, dates as
// "yyyy-MM-dd HH:mm:ss", entries as arrays of rows) and reads it back as the binder's type.
package kd.bos.dataentity.serialization;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
    }

    public String serializeToString(Object obj, Object context) {
        return toJson((DynamicObject) obj).toJSONString();
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toJson(row)));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            json.put(e.getKey(), v);
        }
        return json;
    }

    public Object deserializeFromString(String text, Object context) {
        return Store.fromJson(binder.getType(), JSONObject.parseObject(text));
    }
}
