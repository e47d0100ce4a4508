/*
 * Reads the cost element to sub-element relation rows in one of two forms: a lookup map from
 * sub-element to element, or the default sub-element rows for filtered elements.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素与子要素的对应关系（cad_elementdetail）
 **/
public class ElementRelationHelper {

    /**
     * The element each sub-element belongs to.
     */
    public static Map<Long, Long> getSubElementIdAndElementIdMap(Set<Long> subElementIds) {
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject detail : QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter[]{new QFilter("subelement", "in", subElementIds)})) {
            // putIfAbsent keeps the first element seen for each sub-element, so for a sub-element
            // listed under several elements the query's row order decides. Sub-elements without a
            // row are absent.
            map.putIfAbsent(detail.getLong("subelement"), detail.getLong("element"));
        }
        return map;
    }

    /**
     * The default sub-elements of the elements the filter picks ("subElementId", "elementId").
     */
    public static DynamicObjectCollection getDefaultSubElement(QFilter elementFilter) {
        QFilter defaultFilter = new QFilter("subelement.defaultvalue", "=", true);
        // The two filters in the array are combined with AND. The aliases give the columns the
        // names callers read.
        return QueryServiceHelper.query("cad_elementdetail", "subelement subElementId,element elementId",
                new QFilter[]{elementFilter, defaultFilter});
    }
}
