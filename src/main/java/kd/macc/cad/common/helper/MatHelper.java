/*
 * Maps materials to their base unit with a single bd_material query.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料
 **/
public class MatHelper {

    /**
     * Each material's base unit, by material id.
     */
    public static Map<Long, Long> getMatBaseUnit(Set<Long> materialIds) {
        Map<Long, Long> units = new HashMap<>();
        for (DynamicObject mat : QueryServiceHelper.query("bd_material", "id,baseunit", new QFilter[]{new QFilter("id", "in", materialIds)})) {
            // A zero base unit means none is set, and such materials are left out, so callers must
            // treat a missing key as no unit.
            if (mat.getLong("baseunit") != 0L) {
                units.put(mat.getLong("id"), mat.getLong("baseunit"));
            }
        }
        return units;
    }
}
