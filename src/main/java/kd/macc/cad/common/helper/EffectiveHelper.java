/*
 * Adds an effect-status combo column to a list's common filter panel, but only once, so a repeated
 * call on the same args leaves the panel unchanged.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;

/**
 * 生效状态
 **/
public class EffectiveHelper {

    /**
     * Adds the effect-status column ("effectstatus": "1" effective, "0" not effective, effective
     * by default) to the filter panel, once.
     */
    public static void buildEffectStatusFilterColumn(FilterContainerInitArgs args) {
        List<FilterColumn> columns = args.getCommonFilterColumns();
        // If any existing column already filters on "effectstatus", return without adding
        // anything, so there is never a duplicate column.
        for (FilterColumn column : columns) {
            if ("effectstatus".equals(column.getFieldName())) {
                return;
            }
        }
        CommonFilterColumn column = new CommonFilterColumn("effectstatus");
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("生效", "EffectiveHelper_0", "macc-cad-common")), "1"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("失效", "EffectiveHelper_1", "macc-cad-common")), "0"));
        column.setComboItems(items);
        // The panel opens filtered to the "1" item until the user picks the other one.
        column.setDefaultValue("1");
        columns.add(column);
    }
}
