/*
 * Finds each material's element and sub-element pair from the org's mappings in force on a given
 * date. One pass splits the mapping rows into a lookup by material and a lookup by material group.
 * Each requested material is then matched by itself first, and by its group only when byGroup is
 * true.
 */
package kd.macc.cad.business.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 子要素与物料对应服务（macc/cad SubElementAndMatService），按 aca_subelementandmat
 **/
public class SubElementAndMatService {

    /**
     * Each material's {element, sub-element} from the org's mappings in effect on the date: the
     * mapping naming the material, else (byGroup) the one naming its group (bd_material.group).
     */
    public Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialIds, Date date, Boolean byGroup) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("effectdate", "<=", date);
        // A mapping is in force when it took effect on or before the date and its expiry is after
        // the date or empty.
        filter.and(new QFilter("expdate", ">", date).or(new QFilter("expdate", "is null", null)));
        Map<Long, Long[]> byMaterial = new HashMap<>();
        Map<Long, Long[]> byMaterialGroup = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("aca_subelementandmat",
                "element,subelement,entryentity.material material,entryentity.materialgroup materialgroup", filter.toArray())) {
            Long[] pair = {row.getLong("element"), row.getLong("subelement")};
            // A material of 0 means the row names a group instead; rows with neither are ignored.
            if (row.getLong("material") != 0L) {
                // putIfAbsent keeps the first row per key, so when two mappings name the same
                // material the one the query returns first wins.
                byMaterial.putIfAbsent(row.getLong("material"), pair);
            } else if (row.getLong("materialgroup") != 0L) {
                byMaterialGroup.putIfAbsent(row.getLong("materialgroup"), pair);
            }
        }
        Map<Long, Long[]> pairs = new HashMap<>();
        // Materials with no match, or not found in bd_material, are left out of the result rather
        // than mapped to null.
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,group", new QFilter[]{new QFilter("id", "in", materialIds)})) {
            Long[] pair = byMaterial.get(material.getLong("id"));
            // A null byGroup counts as false. Example: material 7 in group 3 with only a group-3
            // mapping gets that pair only when byGroup is true.
            if (pair == null && Boolean.TRUE.equals(byGroup)) {
                pair = byMaterialGroup.get(material.getLong("group"));
            }
            if (pair != null) {
                pairs.put(material.getLong("id"), pair);
            }
        }
        return pairs;
    }
}
