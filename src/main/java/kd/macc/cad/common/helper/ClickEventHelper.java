package kd.macc.cad.common.helper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.util.ReflectionUtils;

/**
 * 过滤面板点击事件
 **/
public class ClickEventHelper {

    /**
     * The values chosen in a filter column, read from its private "commonFilters" map; null when
     * none.
     */
    public static Object getSelectValue(Class<?> columnClass, Object column) {
        // The field is private and found by reflection; if it is absent, null is returned instead
        // of an error.
        Field field = ReflectionUtils.findField(columnClass, "commonFilters");
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            Map<?, ?> commonFilters = (Map<?, ?>) field.get(column);
            // The map is keyed by the column's field name; column must be a FilterColumn or the
            // cast throws.
            return commonFilters.get(((FilterColumn) column).getFieldName());
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Takes the column of the field out of the search's custom filters.
     */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs e, String fieldName) {
        List<Map<String, List<Object>>> customFilter = e.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter != null) {
            // Removes every entry whose first FieldName value matches the field, compared as text.
            customFilter.removeIf(map -> fieldName.equals(String.valueOf(map.get("FieldName").get(0))));
        }
    }
}
